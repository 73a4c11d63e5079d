/*
 * Wraps one profile so that calling it with no arguments passes that profile's id to
 * onSwitchProfile.
 */
package com.britevel.app.ui

import com.britevel.app.model.ScheduleProfileEntity

internal class SwitchProfileAction(
	private val onSwitchProfile: (Long) -> Unit,
	private val profile: ScheduleProfileEntity,
) : Function0<Unit> {
	override fun invoke() {
		onSwitchProfile(profile.id)
	}
}

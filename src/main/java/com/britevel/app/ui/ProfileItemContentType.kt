package com.britevel.app.ui

// Default content type for list items: none.
internal object ProfileItemContentType : Function1<Any?, Any?> {
	/**
	 * Ignores its argument, so every item gets the same null type.
	 */
	override fun invoke(it: Any?): Nothing? = null
}

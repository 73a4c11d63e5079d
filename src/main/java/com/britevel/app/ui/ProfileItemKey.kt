package com.britevel.app.ui

// Maps a list index to the key of the item at that position.
internal class ProfileItemKey(
	private val key: (Any) -> Any,
	private val items: List<Any>,
) : Function1<Int, Any> {
	/**
	 * The index must lie within items, or the lookup throws.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}

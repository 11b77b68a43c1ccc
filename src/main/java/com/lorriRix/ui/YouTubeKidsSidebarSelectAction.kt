/*
 * Zero-argument callback that passes its stored item to onSelectMedia each time it is invoked.
 */
package com.lorriRix.ui

internal class YouTubeKidsSidebarSelectAction(
    private val onSelectMedia: (YouTubeKidsProMediaItem) -> Unit,
    private val item: YouTubeKidsProMediaItem,
) : () -> Unit {
    override fun invoke() {
        onSelectMedia(item)
    }
}

/*
 * Describes one playlist: ID, title, description, thumbnail, creator and item count.
 */
package com.lorriRix.data

data class YouTubeKidsLibraryPlaylist(
    val id: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val creatorTitle: String,
    val itemCount: Int
)

package com.lorriRix.data

import com.lorriRix.data.YouTubeKidsLibraryService.RssFeed

/**
 * Exposes parseRssFeed as a (String) -> RssFeed? function value.
 */
internal fun YouTubeKidsLibraryService.rssFeedParser(): (String) -> RssFeed? = ::parseRssFeed

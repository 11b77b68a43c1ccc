package com.lorriRix.model

/**
 * The lane a YouTube channel sits in on the child's library.
 */
enum class YouTubeKidsProCategory { LEARNING, ALWAYS_ON, REWARD, CHORE }

package com.lorriRix.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * A malformed URL, network error or undecodable image yields null instead of throwing; blocking
 * reads run on IO.
 */
private suspend fun loadRemoteBitmap(url: String): ImageBitmap? {
    return runCatching {
        withContext(Dispatchers.IO) {
            URL(url).openStream().use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }
    }.getOrNull()
}

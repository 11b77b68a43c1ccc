/*
 * Downloads one backend file with a bearer token and packs its bytes, MIME type and file name into
 * a DownloadedDeviceControlArtifact. The base URL comes from backendBaseUrl. The connection is
 * disconnected in finally, whether the call returns or throws.
 */
package com.altania.auth

import com.lorriRix.data.DownloadedDeviceControlArtifact
import java.net.HttpURLConnection
import java.net.URL

/**
 * GETs a device-control artifact's bytes; its type comes from Content-Type and its name from
 * Content-Disposition's filename. A non-2xx answer throws with the server's error.
 */
internal fun downloadDeviceControlArtifactRemote(path: String, idToken: String): DownloadedDeviceControlArtifact {
    // The trailing slash is dropped and path is appended unchanged, so path must begin with '/':
    // ".../api" plus "/x" gives ".../api/x".
    val baseUrl = backendBaseUrl("https://backend.example/api/").trim().trimEnd('/')
    val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10000
        readTimeout = 30000
        useCaches = false
        setRequestProperty("Authorization", "Bearer $idToken")
    }
    return try {
        if (connection.responseCode !in 200..299) {
            // When there is no error stream, an empty string goes to parseBootstrapError together
            // with the fallback text.
            val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            error(AltaniaFamilyBootstrapClient.parseBootstrapError(errorText, "Altania could not download that file yet."))
        }
        // For example, "application/pdf; charset=binary" gives "application/pdf", and 'attachment;
        // filename="a.pdf"' gives a.pdf. A missing header, or one without filename=, gives an
        // empty name.
        DownloadedDeviceControlArtifact(
            bytes = connection.inputStream.use { it.readBytes() },
            mimeType = connection.contentType.orEmpty().substringBefore(';').trim(),
            fileName = connection.getHeaderField("Content-Disposition").orEmpty()
                .substringAfter("filename=", "").trim().trim('"'),
        )
    } finally {
        connection.disconnect()
    }
}

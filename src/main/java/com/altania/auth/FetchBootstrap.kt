/*
 * Loads the bootstrap payload for the signed-in account with an authenticated GET to the bootstrap
 * endpoint, using its own HttpURLConnection rather than the shared request helper. It handles
 * status the same way as the family-creation call. The body is read from the success or error
 * stream, and a non-2xx status raises an IllegalStateException with the server's error field or a
 * fallback. The connection is disconnected in all cases.
 */
package com.altania.auth

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchBootstrapRemote(idToken: String): ManagedBootstrapPayload {
    val baseUrl = backendBaseUrl("https://family-api.example/familyApi/").trim().trimEnd(*charArrayOf())
    // doOutput is left unset because this GET sends no request body.
    val connection = (URL("$baseUrl/bootstrap").openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 10_000
        readTimeout = 10_000
        useCaches = false
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $idToken")
    }
    return try {
        val responseBody = if (connection.responseCode in 200..299) {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        } else {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
        }
        if (connection.responseCode !in 200..299) {
            val errorMessage = runCatching {
                AltaniaFamilyBootstrapClient.gson.fromJson(
                    responseBody,
                    AltaniaFamilyBootstrapClient.BootstrapErrorResponse::class.java,
                ).error
            }.getOrNull().orEmpty()
            error(errorMessage.ifBlank { "Altania could not load the family list for this Google account." })
        }
        AltaniaFamilyBootstrapClient.parseBootstrapResponse(responseBody)
    } finally {
        connection.disconnect()
    }
}

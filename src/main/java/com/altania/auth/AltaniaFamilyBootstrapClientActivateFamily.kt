/*
 * Sends a family ID as JSON in a POST to the backend's families/activate endpoint, authorised with
 * a bearer ID token, and returns the parsed bootstrap payload. A blank ID is sent as "default".
 * Any non-2xx status throws IllegalStateException carrying the server's error text, or a fixed
 * message if none can be read.
 */
package com.altania.auth

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun activateFamilyRequest(
    familyId: String,
    idToken: String,
): ManagedBootstrapPayload {
    val baseUrl = backendBaseUrl("https://backend.example/api/").trim().trimEnd('/')
    val normalizedFamilyId = familyId.trim().ifBlank { "default" }
    val body = AltaniaFamilyBootstrapClient.gson.toJson(
        AltaniaFamilyBootstrapClient.ActivateFamilyRequest(familyId = normalizedFamilyId),
    )
    val connection = (URL("$baseUrl/families/activate").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        useCaches = false
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Authorization", "Bearer $idToken")
    }

    return try {
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(body)
        }
        val status = connection.responseCode
        // On failure the body comes from errorStream, which can be null, so it falls back to an
        // empty string.
        val responseBody = when (status) {
            in 200..299 -> connection.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
            else -> connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        }
        if (status !in 200..299) {
            // A malformed or empty error body makes parsing fail or yield null, which leads to the
            // fixed message instead of a parse exception.
            val parsedError = runCatching {
                AltaniaFamilyBootstrapClient.gson.fromJson(
                    responseBody,
                    AltaniaFamilyBootstrapClient.BootstrapErrorResponse::class.java,
                )?.error
            }.getOrNull()
            throw IllegalStateException(
                parsedError
                    .orEmpty()
                    .ifBlank { "Altania could not switch to that saved family yet." },
            )
        }
        AltaniaFamilyBootstrapClient.parseBootstrapResponse(responseBody)
    } finally {
        connection.disconnect()
    }
}

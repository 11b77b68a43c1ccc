/*
 * Sends a POST to the families endpoint that creates a new household from the setup data,
 * authorised with the caller's ID token, and returns the parsed bootstrap payload. The body is
 * serialised with the shared Gson instance from AltaniaFamilyBootstrapClient. The response is read
 * from the input or error stream depending on the status code. Any non-2xx status raises an
 * IllegalStateException carrying the server's error text or a fixed fallback.
 */
package com.altania.auth

import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun createParentFamilyRemote(
    householdName: String,
    parentName: String,
    parentGuardianTwoName: String,
    parentPin: String,
    lastAgeBand: AgeBand,
    children: List<SetupChildDraft>,
    secondaryParentInviteName: String?,
    secondaryParentInviteEmail: String?,
    secondaryParentInvitedAtMillis: Long?,
    clearSecondaryParentInvite: Boolean,
    idToken: String,
): ManagedBootstrapPayload {
    val baseUrl = backendBaseUrl("https://family-api.example/familyApi/").trim().trimEnd(*charArrayOf())
    // Text fields are trimmed before serialising, the nullable invite fields stay null when passed
    // null, and createNewFamily is always true here. The PIN keeps at most six characters after
    // the replacement.
    val requestBody = AltaniaFamilyBootstrapClient.gson.toJson(
        AltaniaFamilyBootstrapClient.HouseholdSyncRequest(
            householdName = householdName.trim(),
            parentName = parentName.trim(),
            parentGuardianTwoName = parentGuardianTwoName.trim(),
            parentPin = "".toRegex().replace(parentPin, "").take(6),
            lastAgeBand = lastAgeBand.name,
            children = children.map(AltaniaFamilyBootstrapClient::toSetupChildRequest),
            createNewFamily = true,
            secondaryParentInviteName = secondaryParentInviteName?.trim(),
            secondaryParentInviteEmail = secondaryParentInviteEmail?.trim(),
            secondaryParentInvitedAtMillis = secondaryParentInvitedAtMillis,
            clearSecondaryParentInvite = clearSecondaryParentInvite,
        ),
    )
    // doOutput must be set before outputStream is opened so the connection can carry a request
    // body. Connect and read timeouts are ten seconds each.
    val connection = (URL("$baseUrl/families").openConnection() as HttpURLConnection).apply {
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
            writer.write(requestBody)
        }
        val responseBody = if (connection.responseCode in 200..299) {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        } else {
            // When the server sends no error body, errorStream is null and the body becomes an
            // empty string.
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
        }
        if (connection.responseCode !in 200..299) {
            // Any failure to parse the error JSON, including an empty body, gives an empty
            // message, so the fallback text below is used instead.
            val errorMessage = runCatching {
                AltaniaFamilyBootstrapClient.gson.fromJson(
                    responseBody,
                    AltaniaFamilyBootstrapClient.BootstrapErrorResponse::class.java,
                ).error
            }.getOrNull().orEmpty()
            error(errorMessage.ifBlank { "Altania could not create a new family yet." })
        }
        AltaniaFamilyBootstrapClient.parseBootstrapResponse(responseBody)
    } finally {
        // Runs after success and after any exception, so the connection is released either way.
        connection.disconnect()
    }
}

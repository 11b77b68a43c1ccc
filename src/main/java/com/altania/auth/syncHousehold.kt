/*
 * Pushes parent household settings to the family backend on the IO dispatcher, choosing one of two
 * paths. When `createNewFamily` is true, all arguments go untrimmed to
 * `AltaniaFamilyBootstrapClient.createParentFamily`, and nothing else runs. Otherwise a specific
 * family id is first activated, then the trimmed household data is posted as a
 * `HouseholdSyncRequest` to `household/sync`. Failures surface as exceptions: a non-2xx status
 * throws `IllegalStateException` with the server's text or a fixed message.
 */
package com.altania.auth

import com.lorriRix.model.AgeBand
import com.lorriRix.model.SetupChildDraft
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncHouseholdRemote(
    familyId: String,
    createNewFamily: Boolean,
    idToken: String,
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
): Unit = withContext(Dispatchers.IO) {
    // This value is computed before the branch but is only used on the update path.
    val safeFamilyId = familyId.trim().ifBlank { "default" }
    if (createNewFamily) {
        // The raw values are passed here, so any trimming or PIN capping on this path is up to the
        // bootstrap client.
        AltaniaFamilyBootstrapClient.createParentFamily(
            idToken,
            householdName,
            parentName,
            parentGuardianTwoName,
            parentPin,
            lastAgeBand,
            children,
            secondaryParentInviteName,
            secondaryParentInviteEmail,
            secondaryParentInvitedAtMillis,
            clearSecondaryParentInvite,
        )
        // Returning here skips both the activation call and the sync POST.
        return@withContext
    }

    // Activation runs before the sync, and only for a non-default id; if it throws, no sync
    // request is sent.
    if (safeFamilyId != "default") {
        AltaniaFamilyBootstrapClient.activateFamily(idToken, safeFamilyId)
    }

    val baseUrl = backendBaseUrl("https://functions.example/familyApi/").trim().trimEnd(*charArrayOf())
    val safeHouseholdName = householdName.trim()
    val safeParentName = parentName.trim()
    val safeParentGuardianTwoName = parentGuardianTwoName.trim()
    // At most six characters of the processed PIN are kept, as in the device sync.
    val safePin = Regex("").replace(parentPin, "").take(6)
    val safeAgeBand = lastAgeBand.name
    val sanitizedChildren = children.map { child -> with(AltaniaFamilyBootstrapClient) { toSetupChildRequest(child) } }
    val body = AltaniaFamilyBootstrapClient.gson.toJson(
        AltaniaFamilyBootstrapClient.HouseholdSyncRequest(
            householdName = safeHouseholdName,
            parentName = safeParentName,
            parentGuardianTwoName = safeParentGuardianTwoName,
            parentPin = safePin,
            lastAgeBand = safeAgeBand,
            children = sanitizedChildren,
            familyId = safeFamilyId,
            createNewFamily = false,
            secondaryParentInviteName = secondaryParentInviteName?.trim(),
            secondaryParentInviteEmail = secondaryParentInviteEmail?.trim(),
            secondaryParentInvitedAtMillis = secondaryParentInvitedAtMillis,
            clearSecondaryParentInvite = clearSecondaryParentInvite,
        ),
    )
    val connection = (URL("$baseUrl/household/sync").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        useCaches = false
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Authorization", "Bearer $idToken")
    }
    try {
        // Closing the writer sends the buffered body before the response code is read.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).buffered().use { writer ->
            writer.write(body)
        }
        val statusCode = connection.responseCode
        if (statusCode !in 200..299) {
            val responseText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // An empty or missing error body yields this fixed message.
            error(responseText.orEmpty().ifBlank { "Altania could not sync the parent family yet." })
        }
    } finally {
        // The connection is released on both success and failure.
        connection.disconnect()
    }
}

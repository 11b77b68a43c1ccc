/*
 * Sends a child device's registration and installed-app list to the family backend as one JSON
 * POST, running on the IO dispatcher. Inputs are trimmed or capped, child drafts are converted
 * through `AltaniaFamilyBootstrapClient.toSetupChildRequest`, and the result is serialized with
 * that client's `gson` into a `ChildDeviceRegistrySyncRequest`. The request goes to
 * `devices/{deviceId}/child-sync` with the ID token as a bearer credential. A status outside 2xx
 * throws `IllegalStateException`, and the connection is disconnected whether the call succeeds or
 * throws.
 */
package com.altania.auth

import com.lorriRix.model.AgeBand
import com.lorriRix.model.InstalledApp
import com.lorriRix.model.SetupChildDraft
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncChildDeviceRegistryRemote(
    deviceId: String,
    familyId: String,
    householdName: String,
    parentName: String,
    parentGuardianTwoName: String,
    parentPin: String,
    childName: String,
    childDateOfBirthIso: String,
    ageBand: AgeBand,
    assignedChildren: List<SetupChildDraft>,
    deviceLabel: String,
    appInventory: List<InstalledApp>,
    installMode: String,
    deviceOwnerEnabled: Boolean,
    provisioningStatus: String,
    appVersion: String,
    packageName: String,
    platform: String,
    idToken: String,
): Unit = withContext(Dispatchers.IO) {
    // The trimmed id becomes a URL path segment, so it is checked before any other work; a blank
    // id makes `require` throw `IllegalArgumentException` and no request is built.
    val safeDeviceId = deviceId.trim()
    require(safeDeviceId.isNotBlank()) {
        "Altania needs a linked child device id before syncing apps."
    }
    val baseUrl = backendBaseUrl("https://functions.example/familyApi/").trim().trimEnd(*charArrayOf())
    // A blank or whitespace-only family id is sent as "default".
    val safeFamilyId = familyId.trim().ifBlank { "default" }
    val safeHouseholdName = householdName.trim()
    val safeParentName = parentName.trim()
    val safeParentGuardianTwoName = parentGuardianTwoName.trim()
    // After the regex replacement, `take(6)` keeps at most six characters, so "1234567" is sent as
    // "123456".
    val safePin = Regex("").replace(parentPin, "").take(6)
    val safeChildName = childName.trim()
    val safeChildDateOfBirth = childDateOfBirthIso.trim()
    val safeAgeBand = ageBand.name
    // Drafts are converted one to one in list order; an empty list produces an empty array in the
    // JSON.
    val sanitizedChildren = assignedChildren.map { with(AltaniaFamilyBootstrapClient) { toSetupChildRequest(it) } }
    val safeDeviceLabel = deviceLabel.trim()
    // Only the string fields are trimmed; `isSystemApp` is copied unchanged.
    val sanitizedInventory = appInventory.map { app ->
        AltaniaFamilyBootstrapClient.ChildDeviceRegistryInstalledApp(
            packageName = app.packageName.trim(),
            label = app.label.trim(),
            iconBase64 = app.iconBase64.trim(),
            isSystemApp = app.isSystemApp,
        )
    }
    // The two timestamps come from separate clock reads, so they can differ slightly;
    // `lastDeviceStatus` is always "Active".
    val body = AltaniaFamilyBootstrapClient.gson.toJson(
        AltaniaFamilyBootstrapClient.ChildDeviceRegistrySyncRequest(
            familyId = safeFamilyId,
            householdName = safeHouseholdName,
            parentName = safeParentName,
            parentGuardianTwoName = safeParentGuardianTwoName,
            parentPin = safePin,
            childName = safeChildName,
            childDateOfBirthIso = safeChildDateOfBirth,
            ageBand = safeAgeBand,
            assignedChildren = sanitizedChildren,
            deviceLabel = safeDeviceLabel,
            appInventory = sanitizedInventory,
            appInventoryUpdatedAtMs = System.currentTimeMillis(),
            installMode = installMode.trim(),
            deviceOwnerEnabled = deviceOwnerEnabled,
            provisioningStatus = provisioningStatus.trim(),
            appVersion = appVersion.trim(),
            packageName = packageName.trim(),
            platform = platform.trim(),
            lastSeenAtMs = System.currentTimeMillis(),
            lastDeviceStatus = "Active",
        ),
    )
    // The connection is set up as a POST with output enabled and a 10-second limit for both
    // connecting and reading.
    val connection = (URL("$baseUrl/devices/$safeDeviceId/child-sync").openConnection() as HttpURLConnection).apply {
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
        // Closing the writer through `use` flushes the buffered body before `responseCode` waits
        // for the server's reply.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).buffered().use { writer ->
            writer.write(body)
        }
        val statusCode = connection.responseCode
        // For example, 204 passes silently, while 409 falls through to the error path.
        if (statusCode !in 200..299) {
            // When `errorStream` is null or empty, the fixed message below is thrown instead of
            // the server text.
            val responseText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            error(responseText.orEmpty().ifBlank { "Altania could not sync this child device app list yet." })
        }
    } finally {
        // This runs after a write failure, a thrown status error or a success alike.
        connection.disconnect()
    }
}

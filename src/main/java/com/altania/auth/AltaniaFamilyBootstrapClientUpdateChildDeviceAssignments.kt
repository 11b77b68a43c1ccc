/*
 * Sends a linked device's household details, parent details and assigned children to the backend
 * as a JSON PATCH, and returns the parsed bootstrap payload. The extension checks the device id,
 * serializes a DeviceAssignmentsPatchRequest with gson, and writes it over an HttpURLConnection on
 * the IO dispatcher. It then reads either the success body or the error stream. Any non-2xx status
 * becomes an IllegalStateException built from parseBootstrapError, and the connection is
 * disconnected whether the call succeeds or throws.
 */
package com.altania.auth

import com.lorriRix.model.SetupChildDraft
import com.altania.auth.AltaniaFamilyBootstrapClient.DeviceAssignmentsPatchRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun AltaniaFamilyBootstrapClient.updateChildDeviceAssignmentsRemote(
    deviceId: String,
    familyId: String,
    householdName: String,
    parentName: String,
    parentGuardianTwoName: String,
    parentPin: String,
    deviceLabel: String,
    assignedChildren: List<SetupChildDraft>,
    idToken: String
): ManagedBootstrapPayload = withContext(Dispatchers.IO) {
        // A blank id is rejected before any network work; otherwise the request would go to a path
        // ending in /devices/.
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            throw IllegalArgumentException("Choose a linked device before changing its children.")
        }
        // Trailing slashes are stripped so that the join below has exactly one slash, e.g.
        // ".../familyApi/" becomes ".../familyApi/devices/abc".
        val baseUrl = backendBaseUrl("https://functions.example/familyApi/").trim().trimEnd('/')
        // A blank familyId is sent as "default". The PIN keeps only its digits and then the first
        // six of them, so "12-34 5678" is sent as "123456".
        val payload = gson.toJson(
            DeviceAssignmentsPatchRequest(
                familyId = familyId.trim().ifBlank { "default" },
                householdName = householdName.trim(),
                parentName = parentName.trim(),
                parentGuardianTwoName = parentGuardianTwoName.trim(),
                parentPin = parentPin.replace(Regex("\\D"), "").take(6),
                deviceLabel = deviceLabel.trim(),
                assignedChildren = assignedChildren.map { child -> toSetupChildRequest(child) }
            )
        )
        val connection = (URL("$baseUrl/devices/$normalizedDeviceId").openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer $idToken")
        }
        try {
            // The body is written and its stream closed before responseCode is read, because
            // reading responseCode is what sends the request and waits for the reply.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload)
            }
            val statusCode = connection.responseCode
            val body = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
            } else {
                // errorStream can be null, so orEmpty passes an empty string to
                // parseBootstrapError, which then receives the fallback message.
                val rawError = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                    reader.readText()
                }.orEmpty()
                throw IllegalStateException(
                    parseBootstrapError(
                        rawError,
                        "Altania could not save this device's active children yet."
                    ).toString()
                )
            }
            parseBootstrapResponse(body)
        } finally {
            // This runs on success and also when an exception is thrown.
            connection.disconnect()
        }
    }

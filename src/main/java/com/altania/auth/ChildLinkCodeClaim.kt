/*
 * Claims a child-link code for this device by posting a JSON description of the device to the
 * code's claim URL over HttpURLConnection on the IO dispatcher. A non-2xx status becomes an
 * IllegalStateException whose message is built from the parsed error body. On success, the reply's
 * child list is normalised, and the selected child supplies the payload's child fields. The
 * connection is disconnected whether the call returns or throws.
 */
package com.altania.auth

import com.lorriRix.model.AgeBand
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChildLinkCodeClaim(
    private val installMode: String,
    private val code: String
) {
    suspend operator fun invoke(): ChildLinkClaimPayload = withContext(Dispatchers.IO) {
        // Trailing slashes are removed so that the path joined below has a single slash; for
        // example, a base ending in "/api/" becomes ".../api".
        val baseUrl = backendBaseUrl("https://functions.backend.example/api/").trim().trimEnd('/')
        // This label is kept because it also stands in when the server returns a blank device
        // label.
        val localDeviceLabel = AltaniaFamilyBootstrapClient.buildLocalAndroidDeviceLabel("Android child device")
        val requestBody = AltaniaFamilyBootstrapClient.gson.toJson(
            AltaniaFamilyBootstrapClient.ChildLinkClaimRequest(
                deviceLabel = localDeviceLabel,
                appVersion = "2.0.63".ifBlank { "205" },
                packageName = "family.altania.app",
                platform = "android",
                installMode = installMode.trim().ifBlank { "STANDARD" }
            )
        )
        // The code is trimmed before it goes into the path, but it is not URL-encoded.
        val connection = (URL("$baseUrl/child-link-codes/${code.trim()}/claim").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            // use closes the writer, which flushes the body before the response code is read.
            BufferedWriter(OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8)).use { writer ->
                writer.write(requestBody)
            }
            // For an error status the body comes from errorStream, which can be null, in which
            // case the text is empty; for a success status it comes from inputStream.
            val responseText = if (connection.responseCode !in 200..299) {
                connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            } else {
                connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            }
            // The status is checked after the body is read so that the server's error text can
            // feed parseBootstrapError; the toString of its result becomes the exception message.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(
                    AltaniaFamilyBootstrapClient.parseBootstrapError(responseText, "Altania could not link this child tablet yet.")
                        .toString()
                )
            }
            val response = AltaniaFamilyBootstrapClient.gson.fromJson(
                responseText,
                AltaniaFamilyBootstrapClient.ChildLinkClaimResponse::class.java
            )
            // The top-level name, birth date and age band are passed in as fallbacks. If the age
            // band name is missing or unknown, valueOf throws and runCatching turns that into
            // KIDS.
            val availableChildren = AltaniaFamilyBootstrapClient.parseBootstrapChildren(
                children = response.availableChildren,
                fallbackId = "",
                fallbackName = response.childName?.trim().orEmpty(),
                fallbackDateOfBirthIso = response.childDateOfBirthIso?.trim().orEmpty(),
                fallbackAgeBand = runCatching {
                    AgeBand.valueOf(response.ageBand.orEmpty())
                }.getOrDefault(AgeBand.KIDS),
                defaultSelected = true
            )
            // The selected child wins; otherwise the first one listed.
            val selectedChild = availableChildren.firstOrNull { it.selected } ?: availableChildren.firstOrNull()

            // Text fields are trimmed and nulls become empty strings. familyId falls back to
            // "default", and the PIN keeps only its first six digits, so "12-34 567" gives
            // "123456". A missing linkedAtMs becomes 0, and a blank device label or install mode
            // falls back to the local value.
            ChildLinkClaimPayload(
                deviceId = response.deviceId?.trim().orEmpty(),
                deviceControlToken = response.deviceControlToken?.trim().orEmpty(),
                familyId = response.familyId.orEmpty().ifBlank { "default" },
                householdName = response.householdName?.trim().orEmpty(),
                parentName = response.parentName?.trim().orEmpty(),
                parentGuardianTwoName = response.parentGuardianTwoName?.trim().orEmpty(),
                parentPin = response.parentPin.orEmpty().replace(Regex("\\D"), "").take(6),
                childName = selectedChild?.name.orEmpty(),
                childDateOfBirthIso = selectedChild?.dateOfBirthIso.orEmpty(),
                ageBand = selectedChild?.ageBand
                    ?: runCatching { AgeBand.valueOf(response.ageBand.orEmpty()) }.getOrDefault(AgeBand.KIDS),
                deviceLabel = response.deviceLabel?.trim().orEmpty().ifBlank { localDeviceLabel },
                installMode = response.installMode?.trim().orEmpty().ifBlank { installMode.trim() },
                linkedAtMs = response.linkedAtMs ?: 0L,
                message = response.message?.trim().orEmpty(),
                availableChildren = availableChildren
            )
        } finally {
            connection.disconnect()
        }
    }
}

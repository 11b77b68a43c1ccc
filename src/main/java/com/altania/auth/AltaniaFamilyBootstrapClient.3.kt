package com.altania.auth

import com.lorriRix.model.BillingStatus
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

object AltaniaFamilyBootstrapClient {
    private val gson = Gson()

    /**
     * Returns the raw body for any 2xx status. Any other status throws IllegalStateException with
     * the message from parseBootstrapError, or with fallbackError.
     */
    private fun authenticatedJsonRequest(
        path: String,
        method: String,
        idToken: String,
        requestBody: String? = null,
        fallbackError: String
    ): String {
        // The trailing slash is stripped here, so path must begin with '/', as in "…/api" +
        // "/bootstrap".
        val baseUrl = "https://backend.example/api/".trim().trimEnd('/')
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 10000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $idToken")
            if (requestBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        return try {
            // The body has to be written before responseCode is read, because reading the status
            // sends the request and the output stream can no longer be opened after that.
            requestBody?.let { json ->
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(json)
                }
            }

            val statusCode = connection.responseCode
            val responseText = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // A non-2xx reply may have no error stream, so the text becomes empty rather than
                // null.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }

            if (connection.responseCode !in 200..299) {
                error(parseBootstrapError(responseText, fallbackError))
            }
            responseText
        } finally {
            connection.disconnect()
        }
    }

    private fun parseBillingUrlResponse(responseText: String): BillingUrlPayload {
        val response = gson.fromJson(responseText, BillingUrlResponse::class.java)
        return BillingUrlPayload(
            url = response.url.orEmpty().trim(),
            billing = parseBillingStatus(response.billing)
        )
    }

    private fun parseBillingStatusResponse(responseText: String): BillingStatus {
        val response = gson.fromJson(responseText, BillingStatusResponse::class.java)
        return parseBillingStatus(response.billing)
    }

    private fun parseGooglePlayBillingResponse(responseText: String): GooglePlayBillingResult {
        val response = gson.fromJson(responseText, BillingStatusResponse::class.java)
        return GooglePlayBillingResult(
            billing = parseBillingStatus(response.billing),
            message = response.message.trim()
        )
    }

    /**
     * A missing billing object yields BillingStatus() defaults, not the fallbacks below.
     */
    private fun parseBillingStatus(dto: BootstrapBillingStatus?): BillingStatus {
        if (dto == null) {
            return BillingStatus()
        }
        // A missing flag is read as active = true but as requiresSubscription = false.
        // stripeConfigured falls back to billingConfigured only when the field is absent.
        return BillingStatus(
            active = dto.active != false,
            requiresSubscription = dto.requiresSubscription == true,
            status = dto.status.orEmpty().trim().ifBlank { "trialing" },
            planName = dto.planName.orEmpty().trim().ifBlank { "Altania Family" },
            currency = dto.currency.orEmpty().trim().ifBlank { "eur" },
            monthlyPriceAmountCents = dto.monthlyPriceAmountCents ?: 295,
            trialStartedAtMs = dto.trialStartedAtMs ?: 0L,
            trialEndsAtMs = dto.trialEndsAtMs ?: 0L,
            trialDaysRemaining = dto.trialDaysRemaining ?: 0,
            currentPeriodEndMs = dto.currentPeriodEndMs ?: 0L,
            cancelAtPeriodEnd = dto.cancelAtPeriodEnd == true,
            billingConfigured = dto.billingConfigured == true,
            stripeConfigured = dto.stripeConfigured ?: (dto.billingConfigured == true),
            googlePlayConfigured = dto.googlePlayConfigured == true,
            googlePlayProductId = dto.googlePlayProductId.orEmpty().trim(),
            googlePlayBasePlanId = dto.googlePlayBasePlanId.orEmpty().trim(),
            paymentProvider = dto.paymentProvider.orEmpty().trim(),
            canManageSubscription = dto.canManageSubscription == true,
            redeemedTrialCodes = (dto.redeemedTrialCodes ?: emptyList())
                .map { it.trim() }
                .filter { it.isNotBlank() },
            message = dto.message.orEmpty().trim()
        )
    }

    private fun parseBootstrapResponse(responseText: String): ManagedBootstrapPayload {
        val response = gson.fromJson(responseText, BootstrapResponse::class.java)
        return ManagedBootstrapPayload(
            email = response.profile?.email.orEmpty().trim(),
            displayName = response.profile?.displayName.orEmpty().trim(),
            families = (response.families ?: emptyList()).map { family ->
                ManagedBootstrapFamily(
                    id = family.id.orEmpty().ifBlank { "default" },
                    householdName = family.householdName.orEmpty().trim(),
                    parentName = family.parentName.orEmpty().trim(),
                    parentGuardianTwoName = family.parentGuardianTwoName.orEmpty().trim(),
                    secondaryParentInviteName = family.secondaryParentInviteName.orEmpty().trim(),
                    secondaryParentInviteEmail = family.secondaryParentInviteEmail.orEmpty().trim(),
                    secondaryParentInvitedAtMillis = family.secondaryParentInvitedAtMillis ?: 0L,
                    hasParentPin = family.hasParentPin == true,
                    parentPin = family.parentPin.orEmpty().replace(Regex("\\D"), "").take(6),
                    isDefault = family.isDefault == true,
                    children = parseBootstrapChildren(family.children)
                )
            },
            activeFamilyId = response.activeFamilyId.orEmpty().ifBlank {
                // Uses the first family's raw id. A blank id becomes "default", which matches the
                // id that family receives in the mapping above.
                response.families.orEmpty().firstOrNull()?.id.orEmpty().ifBlank { "default" }
            },
            billing = parseBillingStatus(response.billing),
            devices = (response.devices ?: emptyList()).map(::parseBootstrapDevice)
        )
    }

}

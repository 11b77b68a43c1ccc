/*
 * Receives Android's device-policy result and change callbacks, logs a warning, records a
 * diagnostics issue and asks the application's repository to reapply device-owner policies.
 * onPolicySetResult acts only when a policy was neither set nor cleared, while onPolicyChanged
 * acts on every call it gets. Both handlers build one message from describeResultCode and
 * describePolicyScope, so the log line, the diagnostic attributes and the reapply reason all carry
 * the same label and scope.
 */
package com.altania

import android.app.admin.PolicyUpdateReceiver
import android.app.admin.PolicyUpdateResult
import android.app.admin.TargetUser
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.altania.diagnostics.AltaniaDiagnosticsReporter

class AltaniaPolicyUpdateReceiver : PolicyUpdateReceiver() {
    override fun onPolicySetResult(
        context: Context,
        policyIdentifier: String,
        additionalPolicyParams: Bundle,
        targetUser: TargetUser,
        policyUpdateResult: PolicyUpdateResult
    ) {
        val resultCode = policyUpdateResult.resultCode
        // Set and cleared results are treated as success and ignored; any other code counts as a
        // failure, including codes with no name in describeResultCode. For example,
        // RESULT_FAILURE_STORAGE_LIMIT_REACHED is logged, recorded and reapplied.
        if (resultCode != PolicyUpdateResult.RESULT_POLICY_SET &&
            resultCode != PolicyUpdateResult.RESULT_POLICY_CLEARED
        ) {
            val resultLabel = describeResultCode(resultCode)
            val scope = describePolicyScope(additionalPolicyParams)
            val message = "Policy set result failed for $policyIdentifier ($scope) with $resultLabel on $targetUser."
            Log.w(TAG, message)
            // The attributes keep the raw code next to its label, so a code that falls back to the
            // numeric label can still be traced.
            AltaniaDiagnosticsReporter.recordIssue(
                context = context,
                type = "device_policy_set_failure",
                summary = "Android rejected a device-owner policy update.",
                detail = message,
                attributes = mapOf(
                    "policyIdentifier" to policyIdentifier,
                    "resultCode" to resultCode,
                    "resultLabel" to resultLabel,
                    "scope" to scope,
                    "targetUser" to targetUser.toString()
                ),
                cooldownMs = 60_000L
            )
            // The reason names the trigger, the policy and the label, for example "set_result:"
            // followed by the policy identifier and ":RESULT_FAILURE_UNKNOWN".
            requestPolicyReassert(context, "set_result:$policyIdentifier:$resultLabel")
        }
    }

    override fun onPolicyChanged(
        context: Context,
        policyIdentifier: String,
        additionalPolicyParams: Bundle,
        targetUser: TargetUser,
        policyUpdateResult: PolicyUpdateResult
    ) {
        // This handler has no result-code filter, so even a report labelled RESULT_POLICY_SET is
        // logged, recorded and triggers a reapply.
        val resultCode = policyUpdateResult.resultCode
        val resultLabel = describeResultCode(resultCode)
        val scope = describePolicyScope(additionalPolicyParams)
        val message = "Policy changed for $policyIdentifier ($scope) with $resultLabel on $targetUser."
        Log.w(TAG, message)
        AltaniaDiagnosticsReporter.recordIssue(
            context = context,
            type = "device_policy_changed",
            summary = "Android reported that an active device-owner policy changed.",
            detail = message,
            attributes = mapOf(
                "policyIdentifier" to policyIdentifier,
                "resultCode" to resultCode,
                "resultLabel" to resultLabel,
                "scope" to scope,
                "targetUser" to targetUser.toString()
            ),
            cooldownMs = 60_000L
        )
        requestPolicyReassert(context, "policy_changed:$policyIdentifier:$resultLabel")
    }

    private fun requestPolicyReassert(context: Context, reason: String) {
        // If the application context is not the lorriRix application type, the as? cast gives null
        // and no reapply is requested. The subclass in this package still passes the cast.
        val application = context.applicationContext as? com.lorriRix.AltaniaApplication
        // A null repository also ends the chain without calling reassertDeviceOwnerPolicies.
        application?.repository?.reassertDeviceOwnerPolicies(reason)
    }

    /**
     * Reads up to three optional extras in a fixed order: package, permission, then account type.
     * Missing or blank values are skipped, and a null bundle gives "general". For example, package
     * "com.example.app" with permission "android.permission.CAMERA" gives
     * "package=com.example.app, permission=android.permission.CAMERA".
     */
    private fun describePolicyScope(additionalPolicyParams: Bundle?): String {
        val details = mutableListOf<String>()
        additionalPolicyParams?.getString("android.app.admin.extra.PACKAGE_NAME")?.takeIf { it.isNotBlank() }?.let {
            details += "package=$it"
        }
        additionalPolicyParams?.getString("android.app.admin.extra.PERMISSION_NAME")?.takeIf { it.isNotBlank() }?.let {
            details += "permission=$it"
        }
        additionalPolicyParams?.getString("android.app.admin.extra.ACCOUNT_TYPE")?.takeIf { it.isNotBlank() }?.let {
            details += "accountType=$it"
        }
        return if (details.isEmpty()) {
            "general"
        } else {
            details.joinToString(", ")
        }
    }

    private fun describeResultCode(resultCode: Int): String {
        // Codes not listed here fall back to their number, so 7 becomes "RESULT_CODE_7".
        return when (resultCode) {
            PolicyUpdateResult.RESULT_POLICY_SET -> "RESULT_POLICY_SET"
            PolicyUpdateResult.RESULT_POLICY_CLEARED -> "RESULT_POLICY_CLEARED"
            PolicyUpdateResult.RESULT_FAILURE_CONFLICTING_ADMIN_POLICY -> "RESULT_FAILURE_CONFLICTING_ADMIN_POLICY"
            PolicyUpdateResult.RESULT_FAILURE_STORAGE_LIMIT_REACHED -> "RESULT_FAILURE_STORAGE_LIMIT_REACHED"
            PolicyUpdateResult.RESULT_FAILURE_HARDWARE_LIMITATION -> "RESULT_FAILURE_HARDWARE_LIMITATION"
            PolicyUpdateResult.RESULT_FAILURE_UNKNOWN -> "RESULT_FAILURE_UNKNOWN"
            else -> "RESULT_CODE_$resultCode"
        }
    }

    private companion object {
        const val TAG = "AltaniaPolicyUpdate"
    }
}

/*
 * Registers the signed-in account's parent or child device in the Firebase Realtime Database. Each
 * public function builds one flat map of slash-separated paths and writes it with a single
 * updateChildren call. Both functions require a signed-in FirebaseAuth user and use that user's
 * uid as the household id. They trim the caller's strings, fill blanks with fallbacks, and write
 * the device record twice, under the user's tree and under the household's tree. The private
 * helpers supply a readable device label and, for parent devices only, a normalized id taken from
 * Firebase Installations.
 */
package com.altania.auth

import android.content.Context
import android.os.Build
import com.lorriRix.model.AgeBand
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.installations.FirebaseInstallations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Holds no mutable state, only constants. Writing the same uid and device again overwrites the
 * same paths and creates no new entries.
 */
object AltaniaRealtimeDeviceRegistry {

    private const val CHILD_DEVICE_TYPE = "CHILD_DEVICE"
    private const val DATABASE_URL = "https://project-placeholder-default-rtdb.example/"
    /**
     * Both functions write this to appVersion, falling back to VERSION_CODE only when it is blank.
     */
    private const val APP_VERSION = "2.0.63"
    private const val VERSION_CODE = "205"
    /**
     * Used by the child path when the caller's familyId is blank after trimming; the parent path
     * writes the literal "default" for the same family.
     */
    private const val DEFAULT_FAMILY_ID = "default"

/**
 * Runs on Dispatchers.IO because Tasks.await blocks the calling thread until the task ends. It
 * fails before any write when there is no user, the uid is blank or the installation id is
 * unusable, so a thrown error leaves the database unchanged.
 */
suspend fun registerCurrentParentDevice(
    context: Context,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String = ""
    ) = withContext(Dispatchers.IO) {
    val currentUser = FirebaseAuth.getInstance().currentUser
    if (currentUser == null) {
            throw IllegalStateException("Sign in with Google first.")
        }

        val uid = currentUser.uid.trim()
        if (uid.isBlank()) {
        throw IllegalArgumentException("Firebase did not return a usable user id.")
    }

        // Tasks.await rethrows a failed Installations task wrapped in ExecutionException, so
        // network or service errors surface to the caller here.
        val rawDeviceId = Tasks.await(FirebaseInstallations.getInstance().id)
            ?.trim()
            .orEmpty()
    if (rawDeviceId.isBlank()) {
            throw IllegalStateException("Firebase Installations did not return a usable device id.")
    }

        val normalizedDeviceId = normalizeParentDeviceId(rawDeviceId)
        // Fallback chain: a blank parentName uses the display name, then the email's part before
        // '@', then "Parent". For example, a blank name and display name with email local part
        // "sam" give "sam".
        val safeParentName = parentName.trim().ifBlank {
            currentUser.displayName?.trim().orEmpty()
                .ifBlank { currentUser.email.orEmpty().substringBefore('@').trim() }
                .ifBlank { "Parent" }
        }
        // For example, a parent name "Sam" with a blank householdName yields "Sam family".
        val safeHouseholdName = householdName.trim().ifBlank {
            "$safeParentName family"
        }
        val safePhotoUrl = currentUser.photoUrl?.toString()?.trim().orEmpty()
        val safeParentEmail = currentUser.email?.trim().orEmpty()
        // Keeps only digits, then the first six of them. "12-34 56" becomes "123456", and "12a3"
        // becomes "123", which is too short for hasParentPin.
        val safeParentPin = Regex("\\D").replace(parentPin, "").take(6)
        val safeDeviceLabel = buildAndroidDeviceLabel("Android parent device")
        // A server-side placeholder that the database replaces with its own epoch-millisecond
        // time. All timestamps in one write therefore share the server's clock, not the device's.
        val serverTimestamp: Any = ServerValue.TIMESTAMP

        val database = FirebaseDatabase.getInstance(DATABASE_URL).reference
        // User and household roots are both keyed by the uid, so each account has exactly one
        // household, at v1/households/<uid>.
        val userRoot = "v1/users/$uid"
        val householdRoot = "v1/households/$uid"
        val userDeviceRoot = "$userRoot/devices/$normalizedDeviceId"
        // The household-side device record sits one level deeper, under "registry", than the
        // user-side record.
        val householdDeviceRoot = "$householdRoot/devices/$normalizedDeviceId/registry"
        val householdFamilyRoot = "$householdRoot/families/default"

        // Every key is a full path from the root. One update can therefore touch the profile, the
        // device, the household meta, the member entry and the default family, while leaving
        // sibling data under those nodes in place.
        val updates = hashMapOf<String, Any?>(
            // Parent identity / ownership
            "$userRoot/activeHouseholdId" to uid,
            "$userRoot/profile/uid" to uid,
            "$userRoot/profile/email" to safeParentEmail,
            "$userRoot/profile/displayName" to safeParentName,
            "$userRoot/profile/photoUrl" to safePhotoUrl,
            "$userRoot/profile/updatedAtMs" to serverTimestamp,

            // Parent-device identity record on the user side
            "$userDeviceRoot/deviceId" to normalizedDeviceId,
            "$userDeviceRoot/deviceType" to "PARENT_DEVICE",
            "$userDeviceRoot/deviceRole" to "PARENT_DASHBOARD",
            "$userDeviceRoot/status" to "active",
            "$userDeviceRoot/ownerUid" to uid,
            "$userDeviceRoot/householdId" to uid,
            "$userDeviceRoot/parentName" to safeParentName,
            "$userDeviceRoot/parentEmail" to safeParentEmail,
            "$userDeviceRoot/deviceLabel" to safeDeviceLabel,
            "$userDeviceRoot/appVersion" to APP_VERSION.ifBlank { VERSION_CODE },
            "$userDeviceRoot/platform" to "android",
            "$userDeviceRoot/packageName" to "family.altania.app",
            "$userDeviceRoot/registeredAtMs" to serverTimestamp,
            "$userDeviceRoot/lastRegisteredAtMs" to serverTimestamp,
            "$userDeviceRoot/updatedAtMs" to serverTimestamp,

            // Household owner snapshot
            "$householdRoot/meta/householdId" to uid,
            "$householdRoot/meta/householdName" to safeHouseholdName,
            "$householdRoot/meta/parentName" to safeParentName,
            "$householdRoot/meta/parentGuardianTwoName" to parentGuardianTwoName.trim(),
            "$householdRoot/meta/email" to safeParentEmail,
            "$householdRoot/meta/photoUrl" to safePhotoUrl,
            "$householdRoot/meta/activeFamilyId" to "default",
            "$householdRoot/meta/updatedAtMs" to serverTimestamp,
            "$householdRoot/members/$uid/uid" to uid,
            "$householdRoot/members/$uid/email" to safeParentEmail,
            "$householdRoot/members/$uid/displayName" to safeParentName,
            "$householdRoot/members/$uid/role" to "owner",
            "$householdRoot/members/$uid/updatedAtMs" to serverTimestamp,

            // Default family shell
            "$householdFamilyRoot/id" to "default",
            "$householdFamilyRoot/householdId" to uid,
            "$householdFamilyRoot/householdName" to safeHouseholdName,
            "$householdFamilyRoot/parentName" to safeParentName,
            "$householdFamilyRoot/parentGuardianTwoName" to parentGuardianTwoName.trim(),
            "$householdFamilyRoot/parentPin" to safeParentPin,
            "$householdFamilyRoot/hasParentPin" to (safeParentPin.length >= 4),
            "$householdFamilyRoot/isDefault" to true,
            "$householdFamilyRoot/email" to safeParentEmail,
            "$householdFamilyRoot/photoUrl" to safePhotoUrl,
            "$householdFamilyRoot/updatedAtMs" to serverTimestamp,

            // Household-side parent device registry
            "$householdDeviceRoot/deviceId" to normalizedDeviceId,
            "$householdDeviceRoot/deviceType" to "PARENT_DEVICE",
            "$householdDeviceRoot/deviceRole" to "PARENT_DASHBOARD",
            "$householdDeviceRoot/status" to "active",
            "$householdDeviceRoot/ownerUid" to uid,
            "$householdDeviceRoot/householdId" to uid,
            "$householdDeviceRoot/parentName" to safeParentName,
            "$householdDeviceRoot/parentEmail" to safeParentEmail,
            "$householdDeviceRoot/deviceLabel" to safeDeviceLabel,
            "$householdDeviceRoot/appVersion" to APP_VERSION.ifBlank { VERSION_CODE },
            "$householdDeviceRoot/platform" to "android",
            "$householdDeviceRoot/packageName" to "family.altania.app",
            "$householdDeviceRoot/registeredAtMs" to serverTimestamp,
            "$householdDeviceRoot/lastRegisteredAtMs" to serverTimestamp,
            "$householdDeviceRoot/updatedAtMs" to serverTimestamp
        )

        // Remove entries stored under the raw id when normalization changed it
        if (rawDeviceId != normalizedDeviceId) {
            // A null value in updateChildren deletes that path in the same write as the new
            // records.
            updates["$userRoot/devices/$rawDeviceId"] = null
            updates["$householdRoot/devices/$rawDeviceId"] = null
        }

        // A multi-path updateChildren is applied atomically, so either every path above changes or
        // none does.
        Tasks.await(database.updateChildren(updates))
    }


    /**
     * Follows the same sign-in and dispatcher rules as the parent registration. It also needs a
     * non-blank device id and child name, and it checks both before anything is written.
     */
    suspend fun registerCurrentChildDevice(
        context: Context,
        deviceId: String,
        familyId: String = DEFAULT_FAMILY_ID,
        householdName: String,
        parentName: String,
        parentGuardianTwoName: String,
        parentPin: String = "",
        childName: String,
        childDateOfBirthIso: String = "",
        ageBand: AgeBand = AgeBand.KIDS,
        deviceLabel: String = "",
        installMode: String = "KIOSK",
        provisioningStatus: String = "setup-complete"
    ) = withContext(Dispatchers.IO) {
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            throw IllegalStateException("Sign in with Google first.")
        }

        val uid = currentUser.uid.trim()
        if (uid.isBlank()) {
            throw IllegalArgumentException("Firebase did not return a usable user id.")
        }

        // Used as given after trimming, without the normalization the parent device id goes
        // through.
        val safeDeviceId = deviceId.trim()
        if (safeDeviceId.isBlank()) {
            throw IllegalArgumentException("Altania did not return a usable child device id.")
        }

        // Same fallback order as the parent path. The later ifBlank calls are chained outside the
        // first lambda, but they give the same result.
        val safeParentName = parentName.trim().ifBlank {
            currentUser.displayName?.trim().orEmpty()
        }.ifBlank { currentUser.email.orEmpty().substringBefore('@').trim() }.ifBlank { "Parent" }

        val safeHouseholdName = householdName.trim().ifBlank { "$safeParentName family" }
        val safeChildName = childName.trim()
        if (safeChildName.isBlank()) {
            throw IllegalArgumentException("Choose the child name before finishing setup.")
        }

        val safeParentEmail = currentUser.email?.trim().orEmpty()
        val safePhotoUrl = currentUser.photoUrl?.toString()?.trim().orEmpty()
        // A familyId of only spaces falls back to "default".
        val safeFamilyId = familyId.trim().ifBlank { DEFAULT_FAMILY_ID }
        // A non-blank caller label wins; otherwise the label is built from the device's
        // manufacturer and model.
        val safeDeviceLabel = deviceLabel.trim().ifBlank { buildAndroidDeviceLabel("Android child device") }
        // Same digit filter as the parent PIN. Here the result is stored on the device records,
        // with no hasParentPin flag.
        val safeParentPin = Regex("\\D").replace(parentPin, "").take(6)
        val serverTimestamp: Any = ServerValue.TIMESTAMP

        val database = FirebaseDatabase.getInstance(DATABASE_URL).reference
        val userRoot = "v1/users/$uid"
        val householdRoot = "v1/households/$uid"
        val userDeviceRoot = "$userRoot/devices/$safeDeviceId"
        val householdDeviceRoot = "$householdRoot/devices/$safeDeviceId/registry"

        // Writes the full child record identically under both trees, including lastSeenAtMs. It
        // does not create or update the family node itself; the family is referenced only through
        // familyId.
        val updates = hashMapOf<String, Any?>(
            "$userRoot/activeHouseholdId" to uid,
            "$userRoot/profile/uid" to uid,
            "$userRoot/profile/email" to safeParentEmail,
            "$userRoot/profile/displayName" to safeParentName,
            "$userRoot/profile/photoUrl" to safePhotoUrl,
            "$userRoot/profile/updatedAtMs" to serverTimestamp,
            "$userDeviceRoot/deviceId" to safeDeviceId,
            "$userDeviceRoot/deviceType" to CHILD_DEVICE_TYPE,
            "$userDeviceRoot/deviceRole" to CHILD_DEVICE_TYPE,
            "$userDeviceRoot/status" to "active",
            "$userDeviceRoot/provisioningStatus" to provisioningStatus.trim().ifBlank { "setup-complete" },
            "$userDeviceRoot/ownerUid" to uid,
            "$userDeviceRoot/householdId" to uid,
            "$userDeviceRoot/familyId" to safeFamilyId,
            "$userDeviceRoot/householdName" to safeHouseholdName,
            "$userDeviceRoot/parentName" to safeParentName,
            "$userDeviceRoot/parentGuardianTwoName" to parentGuardianTwoName.trim(),
            "$userDeviceRoot/parentEmail" to safeParentEmail,
            "$userDeviceRoot/parentPin" to safeParentPin,
            "$userDeviceRoot/childName" to safeChildName,
            "$userDeviceRoot/childDateOfBirthIso" to childDateOfBirthIso.trim(),
            "$userDeviceRoot/ageBand" to ageBand.name,
            "$userDeviceRoot/deviceLabel" to safeDeviceLabel,
            "$userDeviceRoot/appVersion" to APP_VERSION.ifBlank { VERSION_CODE },
            "$userDeviceRoot/platform" to "android",
            "$userDeviceRoot/packageName" to "family.altania.app",
            "$userDeviceRoot/installMode" to installMode.trim().ifBlank { "KIOSK" },
            "$userDeviceRoot/registeredAtMs" to serverTimestamp,
            "$userDeviceRoot/lastRegisteredAtMs" to serverTimestamp,
            "$userDeviceRoot/lastSeenAtMs" to serverTimestamp,
            "$userDeviceRoot/updatedAtMs" to serverTimestamp,
            "$householdDeviceRoot/deviceId" to safeDeviceId,
            "$householdDeviceRoot/deviceType" to CHILD_DEVICE_TYPE,
            "$householdDeviceRoot/deviceRole" to CHILD_DEVICE_TYPE,
            "$householdDeviceRoot/status" to "active",
            "$householdDeviceRoot/provisioningStatus" to provisioningStatus.trim().ifBlank { "setup-complete" },
            "$householdDeviceRoot/ownerUid" to uid,
            "$householdDeviceRoot/householdId" to uid,
            "$householdDeviceRoot/familyId" to safeFamilyId,
            "$householdDeviceRoot/householdName" to safeHouseholdName,
            "$householdDeviceRoot/parentName" to safeParentName,
            "$householdDeviceRoot/parentGuardianTwoName" to parentGuardianTwoName.trim(),
            "$householdDeviceRoot/parentEmail" to safeParentEmail,
            "$householdDeviceRoot/parentPin" to safeParentPin,
            "$householdDeviceRoot/childName" to safeChildName,
            "$householdDeviceRoot/childDateOfBirthIso" to childDateOfBirthIso.trim(),
            "$householdDeviceRoot/ageBand" to ageBand.name,
            "$householdDeviceRoot/deviceLabel" to safeDeviceLabel,
            "$householdDeviceRoot/appVersion" to APP_VERSION.ifBlank { VERSION_CODE },
            "$householdDeviceRoot/platform" to "android",
            "$householdDeviceRoot/packageName" to "family.altania.app",
            "$householdDeviceRoot/installMode" to installMode.trim().ifBlank { "KIOSK" },
            "$householdDeviceRoot/registeredAtMs" to serverTimestamp,
            "$householdDeviceRoot/lastRegisteredAtMs" to serverTimestamp,
            "$householdDeviceRoot/lastSeenAtMs" to serverTimestamp,
            "$householdDeviceRoot/updatedAtMs" to serverTimestamp
        )

        // A single atomic write, like the parent registration.
        Tasks.await(database.updateChildren(updates))
    }

    /**
     * Joins manufacturer and model after dropping blanks and duplicates. "ABC" and "XY-1" give
     * "ABC XY-1", and a model equal to the manufacturer gives just the one word. When both are
     * blank, the fallback is returned.
     */
    private fun buildAndroidDeviceLabel(fallback: String): String {
        val parts = listOf(Build.MANUFACTURER?.trim().orEmpty(), Build.MODEL?.trim().orEmpty())
            .filter { it.isNotBlank() }
            .distinct()
        return parts.joinToString(" ").trim().ifBlank { fallback }
    }

    /**
     * Example: "  dXy:AB12 " trims to "dXy:AB12", lowercases to "dxy:ab12", and becomes
     * "dxy-ab12". Underscores and dashes already in the id survive.
     */
    private fun normalizeParentDeviceId(value: String): String {
        val trimmed = value.trim()
        // Lowercase, collapse disallowed character runs to '-', strip edge dashes and cap the length.
        val cleaned = trimmed
            .lowercase(Locale.US)
            .replace(Regex("[^a-z0-9_-]+"), "-")
            .trim('-')
            .take(120)
        // Reached when every character falls outside a-z, 0-9, '_' and '-'. For example, "::"
        // collapses to "-", and stripping the edge dashes leaves an empty string.
        if (cleaned.isBlank()) {
            throw IllegalArgumentException("Firebase Installations did not return a usable normalized device id.")
        }
        return cleaned
    }
}

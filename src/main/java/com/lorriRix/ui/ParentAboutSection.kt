package com.lorriRix.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.altania.auth.AltaniaFamilyBootstrapClient
import com.altania.auth.AltaniaGoogleAuth
import com.altania.auth.BillingUrlPayload
import com.altania.auth.ManagedBootstrapPayload
import com.altania.billing.AltaniaPlayBilling
import com.altania.diagnostics.AltaniaDiagnosticsReporter
import com.altania.security.RemoveAltaniaActivity
import com.altania.updates.AltaniaAppUpdateManager
import com.lorriRix.AltaniaApplication
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.model.BillingStatus
import com.lorriRix.model.FamilyGuardState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * About & updates: the version and sideloaded updates, the family's subscription, the hidden testing
 * diagnostics and removing Altania from this phone.
 */
@Composable
internal fun ParentAboutSection(
    application: AltaniaApplication,
    state: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) {
    // This one context serves the update card, the diagnostics panel and the remove button. The
    // billing card reads LocalContext on its own.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = "About & updates", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        AppUpdateCard(context, appScope)
        BillingCard(application.repository, state, appScope, linkedSelectedFamilyId, linkedBootstrap)
        DiagnosticsPanel(context, appScope)
        // The intent is chosen from state.value at tap time, not at composition, so it follows the
        // current install mode. A child tablet install gets the child uninstall flow. Any other
        // install gets the parent flow, which is passed the Google account email.
        OutlinedButton(
            onClick = {
                context.startActivity(
                    if (state.value.isChildTabletInstall) {
                        RemoveAltaniaActivity.createChildUninstallIntent(context)
                    } else {
                        RemoveAltaniaActivity.createParentUninstallIntent(context, state.value.googleControl.accountEmail)
                    },
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Remove Altania from this phone")
        }
    }
}

/**
 * The snapshot is loaded once, when the card enters composition, and remember keeps it across
 * recompositions. After that, it changes only when a callback writes a new snapshot into
 * updateSnapshot. Those callbacks are the auto-update switch and the check and install helpers,
 * which receive updateSnapshot.
 */
@Composable
private fun AppUpdateCard(context: Context, appScope: CoroutineScope) {
    val updateSnapshot = remember { mutableStateOf(AltaniaAppUpdateManager.loadSnapshot(context)) }
    // Both buttons set updateBusy to true before launching, so they disable each other on the next
    // recomposition. This card never sets it back to false; the launched helpers receive it.
    val updateBusy = remember { mutableStateOf(false) }
    val snapshot = updateSnapshot.value
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Altania ${snapshot.currentVersionName} (${snapshot.currentVersionCode})", style = MaterialTheme.typography.titleMedium)
            // This when has no else branch. If no check has run yet (lastCheckedAt is 0), or the
            // last check left an error, neither line shows. In the error case, the error text
            // still appears through StatusLines below.
            when {
                snapshot.updateAvailable -> Text("Update available: ${snapshot.latestVersionLabel.ifBlank { "a newer build" }}")
                snapshot.lastCheckedAt > 0L && snapshot.lastError.isBlank() -> Text("Altania is up to date.")
            }
            snapshot.latestReleaseNotes.forEach { note -> Text("• $note", style = MaterialTheme.typography.bodySmall) }
            // The bar also stays visible after an install stops, as long as installProgressPercent
            // is still above zero. The percent is scaled to the 0..1 range the indicator expects,
            // so 45 becomes 0.45.
            if (snapshot.installInProgress || snapshot.installProgressPercent > 0) {
                LinearProgressIndicator(progress = { snapshot.installProgressPercent / 100f }, modifier = Modifier.fillMaxWidth())
                Text("${snapshot.installProgressStage}: ${snapshot.installProgressDetail}", style = MaterialTheme.typography.bodySmall)
            }
            StatusLines(snapshot.lastInstallStatus, snapshot.lastError)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    enabled = !updateBusy.value,
                    onClick = {
                        updateBusy.value = true
                        appScope.launch { aboutCheckUpdates(context, updateSnapshot, updateBusy) }
                    },
                ) { Text("Check for updates") }
                // The install button exists only while an update is available. It is disabled
                // while a request is running or an install is already in progress.
                if (snapshot.updateAvailable) {
                    Button(
                        enabled = !updateBusy.value && !snapshot.installInProgress,
                        onClick = {
                            updateBusy.value = true
                            appScope.launch { aboutInstallUpdate(context, updateSnapshot, updateBusy) }
                        },
                    ) { Text("Install update") }
                }
            }
            // The switch is driven by the snapshot that setAutoUpdateEnabled returns. It therefore
            // shows the setting as stored, not just the value that was tapped.
            SwitchRow("Install updates automatically", snapshot.autoUpdateEnabled) { enabled ->
                updateSnapshot.value = AltaniaAppUpdateManager.setAutoUpdateEnabled(context, enabled)
            }
        }
    }
}

@Composable
private fun BillingCard(
    repository: FamilyGuardRepository,
    state: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) {
    val context = LocalContext.current
    // One busy flag covers all five billing buttons, so a running request disables every one of
    // them.
    val billingBusy = remember { mutableStateOf(false) }
    // The message is cleared when a request starts in runBillingRequest or
    // launchGooglePlaySubscription. Otherwise it keeps the last result until the next action.
    val billingMessage = remember { mutableStateOf("") }
    val discountCode = remember { mutableStateOf("") }
    // Billing is read from state.value on each recomposition, so the card shows whatever status
    // the state currently holds.
    val billing = state.value.billing
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(billing.planName, style = MaterialTheme.typography.titleMedium)
            Text(if (billing.active) "Subscription: ${billing.status}" else "Not subscribed")
            // The price is kept in cents. For example, 499 with currency "usd" shows as "4.99 USD
            // per month". format uses the default locale, so some devices show a comma as the
            // decimal separator.
            Text("%.2f %s per month".format(billing.monthlyPriceAmountCents / 100.0, billing.currency.uppercase()))
            // The trial line appears only for a positive day count. Zero and negative values hide
            // it.
            if (billing.trialDaysRemaining > 0) {
                Text("${billing.trialDaysRemaining} trial days left")
            }
            if (billing.message.isNotBlank()) {
                Text(billing.message, style = MaterialTheme.typography.bodySmall)
            }
            Button(
                enabled = !billingBusy.value,
                onClick = LaunchGooglePlaySubscriptionAction(
                    context, billingBusy, state, billingMessage, appScope, repository, linkedSelectedFamilyId, linkedBootstrap, state,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Subscribe with Google Play") }
            OutlinedButton(
                enabled = !billingBusy.value,
                onClick = { LaunchBillingCheckoutAction(appScope, billingBusy, billingMessage, repository, context)(AltaniaPlayBilling.subscriptionBasePlanId()) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Subscribe on the web") }
            if (billing.canManageSubscription) {
                OutlinedButton(
                    enabled = !billingBusy.value,
                    onClick = LaunchBillingPortalAction(appScope, billingBusy, billingMessage, repository, context),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Manage subscription") }
            }
            // The field holds the raw typed text. applyBillingDiscountCode trims it and rejects a
            // blank code.
            OutlinedTextField(
                value = discountCode.value,
                onValueChange = { discountCode.value = it },
                label = { Text("Discount code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    enabled = !billingBusy.value,
                    onClick = {
                        ApplyBillingDiscountCodeAction(
                            appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context,
                        )(discountCode.value)
                    },
                ) { Text("Apply code") }
                OutlinedButton(
                    enabled = !billingBusy.value,
                    onClick = RefreshBillingStatusAction(
                        appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context,
                    ),
                ) { Text("Refresh status") }
            }
            if (billingMessage.value.isNotBlank()) {
                Text(billingMessage.value, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The hidden testing panel: collapsed until the parent opens it. */
@Composable
private fun DiagnosticsPanel(context: Context, appScope: CoroutineScope) {
    // open is remembered only while this section stays in composition. It starts collapsed again
    // after the section leaves and returns.
    val open = remember { mutableStateOf(false) }
    TextButton(onClick = { open.value = !open.value }) { Text("Testing diagnostics") }
    // Returning here keeps the snapshot's remember out of composition while the panel is closed.
    // Each reopen therefore loads a fresh snapshot from AltaniaDiagnosticsReporter instead of
    // reusing the old one.
    if (!open.value) return
    val diagnosticsSnapshot = remember { mutableStateOf(AltaniaDiagnosticsReporter.loadSnapshot(context)) }
    val snapshot = diagnosticsSnapshot.value
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // setEnabled returns the stored snapshot, and that snapshot replaces the shown one.
            SwitchRow("Send diagnostic reports", snapshot.enabled) { enabled ->
                diagnosticsSnapshot.value = AltaniaDiagnosticsReporter.setEnabled(context, enabled)
            }
            Text("${snapshot.pendingCount} pending reports, ${snapshot.breadcrumbCount} breadcrumbs")
            StatusLines(snapshot.lastUploadStatus, snapshot.lastError)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both upload buttons follow the enabled flag of the shown snapshot. Their
                // coroutines receive diagnosticsSnapshot.
                OutlinedButton(
                    enabled = snapshot.enabled,
                    onClick = { appScope.launch { aboutSnapshotRefresh(context, diagnosticsSnapshot) } },
                ) { Text("Send snapshot") }
                OutlinedButton(
                    enabled = snapshot.enabled,
                    onClick = { appScope.launch { aboutSnapshotFlush(context, diagnosticsSnapshot) } },
                ) { Text("Upload pending") }
            }
        }
    }
}

@Composable
private fun StatusLines(status: String, error: String) {
    if (status.isNotBlank()) {
        Text(status, style = MaterialTheme.typography.bodySmall)
    }
    if (error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the toggle target and forms one accessibility node with the Switch role.
    // The Switch gets a null callback so it does not become a second, separate click target.
    // weight(1f) on the label pushes the switch to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Play Billing needs an Activity to show its purchase sheet. The account is identified to it by a
 * hash of the Google account email, not the email itself.
 */
internal fun launchGooglePlaySubscription(
    context: Context,
    billingBusy: MutableState<Boolean>,
    latestState: State<FamilyGuardState>,
    billingMessage: MutableState<String>,
    appScope: CoroutineScope,
    repository: FamilyGuardRepository,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    state: State<FamilyGuardState>,
) {
    // If no Activity is found in the context chain, this returns before busy or the message are
    // touched, so the tap has no visible effect.
    val activity = context.findActivity() ?: return
    // Busy is cleared by onMessage. On the purchase path it is handed on to
    // googlePlaySubscription, together with the message state.
    billingBusy.value = true
    billingMessage.value = ""
    AltaniaPlayBilling.launchSubscription(
        activity = activity,
        accountHash = AltaniaPlayBilling.accountHash(latestState.value.googleControl.accountEmail),
        onPurchase = { purchase ->
            appScope.launch {
                googlePlaySubscription(purchase, repository, appScope, linkedSelectedFamilyId, linkedBootstrap, state, context, billingMessage, billingBusy)
            }
        },
        onMessage = { message ->
            billingMessage.value = message
            billingBusy.value = false
        },
    )
}

/**
 * planKey appears only in the success text. The checkout request itself sends just the ID token.
 */
internal fun launchBillingCheckout(
    appScope: CoroutineScope,
    billingBusy: MutableState<Boolean>,
    billingMessage: MutableState<String>,
    repository: FamilyGuardRepository,
    context: Context,
    planKey: String,
) {
    openBillingPage(appScope, billingBusy, billingMessage, repository, context, "Checkout for the $planKey plan") { idToken ->
        AltaniaFamilyBootstrapClient.createBillingCheckoutSession(idToken)
    }
}

internal fun launchBillingPortal(
    appScope: CoroutineScope,
    billingBusy: MutableState<Boolean>,
    billingMessage: MutableState<String>,
    repository: FamilyGuardRepository,
    context: Context,
) {
    // This uses the same flow as checkout; only the session request and the page name differ.
    openBillingPage(appScope, billingBusy, billingMessage, repository, context, "The subscription portal") { idToken ->
        AltaniaFamilyBootstrapClient.createBillingPortalSession(idToken)
    }
}

internal fun applyBillingDiscountCode(
    appScope: CoroutineScope,
    billingBusy: MutableState<Boolean>,
    billingMessage: MutableState<String>,
    repository: FamilyGuardRepository,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    state: State<FamilyGuardState>,
    context: Context,
    rawCode: String,
) {
    // Trimming means "  SPRING " is sent as "SPRING".
    val code = rawCode.trim()
    // A blank or all-space code only shows a hint. Busy is not set and no request is made.
    if (code.isBlank()) {
        billingMessage.value = "Enter a discount code first."
        return
    }
    storeBillingStatus(
        appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context,
        "Altania could not apply that code right now.", "Discount code applied.",
    ) { idToken -> AltaniaFamilyBootstrapClient.applyBillingDiscountCode(idToken, code) }
}

internal fun refreshBillingStatus(
    appScope: CoroutineScope,
    billingBusy: MutableState<Boolean>,
    billingMessage: MutableState<String>,
    repository: FamilyGuardRepository,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    state: State<FamilyGuardState>,
    context: Context,
) {
    // This shares its flow with the discount code, so both store the returned status and reload
    // the linked family in the same way.
    storeBillingStatus(
        appScope, billingBusy, billingMessage, repository, linkedSelectedFamilyId, linkedBootstrap, state, context,
        "Altania could not refresh the subscription right now.", "Subscription status refreshed.",
    ) { idToken -> AltaniaFamilyBootstrapClient.fetchBillingStatus(idToken) }
}

/** Stores the billing status that the backend answers, then reloads the linked family. */
private fun storeBillingStatus(
    appScope: CoroutineScope,
    billingBusy: MutableState<Boolean>,
    billingMessage: MutableState<String>,
    repository: FamilyGuardRepository,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    state: State<FamilyGuardState>,
    context: Context,
    fallbackError: String,
    doneMessage: String,
    request: suspend (String) -> BillingStatus,
) {
    // Everything inside this block runs in the coroutine. Any exception, whether from the request,
    // storing the status or the family reload, becomes the message, and busy is still cleared.
    runBillingRequest(appScope, billingBusy, billingMessage, fallbackError) {
        // The ID token is force-refreshed for every billing call, so the backend always receives a
        // fresh one.
        val billing = request(AltaniaGoogleAuth.currentIdToken(forceRefresh = true))
        // The status is stored before the linked family is reloaded. If the request throws,
        // nothing is stored.
        repository.setBillingStatus(billing)
        refreshLinkedFamily(appScope, repository, linkedSelectedFamilyId, linkedBootstrap, state, context, forceRefresh = true)
        // The text shown is the backend's own message, or doneMessage when that message is blank.
        billing.message.ifBlank { doneMessage }
    }
}

/** Runs one billing request with billingBusy set, and shows its result or its error in billingMessage. */
private fun runBillingRequest(
    appScope: CoroutineScope,
    billingBusy: MutableState<Boolean>,
    billingMessage: MutableState<String>,
    fallbackError: String,
    request: suspend () -> String,
) {
    // Busy is set and the message cleared synchronously, before the coroutine starts. The buttons
    // can therefore disable on the very next recomposition.
    billingBusy.value = true
    billingMessage.value = ""
    appScope.launch {
        try {
            billingMessage.value = request()
        } catch (error: Exception) {
            // A null or blank exception message falls back to the caller's fallbackError text.
            billingMessage.value = error.message?.takeIf { it.isNotBlank() } ?: fallbackError
        } finally {
            // finally clears busy on success and on every caught failure, so the buttons come
            // back.
            billingBusy.value = false
        }
    }
}

/** Asks the backend for a billing page (checkout or portal), keeps the billing status it sends and opens the page in a browser. */
private fun openBillingPage(
    appScope: CoroutineScope,
    billingBusy: MutableState<Boolean>,
    billingMessage: MutableState<String>,
    repository: FamilyGuardRepository,
    context: Context,
    pageName: String,
    createSession: suspend (String) -> BillingUrlPayload,
) {
    runBillingRequest(appScope, billingBusy, billingMessage, "Altania could not open the billing page right now.") {
        // The returned billing status is stored before the URL is checked. A session with an empty
        // URL therefore still updates the status.
        val session = createSession(AltaniaGoogleAuth.currentIdToken(forceRefresh = true))
        repository.setBillingStatus(session.billing)
        // check throws IllegalStateException with this text. runBillingRequest catches it and
        // shows the text as the message.
        check(session.url.isNotBlank()) { "The billing server returned no page to open." }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(session.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "$pageName opened in your browser."
    }
}

/**
 * The walk unwraps ContextWrapper layers through baseContext until it reaches an Activity. It
 * returns null at the first context that is neither an Activity nor a wrapper. tailrec turns the
 * recursion into a loop.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

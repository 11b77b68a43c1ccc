/*
 * Drives the child tablet's side of setup with three possible screens. If the family was already
 * imported, a single finish screen restores the managed link and syncs. Otherwise the tablet
 * claims the parent's family code, then lists the claimed payload's children so one can be chosen.
 * The claimed payload and the step counter decide which screen shows. Both finish actions run
 * inside NonCancellable so their work completes even after this screen leaves composition.
 */
package com.lorriRix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.altania.auth.ChildLinkClaimPayload
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.PairingMode
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The setup flow's child path on a child tablet: step 1 claims the parent's 6-digit family code, step 2
 * picks the child this tablet is for and finishes setup.
 */
@Composable
internal fun SetupFlowChildPath(state: FamilyGuardState, onBack: () -> Unit) {
    val context = LocalContext.current
    // Assumes the application context is an AltaniaApplication; any other type makes this cast
    // throw.
    val repository = (context.applicationContext as AltaniaApplication).repository
    val scope = rememberCoroutineScope()
    val step = remember { mutableIntStateOf(1) }
    val childLinkCode = remember {
        // The invite code is prefilled only while pairing is in CLOUD_PENDING mode; in any other
        // mode the field starts empty.
        mutableStateOf(state.pairingState.inviteCode.takeIf { state.pairingState.mode == PairingMode.CLOUD_PENDING }.orEmpty())
    }
    // Stays null until a claim produces a payload, and the child-picker screen needs it to be
    // non-null.
    val claimedChildLink = remember { mutableStateOf<ChildLinkClaimPayload?>(null) }
    val childLinkError = remember { mutableStateOf("") }
    val childLinkBusy = remember { mutableStateOf(false) }
    // Index into the claimed payload's availableChildren list; it is reset after each claim.
    val selectedChild = remember { mutableIntStateOf(0) }
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        val claimed = claimedChildLink.value
        // A managed setup has already imported this tablet's family, children and device.
        val imported = state.childProfiles.isNotEmpty() && state.backendDeviceId.isNotBlank() && state.deviceControlToken.isNotBlank()
        // The imported branch wins over the code-entry and picker screens, but only while nothing
        // has been claimed on this screen.
        if (imported && claimed == null) {
            Text("Finish this child tablet", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Setting up for ${state.guardianSummary}: ${state.childProfiles.joinToString { it.name }} in ${state.householdName}.")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onBack) { Text("Back") }
                Button(onClick = {
                    scope.launch {
                        // This work runs in the composable's scope, which is cancelled once the
                        // screen leaves composition. NonCancellable lets the restore and the sync
                        // finish anyway.
                        withContext(NonCancellable) {
                            // The sync runs only when the restore reports true.
                            if (repository.restoreManagedChildLinkIfNeeded()) setupCompleteSync(repository, context.applicationContext)
                        }
                    }
                }) { Text("Finish setup") }
            }
        } else if (step.intValue < 2 || claimed == null) {
            Text("Link this child tablet", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Setting up for ${state.guardianSummary}. Enter the 6-digit family code from the parent phone.", style = MaterialTheme.typography.bodyLarge)
            OutlinedTextField(
                value = childLinkCode.value,
                onValueChange = { value -> childLinkCode.value = value.filter(Char::isDigit).take(6) },
                label = { Text("Family code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            if (childLinkError.value.isNotBlank()) {
                Text(childLinkError.value, color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Back is disabled while a claim is running.
                OutlinedButton(onClick = onBack, enabled = !childLinkBusy.value) { Text("Back") }
                Button(
                    onClick = {
                        childLinkBusy.value = true
                        childLinkError.value = ""
                        scope.launch {
                            // Sends the code as it stands when the button is pressed, and passes
                            // the state holders the helper receives.
                            setupFlowScreenChildLinkClaim(
                                childLinkCode.value, state, claimedChildLink, childLinkCode, step, childLinkError, childLinkBusy,
                            )
                            // Runs after the claim helper returns. It preselects the first child
                            // flagged selected; indexOfFirst gives -1 when none is flagged, which
                            // is raised to 0. For flags [false, true] the index is 1, and a null
                            // payload gives 0.
                            selectedChild.intValue = claimedChildLink.value?.availableChildren
                                ?.indexOfFirst { it.selected }?.coerceAtLeast(0) ?: 0
                        }
                    },
                    enabled = childLinkCode.value.length == 6 && !childLinkBusy.value,
                ) { Text(if (childLinkBusy.value) "Linking…" else "Link tablet") }
            }
        } else {
            Text("Who uses this tablet?", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Linked to ${claimed.householdName.ifBlank { "your family" }}.", style = MaterialTheme.typography.bodyLarge)
            claimed.availableChildren.forEachIndexed { index, child ->
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(selected = index == selectedChild.intValue, onClick = { selectedChild.intValue = index }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = index == selectedChild.intValue, onClick = null)
                    Text(child.name, style = MaterialTheme.typography.titleMedium)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Going back keeps the claimed payload; claiming again replaces it.
                OutlinedButton(onClick = { step.intValue = 1 }) { Text("Back") }
                Button(
                    onClick = {
                        // Finishing swaps this screen for the child's dashboard; the sync runs on after that.
                        scope.launch {
                            withContext(NonCancellable) {
                                // Applies the chosen child before syncing, so the sync runs
                                // against the applied link.
                                repository.applyClaimedChildLink(claimed, selectedChild.intValue)
                                setupCompleteSync(repository, context.applicationContext)
                            }
                        }
                    },
                    enabled = claimed.availableChildren.isNotEmpty(),
                ) { Text("Finish setup") }
            }
        }
    }
}

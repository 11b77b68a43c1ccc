/*
 * Builds the parent dashboard's Overview screen in Compose and routes every edit to the repository
 * or to the server-sync actions. ParentOverviewSection reads the FamilyGuardState and the linked
 * bootstrap payload, and overviewFamilyCards turns them into card models. Each card then renders
 * parent rows, the invite form, children and devices. Dialog and editor visibility lives in
 * MutableState holders that all cards share, so only one invite form and one parent editor are
 * open at a time. Several actions run on appScope rather than the composition scope, so they can
 * carry on after the screen leaves.
 */
package com.lorriRix.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altania.auth.ManagedBootstrapFamily
import com.altania.auth.ManagedBootstrapPayload
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.AppThemeMode
import com.lorriRix.model.ChildDashboardLayout
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.ThemePalettePreset
import com.lorriRix.model.resolveFamilyScopedKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The dashboard's Overview: the parent's families with their parents, pending invites, children and devices,
 * the Google account, the parent PIN, the theme and the alerts; above them, the setup guide while it is open.
 */
@Composable
internal fun ParentOverviewSection(
    application: AltaniaApplication,
    state: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    guideStep: MutableState<ParentSetupWizardStep>,
    onOpenSection: (ParentSection) -> Unit,
) {
    val repository = application.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current = state.value
    val accountEmail = current.googleControl.accountEmail.trim()
    // Keyed on the trimmed email, so the linked family is refreshed again whenever the signed-in
    // account changes. A blank email skips the refresh, and the overview then falls back to the
    // household stored on this device.
    LaunchedEffect(accountEmail) {
        if (accountEmail.isNotBlank()) {
            refreshLinkedFamily(appScope, repository, linkedSelectedFamilyId, linkedBootstrap, state, context, forceRefresh = false)
        }
    }
    // Rebuilt on every recomposition from the current state and bootstrap, so the cards follow
    // both without any caching.
    val familyCards = overviewFamilyCards(current, linkedBootstrap.value)
    // One target for all rows of all cards: opening a parent's editor replaces whichever editor
    // was open before.
    val manageParentTarget = remember { mutableStateOf<ParentAccountManagementTarget?>(null) }
    val inviteTargetFamilyId = remember { mutableStateOf("") }
    val showInviteParentDialog = remember { mutableStateOf(false) }
    val showCreateFamilyDialog = remember { mutableStateOf(false) }
    val dashboardSyncError = remember { mutableStateOf("") }
    // Builds a fresh sync action for a family id and household name each time it is called. The
    // caller then invokes the returned action to run the sync.
    val syncAction = { familyId: String, householdName: String ->
        ParentServerSyncAction(accountEmail, householdName, familyId, state, repository, context, appScope, linkedSelectedFamilyId, linkedBootstrap)
    }
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ParentSetupGuideCard(application, current, guideStep, onOpenSection)
        familyCards.forEach { family ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = family.householdLabel, style = MaterialTheme.typography.titleMedium)
                    family.parentAccounts.forEach { account ->
                        ParentAccountRow(application, state, appScope, linkedSelectedFamilyId, linkedBootstrap, family, account, manageParentTarget, familyCards)
                    }
                    if (family.canInviteAnotherParent) {
                        OutlinedButton(onClick = {
                            inviteTargetFamilyId.value = family.id
                            showInviteParentDialog.value = true
                        }) { Text(family.inviteActionLabel) }
                    }
                    // The dialog flag is shared by all cards, so the form shows only under the
                    // card whose id was stored when the invite button was tapped.
                    if (showInviteParentDialog.value && inviteTargetFamilyId.value == family.id) {
                        InviteParentForm(family, showInviteParentDialog, inviteTargetFamilyId) { name, email ->
                            inviteAnotherParent(
                                ParentInviteSubmitter(repository, state, context, appScope, linkedSelectedFamilyId, linkedBootstrap),
                                family, name, email, context, showInviteParentDialog, inviteTargetFamilyId,
                            )
                        }
                    }
                    Text(text = "Children (${family.childCount})", style = MaterialTheme.typography.labelLarge)
                    family.children.forEach { child ->
                        Card(onClick = { if (family.isCurrent) SelectChildAction(repository)(child.id) }, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(text = if (child.id == current.activeChild?.id && family.isCurrent) "${child.name} (selected)" else child.name)
                                Text(text = child.subtitle, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // The look chooser opens only under the active child, and only within the
                        // current family's card.
                        current.activeChild?.takeIf { it.id == child.id && family.isCurrent }?.let { selected ->
                            ChildDashboardLookChooser(selected, dashboardSyncError.value) { layout, palette ->
                                repository.setDashboardTheme(selected.id, layout, palette)
                                // The theme is saved first, then the settings sync runs on
                                // appScope. Any sync error lands in dashboardSyncError, which the
                                // chooser shows below its chips.
                                launchSettingsSync(appScope, repository, dashboardSyncError)
                            }
                        }
                    }
                    // Only devices that belong to this family and are not "deactivated" are
                    // counted (see overviewFamilyCards).
                    if (family.devices.isNotEmpty()) Text(text = "${family.devices.size} linked devices")
                    if (!family.isCurrent) {
                        // The selected id is set before the refresh, which is handed the same
                        // state holder. forceRefresh is true here, unlike the effect on first
                        // display.
                        OutlinedButton(onClick = {
                            linkedSelectedFamilyId.value = family.id
                            refreshLinkedFamily(appScope, repository, linkedSelectedFamilyId, linkedBootstrap, state, context, forceRefresh = true)
                        }) { Text("Switch to this family") }
                    }
                }
            }
        }
        if (accountEmail.isNotBlank()) {
            OutlinedButton(onClick = { showCreateFamilyDialog.value = true }) { Text("Create another family") }
        }
        if (showCreateFamilyDialog.value) {
            CreateFamilyForm(showCreateFamilyDialog) { household, parent, parentTwo, pin ->
                createAnotherParentFamily(repository, linkedSelectedFamilyId, linkedBootstrap, state, household, parent, parentTwo, pin)
            }
        }
        GoogleAccountCard(application, state)
        // Gets the sync action for the current family's card, or null when no card is current; the
        // PIN card then saves without syncing.
        ParentPinCard(application, familyCards.firstOrNull { it.isCurrent }?.let { syncAction(it.id, it.householdName) })
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Collected here so a change of theme mode recomposes the chips, which compare
                // each mode with it.
                val themeMode by repository.themeMode.collectAsState()
                Text(text = "Theme", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppThemeMode.entries.forEach { mode ->
                        FilterChip(selected = mode == themeMode, onClick = { SetThemeModeRef(repository)(mode) }, label = { Text(mode.title) })
                    }
                }
                Text(text = "${current.alerts.size} alerts", style = MaterialTheme.typography.titleMedium)
                // The heading counts every alert, but only the first five are listed.
                current.alerts.take(5).forEach { alert -> Text(text = "${alert.title}: ${alert.body}", style = MaterialTheme.typography.bodySmall) }
                if (current.alerts.isNotEmpty()) OutlinedButton(onClick = { ClearAlertsRef(repository)() }) { Text("Clear alerts") }
                if (accountEmail.isNotBlank()) {
                    // Does nothing when no card is current. The sync runs in the composition
                    // scope, and its failure is caught without any message.
                    OutlinedButton(onClick = {
                        val family = familyCards.firstOrNull { it.isCurrent } ?: return@OutlinedButton
                        scope.launch { runCatching { syncAction(family.id, family.householdName)() } }
                    }) { Text("Sync with the server") }
                }
            }
        }
    }
}

/**
 * The selected child's dashboard look: one of its layouts (a layout starts with its own palette), then one of
 * the layout's palettes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChildDashboardLookChooser(child: ChildProfile, syncError: String, onChoose: (ChildDashboardLayout, ThemePalettePreset) -> Unit) {
    Text(text = "Dashboard: ${child.dashboardThemeLabel}", style = MaterialTheme.typography.labelLarge)
    // A layout chip passes the layout's own default palette, so picking a layout also resets the
    // palette. Palette chips keep the current layout and change only the palette.
    child.availableDashboardLayouts.forEach { layout ->
        FilterChip(
            selected = layout == child.dashboardLayout,
            onClick = { onChoose(layout, layout.defaultPalette) },
            label = {
                Column {
                    Text(text = layout.title)
                    Text(text = layout.supportingLabel, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        child.availableDashboardPalettes.forEach { palette ->
            FilterChip(selected = palette == child.dashboardPalette, onClick = { onChoose(child.dashboardLayout, palette) }, label = { Text(palette.title) })
        }
    }
    SettingsSyncNote(syncError)
}

/**
 * The family cards: the backend's families when they are loaded, else the household on this device.
 */
private fun overviewFamilyCards(state: FamilyGuardState, bootstrap: ManagedBootstrapPayload?): List<ParentOverviewFamilyCardModel> {
    // When the bootstrap is null or has no families, one family is built from the state under
    // activeFamilyId. That lone card is therefore always current.
    val families = bootstrap?.families.orEmpty().ifEmpty {
        listOf(ManagedBootstrapFamily(id = state.activeFamilyId, householdName = state.householdName, parentName = state.parentName, parentGuardianTwoName = state.parentGuardianTwoName))
    }
    // Example with bootstrap families A (active) and B: A takes its parent names and children from
    // the state, while B takes names from its bootstrap entry and children from
    // storedChildProfilesByFamilyId under B's scoped key.
    return families.map { family ->
        val isCurrent = family.id == state.activeFamilyId
        // Pending invites and stored children are looked up under this scoped key, never under the
        // raw id.
        val key = resolveFamilyScopedKey(family.id, family.householdName)
        val invite = state.pendingParentInvitesByFamilyId[key]?.takeIf { it.isActive }
        val primaryName = if (isCurrent) state.parentName else family.parentName
        val secondaryName = if (isCurrent) state.parentGuardianTwoName else family.parentGuardianTwoName
        // The primary account is always listed, carries the signed-in Google email in every
        // family, and can't be removed. A second row appears only for a named second guardian or
        // an active invite.
        val accounts = listOfNotNull(
            ParentOverviewParentAccount(ParentAccountSlot.PRIMARY, primaryName, state.googleControl.accountEmail, editable = true, removable = false),
            when {
                // A named second guardian takes precedence, so an active invite is hidden once a
                // second name is set.
                secondaryName.isNotBlank() -> ParentOverviewParentAccount(ParentAccountSlot.SECONDARY, secondaryName, editable = true, removable = true)
                invite != null -> ParentOverviewParentAccount(ParentAccountSlot.SECONDARY, invite.parentName, invite.email, ParentAccountStatus.INVITED, editable = false, removable = true)
                else -> null
            },
        )
        val children = (if (isCurrent) state.childProfiles else state.storedChildProfilesByFamilyId[key].orEmpty())
        val devices = state.savedDevices.filter { it.familyId == family.id && it.status != "deactivated" }
        // A blank household name becomes "Your family", and the current one gets " (this
        // dashboard)" added. A child's subtitle joins its age-band label and birth date with " · "
        // and drops a blank part. A child's device count matches either by child name or by an
        // assigned child id.
        ParentOverviewFamilyCardModel(
            id = family.id,
            householdName = family.householdName,
            householdLabel = family.householdName.ifBlank { "Your family" } + if (isCurrent) " (this dashboard)" else "",
            primaryParentName = primaryName,
            secondaryParentName = secondaryName,
            pendingSecondaryInvite = invite,
            parentAccounts = accounts,
            childCount = children.size,
            children = children.map { child ->
                ParentOverviewChildSummary(
                    id = child.id,
                    name = child.name,
                    subtitle = listOf(child.ageBand.label, child.dateOfBirthIso).filter { it.isNotBlank() }.joinToString(" · "),
                    ageBand = child.ageBand,
                    dateOfBirthIso = child.dateOfBirthIso,
                    linkedDeviceCount = devices.count { device -> device.childName == child.name || device.assignedChildren.any { it.id == child.id } },
                )
            },
            devices = devices,
            isCurrent = isCurrent,
        )
    }
}

/**
 * One parent line in a family card. It shows a Rename or Manage-invite button until this row
 * becomes manageParentTarget. Then it shows resend and cancel for an invite, or a name editor for
 * a connected parent.
 */
@Composable
private fun ParentAccountRow(
    application: AltaniaApplication,
    state: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    family: ParentOverviewFamilyCardModel,
    account: ParentOverviewParentAccount,
    manageParentTarget: MutableState<ParentAccountManagementTarget?>,
    familyCards: List<ParentOverviewFamilyCardModel>,
) {
    val repository = application.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = if (account.status == ParentAccountStatus.INVITED) "Invited" else "Connected"
    // Falls back to the email when the name is blank, and appends the email whenever there is one.
    Text(text = "${account.name.ifBlank { account.email }} · $status" + if (account.email.isNotBlank()) " · ${account.email}" else "")
    val target = ParentAccountManagementTarget(family.id, family.householdName, account)
    // The comparison uses equals on the target built from family id, household name and account.
    if (manageParentTarget.value != target) {
        OutlinedButton(onClick = { manageParentTarget.value = target }) {
            Text(if (account.status == ParentAccountStatus.INVITED) "Manage invite" else "Rename")
        }
        return
    }
    if (account.status == ParentAccountStatus.INVITED) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Runs on the main dispatcher, and any failure of the resend is caught by runCatching.
            OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { runCatching { sendManagedParentInvite(familyCards, target, context, manageParentTarget) } } }) { Text("Resend invite") }
            Button(onClick = {
                scope.launch {
                    // The action object's invoke is passed as a function reference, together with
                    // the target and the editor state.
                    clearPendingParentInvite(
                        ClearPendingInviteAction(repository, appScope, state, context, linkedSelectedFamilyId, linkedBootstrap)::invoke,
                        target,
                        manageParentTarget,
                    )
                }
            }) { Text("Cancel invite") }
        }
        return
    }
    // These are remembered only while the editor branch is composed, so each opening starts again
    // from account.name with no error.
    val working = remember { mutableStateOf(false) }
    val parentName = remember { mutableStateOf(account.name) }
    val errorMessage = remember { mutableStateOf("") }
    OutlinedTextField(value = parentName.value, onValueChange = { parentName.value = it }, label = { Text("Guardian name") }, modifier = Modifier.fillMaxWidth())
    if (errorMessage.value.isNotBlank()) Text(text = errorMessage.value, color = MaterialTheme.colorScheme.error)
    Button(enabled = !working.value, onClick = {
        scope.launch {
            // onSave returns null on success, or an error text: the exception's message, or a
            // fallback when that message is null.
            saveParentAccount(
                onSave = { name ->
                    val primary = if (account.slot == ParentAccountSlot.PRIMARY) name else family.primaryParentName
                    val secondary = if (account.slot == ParentAccountSlot.SECONDARY) name else family.secondaryParentName
                    runCatching {
                        // Only the edited slot takes the new name; the other keeps the card's
                        // value. Example: renaming SECONDARY to "Sam" where the primary is "Alex"
                        // sends ("Alex", "Sam").
                        FamilyNamesUpdateAction(repository, linkedSelectedFamilyId, linkedBootstrap, state, context, appScope)(family.id, primary, secondary)
                    }.exceptionOrNull()?.let { it.message ?: "Altania could not rename this parent yet." }
                },
                onDismiss = { manageParentTarget.value = null },
                working = working,
                parentName = parentName,
                errorMessage = errorMessage,
            )
        }
    }) { Text("Save name") }
}

/**
 * Invite form for one family card. It calls onInvite with the trimmed name and email, and Cancel
 * clears both the flag and the target family id.
 */
@Composable
private fun InviteParentForm(
    family: ParentOverviewFamilyCardModel,
    showInviteParentDialog: MutableState<Boolean>,
    inviteTargetFamilyId: MutableState<String>,
    onInvite: suspend (String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    Text(text = "Invite another parent to ${family.householdName.ifBlank { "your family" }}")
    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Other parent's name") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = email.value, onValueChange = { email.value = it }, label = { Text("Other parent's email") }, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Inviting ends in a Toast, which needs the main thread.
        Button(onClick = { scope.launch(Dispatchers.Main) { onInvite(name.value.trim(), email.value.trim()) } }, enabled = '@' in email.value) { Text("Send invite") }
        OutlinedButton(onClick = {
            showInviteParentDialog.value = false
            inviteTargetFamilyId.value = ""
        }) { Text("Cancel") }
    }
}

/**
 * Form for a new household. The four fields are passed in order as household, parent, second
 * guardian and PIN.
 */
@Composable
private fun CreateFamilyForm(
    showCreateFamilyDialog: MutableState<Boolean>,
    onCreateNewFamily: suspend (String, String, String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // remember is called in the same fixed order on every composition, so each label keeps its own
    // state. Indexes 0 to 3 follow the list order.
    val fields = listOf("Household name", "Your name", "Second guardian (optional)", "Parent PIN").map { it to remember { mutableStateOf("") } }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Create another family", style = MaterialTheme.typography.titleMedium)
            fields.forEach { (label, value) ->
                OutlinedTextField(value = value.value, onValueChange = { value.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
            }
            if (errorMessage.value.isNotBlank()) Text(text = errorMessage.value, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while saving and while the household name is blank. The other three
                // fields may stay empty here.
                Button(enabled = !saving.value && fields[0].second.value.isNotBlank(), onClick = {
                    scope.launch {
                        createFamilyDialogSave(
                            saving, errorMessage, CreateNewFamilyAction(onCreateNewFamily, showCreateFamilyDialog),
                            fields[0].second, fields[1].second, fields[2].second, fields[3].second,
                        )
                    }
                }) { Text("Create family") }
                // Only hides the form; its remembered fields leave the composition with it, so
                // reopening starts empty.
                OutlinedButton(onClick = { showCreateFamilyDialog.value = false }) { Text("Cancel") }
            }
        }
    }
}

/**
 * The Google account that controls the family: switching signs out, opens the sign-in and syncs the family
 * under the new account.
 */
@Composable
private fun GoogleAccountCard(application: AltaniaApplication, state: State<FamilyGuardState>) {
    val repository = application.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from the state and not keyed. Afterwards only the sign-in helpers, which receive
    // this holder, change the shown email.
    val connectedEmail = remember { mutableStateOf(state.value.googleControl.accountEmail) }
    val feedback = remember { mutableStateOf("") }
    val feedbackIsError = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The sign-in activity's result is handled in the composition scope. It is given a server-sync
    // reference along with the feedback and busy holders.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch {
            completeGoogleSignIn(context, result, SyncParentServerStateRef(repository, state, context), connectedEmail, feedback, feedbackIsError, busy)
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Google account", style = MaterialTheme.typography.titleMedium)
            Text(text = connectedEmail.value.ifBlank { "Not signed in" })
            OutlinedButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { switchGoogleAccount(SetGoogleControlPendingRef(repository), launcher, context, busy, feedback, feedbackIsError, connectedEmail) }
            }) { Text("Switch Google account") }
            if (feedback.value.isNotBlank()) {
                Text(text = feedback.value, color = if (feedbackIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/**
 * The parent PIN: the current PIN is confirmed first, then a new one is saved here and synced.
 */
@Composable
private fun ParentPinCard(application: AltaniaApplication, syncAction: ParentServerSyncAction?) {
    val repository = application.repository
    val scope = rememberCoroutineScope()
    // Stage 0 shows only the button, stage 1 asks for the current PIN and stage 2 for the new one.
    // The lambdas below move from 1 to 2 and from 2 back to 0.
    val stage = remember { mutableStateOf(0) }
    val working = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Parent PIN", style = MaterialTheme.typography.titleMedium)
            if (stage.value == 0) {
                OutlinedButton(onClick = { stage.value = 1 }) { Text("Change parent PIN") }
                return@Column
            }
            OutlinedTextField(
                value = pin.value,
                onValueChange = { pin.value = it.filter(Char::isDigit).take(6) },
                label = { Text(if (stage.value == 1) "Current parent PIN" else "New parent PIN") },
                modifier = Modifier.fillMaxWidth(),
            )
            errorMessage.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            Button(enabled = !working.value, onClick = {
                scope.launch {
                    errorMessage.value = null
                    if (stage.value == 1) {
                        confirmParentPin(
                            onConfirm = { entered -> if (repository.validateParentPin(entered)) null else "That is not the parent PIN." },
                            onDismiss = { stage.value = 2 },
                            working = working,
                            pin = pin,
                            errorMessage = errorMessage,
                        )
                    } else {
                        confirmParentPin(
                            onConfirm = { entered ->
                                if (entered.length < 4) {
                                    "The parent PIN needs at least 4 digits."
                                } else {
                                    repository.updateParentPin(entered)
                                    // Runs only when a current family exists. A failed sync is
                                    // caught, so the result is still null and no error shows.
                                    runCatching { syncAction?.invoke() }
                                    null
                                }
                            },
                            onDismiss = { stage.value = 0 },
                            working = working,
                            pin = pin,
                            errorMessage = errorMessage,
                        )
                    }
                    // The field is cleared after a step without error, so the new-PIN entry starts
                    // empty, while a failed entry stays for correction.
                    if (errorMessage.value == null) pin.value = ""
                }
            }) { Text(if (stage.value == 1) "Confirm PIN" else "Save new PIN") }
        }
    }
}

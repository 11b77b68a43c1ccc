/*
 * Runs the parent-device setup in two steps chosen by a saveable step counter. Step 1 signs in
 * with Google or switches accounts, then the Continue button moves to step 2. Step 2 loads the
 * account's managed bootstrap, keyed on the signed-in email, and shows a gallery of existing
 * families. Choosing a family or creating one opens an editable form, and finishing validates that
 * form into a SetupDraft. The draft completes setup on the repository right away and is synced on
 * the caller's appScope.
 */
package com.lorriRix.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altania.auth.AltaniaGoogleAuth
import com.altania.auth.ManagedBootstrapFamily
import com.altania.auth.ManagedBootstrapPayload
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.AgeBand
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.ProvisioningMethod
import com.lorriRix.model.SetupChildDraft
import com.lorriRix.model.SetupDraft
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The setup flow's parent path: Google sign-in (step 1), then the family of this parent device (step 2).
 */
@Composable
internal fun ParentSetupPath(
    application: AltaniaApplication,
    latestState: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    onBack: () -> Unit,
) {
    val repository = application.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable, so the current step and the signed-in email survive configuration changes. The
    // busy and error flags below use plain remember and reset instead.
    val step = rememberSaveable { mutableIntStateOf(1) }
    val introSignedInEmail = rememberSaveable { mutableStateOf(AltaniaGoogleAuth.currentUser()?.email.orEmpty()) }
    val introSignInError = remember { mutableStateOf("") }
    val introSignInBusy = remember { mutableStateOf(false) }
    // The sign-in result is handled in a coroutine. The helper is built with the state holders and
    // then invoked with the coroutine's own scope.
    val introLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch {
            IntroGoogleSignInLauncher(
                context, result, SetGoogleControlPendingRef(repository), introSignedInEmail, step, introSignInError, introSignInBusy,
            )(this)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // From step 2 onward the family step takes over the column, and return@Column skips the
        // sign-in UI.
        if (step.intValue >= 2) {
            ParentFamilySetupStep(application, latestState, appScope, linkedSelectedFamilyId, linkedBootstrap, introSignedInEmail)
            return@Column
        }
        Text(text = "Your Google account", style = MaterialTheme.typography.headlineSmall)
        Text(text = "Your family is kept with your Google account, so every parent and child device can find it.")
        if (introSignedInEmail.value.isNotBlank()) {
            Text(text = "Signed in as ${introSignedInEmail.value}")
            Button(onClick = { step.intValue = 2 }) { Text("Continue") }
            OutlinedButton(
                onClick = {
                    introSignInBusy.value = true
                    scope.launch {
                        setupFlowScreenIntroSignOut(
                            SetGoogleControlPendingRef(repository), introLauncher, context, introSignInBusy, introSignInError, introSignedInEmail,
                        )
                    }
                },
                enabled = !introSignInBusy.value,
            ) { Text("Switch account") }
        } else {
            Button(
                onClick = {
                    introSignInBusy.value = true
                    introSignInError.value = ""
                    introLauncher.launch(AltaniaGoogleAuth.buildSignInIntent(context))
                },
                enabled = !introSignInBusy.value,
            ) { Text("Sign in with Google") }
        }
        // Shown under both branches, so a sign-in or sign-out error stays visible after the
        // account state changes.
        if (introSignInError.value.isNotBlank()) Text(text = introSignInError.value, color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onBack) { Text("Back") }
    }
}

/**
 * Step 2: pick one of the account's families from the bootstrap, or enter a new one, then finish setup.
 */
@Composable
private fun ParentFamilySetupStep(
    application: AltaniaApplication,
    latestState: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
    introSignedInEmail: MutableState<String>,
) {
    val repository = application.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept at PARENT_DASHBOARD here and passed to the bootstrap fetch and the sign-in helper.
    val deviceRole = remember { mutableStateOf(DeviceRole.PARENT_DASHBOARD) }
    // Plain remember, so the bootstrap and the form fields below are lost when this step leaves
    // composition.
    val managedBootstrap = remember { mutableStateOf<ManagedBootstrapPayload?>(null) }
    val managedBootstrapLoading = remember { mutableStateOf(false) }
    val managedBootstrapError = remember { mutableStateOf("") }
    // selectedManagedFamilyId follows the bootstrap's active family or the last picked card.
    // appliedManagedFamilyId names the family whose details fill the form, and a blank value makes
    // the draft create a new family.
    val selectedManagedFamilyId = remember { mutableStateOf("") }
    val appliedManagedFamilyId = remember { mutableStateOf("") }
    val creatingNewAccount = remember { mutableStateOf(false) }
    // The stage is stored as an enum name string and compared by name throughout.
    val stageName = remember { mutableStateOf(ParentDashboardSelectionStage.GALLERY.name) }
    val termsAccepted = remember { mutableStateOf(false) }
    val householdName = remember { mutableStateOf("") }
    val parentName = remember { mutableStateOf("") }
    val parentGuardianTwoName = remember { mutableStateOf("") }
    val parentPin = remember { mutableStateOf("") }
    // The form starts with one empty child draft that has a random id.
    val managedChildren = remember { mutableStateOf(listOf(SetupChildDraft(id = UUID.randomUUID().toString()))) }
    val formError = remember { mutableStateOf("") }
    val accountName = AltaniaGoogleAuth.currentUser()?.displayName.orEmpty()
    // A function value, used both as the create button's onClick and by the effect that runs when
    // there are no families.
    val createNewFamily = parentDashboardAccountAction(
        true, accountName, introSignedInEmail.value, creatingNewAccount, stageName, termsAccepted,
        appliedManagedFamilyId, householdName, parentName, parentGuardianTwoName, parentPin,
    )
    // After the helper handles the result, the email is refreshed from the current Google user. A
    // changed email re-keys the bootstrap effect below.
    val managedLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch {
            SetupFlowGoogleSignInLauncher(
                context, result, repository, true, deviceRole, managedBootstrap, selectedManagedFamilyId,
                creatingNewAccount, appliedManagedFamilyId, managedBootstrapError, managedBootstrapLoading,
            )(this)
            introSignedInEmail.value = AltaniaGoogleAuth.currentUser()?.email.orEmpty()
        }
    }
    // Runs when this step first composes and again whenever the email changes. It returns early if
    // a bootstrap is already loaded or no one is signed in.
    LaunchedEffect(introSignedInEmail.value) {
        if (managedBootstrap.value != null || introSignedInEmail.value.isBlank()) return@LaunchedEffect
        managedBootstrapLoading.value = true
        runCatching {
            // The bootstrap fetch runs inside withPendingGoogleControl for this email, with
            // parentManaged set to true.
            repository.withPendingGoogleControl(introSignedInEmail.value, parentManaged = true) {
                fetchManagedBootstrapPayload(deviceRole, context)
            }
        }.onSuccess { payload ->
            managedBootstrap.value = payload
            // Preselects the family the bootstrap reports as active.
            selectedManagedFamilyId.value = payload.activeFamilyId
        }.onFailure { error ->
            managedBootstrapError.value = error.message?.takeIf { it.isNotBlank() } ?: "Altania could not load your families."
        }
        // Loading is cleared on both success and failure.
        managedBootstrapLoading.value = false
    }
    LaunchedEffect(managedBootstrap.value) {
        // A loaded bootstrap with zero families goes straight to creating one. A null bootstrap
        // does nothing, because null == true is false.
        if (managedBootstrap.value?.families?.isEmpty() == true) createNewFamily()
    }
    // Copies the family's names and PIN into the form and marks it as both selected and applied.
    // It takes the children from the bootstrap, or one blank draft if there are none, then opens
    // the review stage.
    val pickFamily = { family: ManagedBootstrapFamily ->
        selectedManagedFamilyId.value = family.id
        appliedManagedFamilyId.value = family.id
        creatingNewAccount.value = false
        householdName.value = family.householdName
        parentName.value = family.parentName
        parentGuardianTwoName.value = family.parentGuardianTwoName
        parentPin.value = family.parentPin
        managedChildren.value = managedBootstrap.value?.childChoicesForFamily(family.id).orEmpty()
            .ifEmpty { listOf(SetupChildDraft(id = UUID.randomUUID().toString())) }
        stageName.value = ParentDashboardSelectionStage.EXISTING_FAMILY_REVIEW.name
    }
    // Signs out and clears the loaded data through the helper, then returns to the gallery.
    // Loading is set before relaunching sign-in, which keeps the Switch button disabled while
    // sign-in is pending.
    val switchAccount = {
        scope.launch {
            setupFlowScreenManagedSignOut(
                SetGoogleControlPendingRef(repository), managedBootstrapLoading, managedBootstrapError, context, managedBootstrap,
                selectedManagedFamilyId, appliedManagedFamilyId, householdName, parentName, parentGuardianTwoName, parentPin,
                managedChildren, introSignedInEmail,
            )
            stageName.value = ParentDashboardSelectionStage.GALLERY.name
            managedBootstrapLoading.value = true
            managedLauncher.launch(AltaniaGoogleAuth.buildSignInIntent(context))
        }
    }
    Text(text = "Signed in as ${introSignedInEmail.value}")
    OutlinedButton(onClick = { switchAccount() }, enabled = !managedBootstrapLoading.value) { Text("Switch account") }
    if (managedBootstrapLoading.value) Text(text = "Loading your families…")
    if (managedBootstrapError.value.isNotBlank()) Text(text = managedBootstrapError.value, color = MaterialTheme.colorScheme.error)
    // Empty both before the bootstrap loads and when the account has no families.
    val families = managedBootstrap.value?.families.orEmpty()
    if (stageName.value == ParentDashboardSelectionStage.GALLERY.name) {
        // The gallery waits for the bootstrap, so until it loads only the header, loading and
        // error lines show.
        if (managedBootstrap.value == null) return
        Text(text = "Choose your family", style = MaterialTheme.typography.headlineSmall)
        families.forEach { family ->
            Card(onClick = { pickFamily(family) }, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = family.householdName.ifBlank { "Unnamed family" }, style = MaterialTheme.typography.titleMedium)
                    // Blank names are dropped before joining, so a family with only a first parent
                    // shows just that name.
                    Text(text = listOf(family.parentName, family.parentGuardianTwoName).filter { it.isNotBlank() }.joinToString(" and "))
                    Text(text = "${family.children.size} children")
                }
            }
        }
        Button(onClick = createNewFamily) { Text("Create a new family") }
        // Returns so the form below never renders in the gallery stage.
        return
    }
    // Only the heading depends on this; any stage other than the gallery shows the same form.
    val creating = stageName.value == ParentDashboardSelectionStage.CREATE_FAMILY.name
    Text(text = if (creating) "Create your family" else "Review your family", style = MaterialTheme.typography.headlineSmall)
    OutlinedTextField(value = householdName.value, onValueChange = { householdName.value = it }, label = { Text("Household name") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = parentName.value, onValueChange = { parentName.value = it }, label = { Text("Your name") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = parentGuardianTwoName.value, onValueChange = { parentGuardianTwoName.value = it }, label = { Text("Second guardian (optional)") }, modifier = Modifier.fillMaxWidth())
    // The PIN field keeps digits only and at most six. The 4-digit minimum is checked only on
    // finish.
    OutlinedTextField(value = parentPin.value, onValueChange = { parentPin.value = it.filter(Char::isDigit).take(6) }, label = { Text("Parent PIN (4 to 6 digits)") }, modifier = Modifier.fillMaxWidth())
    SetupChildrenEditor(managedChildren)
    Row(
        modifier = Modifier.clickable { termsAccepted.value = !termsAccepted.value },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = termsAccepted.value, onCheckedChange = { termsAccepted.value = it })
        Text(text = "I agree to Altania's terms")
    }
    if (formError.value.isNotBlank()) Text(text = formError.value, color = MaterialTheme.colorScheme.error)
    // Children with blank names are dropped and the rest are trimmed. The checks run in order and
    // only the first failure is shown, so a 3-digit PIN reports the PIN error even if the terms
    // are also unchecked.
    Button(onClick = {
        val children = managedChildren.value.filter { it.name.isNotBlank() }.map { it.copy(name = it.name.trim()) }
        formError.value = when {
            householdName.value.isBlank() -> "Enter the household name."
            parentName.value.isBlank() -> "Enter your name."
            parentPin.value.length < 4 -> "The parent PIN needs at least 4 digits."
            children.isEmpty() -> "Add at least one child."
            !termsAccepted.value -> "Accept the terms to finish."
            else -> ""
        }
        if (formError.value.isNotBlank()) return@Button
        val draft = SetupDraft(
            householdName = householdName.value.trim(),
            parentName = parentName.value.trim(),
            parentGuardianTwoName = parentGuardianTwoName.value.trim(),
            parentPin = parentPin.value,
            selectedFamilyId = appliedManagedFamilyId.value,
            createNewFamily = creatingNewAccount.value || appliedManagedFamilyId.value.isBlank(),
            deviceRole = DeviceRole.PARENT_DASHBOARD,
            provisioningMethod = ProvisioningMethod.ON_DEVICE,
            childDrafts = children,
        )
        repository.completeSetup(draft)
        appScope.launch { syncSetupDraft(draft, repository, latestState, context, linkedSelectedFamilyId, appScope, linkedBootstrap) }
    }) { Text("Finish setup") }
    // Back to families is offered only when the bootstrap has families to return to.
    if (families.isNotEmpty()) {
        OutlinedButton(onClick = { stageName.value = ParentDashboardSelectionStage.GALLERY.name }) { Text("Back to families") }
    }
}

/**
 * The children of the family being set up: name, date of birth and age band each.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SetupChildrenEditor(children: MutableState<List<SetupChildDraft>>) {
    // Builds a new list that changes only the entry at index. Assigning that new list instance is
    // what updates the state.
    fun edit(index: Int, change: (SetupChildDraft) -> SetupChildDraft) {
        children.value = children.value.mapIndexed { i, child -> if (i == index) change(child) else child }
    }
    Text(text = "Children", style = MaterialTheme.typography.titleMedium)
    children.value.forEachIndexed { index, child ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = child.name, onValueChange = { value -> edit(index) { it.copy(name = value) } }, label = { Text("Child ${index + 1} name") }, modifier = Modifier.fillMaxWidth())
                // The date of birth is only trimmed here; nothing in this editor checks its
                // format.
                OutlinedTextField(value = child.dateOfBirthIso, onValueChange = { value -> edit(index) { it.copy(dateOfBirthIso = value.trim()) } }, label = { Text("Child ${index + 1} date of birth (YYYY-MM-DD)") }, modifier = Modifier.fillMaxWidth())
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AgeBand.entries.forEach { band ->
                        FilterChip(selected = child.ageBand == band, onClick = { edit(index) { it.copy(ageBand = band) } }, label = { Text(band.label) })
                    }
                }
                // Remove appears only when there is more than one child, so at least one draft
                // always remains.
                if (children.value.size > 1) {
                    OutlinedButton(onClick = { children.value = children.value.filterIndexed { i, _ -> i != index } }) { Text("Remove child ${index + 1}") }
                }
            }
        }
    }
    // Each added child gets a fresh random id, so drafts stay distinct even with equal names.
    OutlinedButton(onClick = { children.value = children.value + SetupChildDraft(id = UUID.randomUUID().toString()) }) { Text("Add a child") }
}

/**
 * Lowercases the enum name, turns underscores into spaces and capitalizes the first letter, so
 * AB_CD reads "Ab cd".
 */
internal val AgeBand.label: String
    get() = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

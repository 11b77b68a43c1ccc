/*
 * Composes the app's top-level screens from the repository's state flow. AltaniaApp collects that
 * flow and the parent-tools unlock flag, and routes to setup, the child's screen or the parent
 * dashboard. The child's screen polls device control every second and swaps between KidTube,
 * normal mode and its dashboard list; the parent dashboard switches among sections. AltaniaApp
 * creates the State holder, the coroutine scope, the linked family id and the bootstrap payload
 * once and passes them down, so setup and the dashboard share them. ChoreCard draws one chore for
 * both parents and children.
 */
package com.lorriRix.ui

import com.lorriRix.model.InstallMode
import com.altania.security.ProtectionRecoveryActivity
import android.content.Intent
import kotlinx.coroutines.launch
import com.altania.auth.AltaniaGoogleAuth
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.altania.normalmode.ChildTabletMode
import com.altania.normalmode.NormalModeCoordinator
import com.lorriRix.data.FamilyGuardRepository
import com.lorriRix.devicecontrol.ChildDeviceControlRuntime
import com.lorriRix.model.ChildDashboardLayout
import com.lorriRix.model.ChildProfile
import com.lorriRix.model.toFriendlyDuration
import com.lorriRix.model.toLiveTimerLabel
import com.lorriRix.ui.theme.Cloud
import com.lorriRix.ui.theme.Ink
import com.lorriRix.ui.theme.LocalFamilyGuardPalette
import com.lorriRix.ui.theme.Mist
import com.lorriRix.ui.theme.Slate
import com.lorriRix.ui.theme.Snow
import com.lorriRix.ui.theme.paletteForPreset
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.altania.auth.ManagedBootstrapPayload
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.ChoreStatus
import com.lorriRix.model.DeviceRole
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.PhysicalChore
import com.lorriRix.model.ProvisioningMethod
import kotlinx.coroutines.CoroutineScope

/**
 * The root screen. It routes on the state: the setup flow while onboarding is not complete, then the
 * child's screen on a child tablet and the parent dashboard elsewhere.
 */
@Composable
fun AltaniaApp(
    application: AltaniaApplication,
    onParentPinVerified: (Boolean) -> Unit,
) {
    // Kept as a State as well as read through delegation. The children that take latestState read
    // .value when they run, so a callback sees the newest state rather than the one from this
    // composition.
    val latestState = application.repository.state.collectAsStateWithLifecycle()
    val state by latestState
    val parentToolsUnlocked by application.repository.parentToolsUnlocked.collectAsStateWithLifecycle()
    val appScope = rememberCoroutineScope()
    // Seeded once from activeFamilyId and then owned here. rememberSaveable keeps it across
    // rotation and process recreation, and later changes to activeFamilyId do not reset it.
    val linkedSelectedFamilyId = rememberSaveable { mutableStateOf(state.activeFamilyId) }
    // Plain remember, so the bootstrap payload is dropped whenever the activity is recreated.
    val linkedBootstrap = remember { mutableStateOf<ManagedBootstrapPayload?>(null) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Branch order matters: setup wins until onboarding completes, and the locked child tablet
        // is tested before the unlocked one. A finished child-tablet install with parent tools
        // locked gets ChildDeviceScreen. Once the PIN unlocks them, it gets the lock button over
        // the dashboard. Any other finished install goes straight to the dashboard.
        when {
            !state.onboardingComplete -> SetupFlowScreen(
                application = application,
                state = state,
                latestState = latestState,
                appScope = appScope,
                linkedSelectedFamilyId = linkedSelectedFamilyId,
                linkedBootstrap = linkedBootstrap,
            )
            state.isChildTabletInstall && !parentToolsUnlocked -> ChildDeviceScreen(
                application = application,
                state = state,
                onParentPinVerified = onParentPinVerified,
            )
            state.isChildTabletInstall -> Column {
                // Sets the unlock flag false; with it false, AltaniaApp's locked branch shows the
                // child's screen again.
                TextButton(onClick = { application.repository.setParentToolsUnlocked(false) }) { Text("Lock parent tools") }
                ParentDashboard(
                    application = application,
                    state = latestState,
                    appScope = appScope,
                    linkedSelectedFamilyId = linkedSelectedFamilyId,
                    linkedBootstrap = linkedBootstrap,
                )
            }
            else -> ParentDashboard(
                application = application,
                state = latestState,
                appScope = appScope,
                linkedSelectedFamilyId = linkedSelectedFamilyId,
                linkedBootstrap = linkedBootstrap,
            )
        }
    }
}

/**
 * The child's dashboard on a child tablet, in landscape and in the child's own layout and palette: the
 * reward time and today's timer, the chores to ask approval for, the battery, and the way into the
 * parent's tools behind the parent PIN. A tablet in normal mode shows the normal-mode screen instead.
 * While it shows, it runs the tablet's side of the parent's device actions.
 */
@Composable
internal fun ChildDeviceScreen(
    application: AltaniaApplication,
    state: FamilyGuardState,
    onParentPinVerified: (Boolean) -> Unit,
) {
    val repository = application.repository
    val context = LocalContext.current
    // Null when the context is not itself an Activity. The orientation lines then change nothing,
    // and the saved value is SCREEN_ORIENTATION_UNSPECIFIED.
    val activity = context as? Activity
    // Forces sensor landscape while this screen is composed. The orientation in force before is
    // read first and handed to the disposable returned for onDispose. Keyed on activity, so a new
    // activity repeats the capture.
    DisposableEffect(activity) {
        val previousOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ChildDeviceScreenOrientationDisposable(activity, previousOrientation)
    }
    // Keyed on application, so it is created once per stay of this screen in composition and
    // disposed when the screen leaves.
    DisposableEffect(application) { LiveTimerOverlayDisposable(application) }
    // Restarts whenever deviceControlToken changes: the running loop is cancelled and a fresh one
    // begins. It stops for good when the screen leaves composition. Each tick publishes the policy
    // manager's timer snapshot, polls device control, then waits one second, so ticks are at least
    // a second apart.
    LaunchedEffect(state.deviceControlToken) {
        while (true) {
            repository.setLiveTimerOverlaySnapshot(application.policyManager.activeTimerSnapshot())
            // runCatching drops any exception from the poll, so one failing tick does not end the
            // loop.
            runCatching {
                // MainActivity keeps protectionState in step with HardeningInspector, so the tablet is not
                // inspected again on every tick.
                val current = repository.state.value
                // Uses repository.state.value, not the composed state, so each tick sees state
                // that changed since the last recomposition.
                ChildDeviceControlRuntime.pollIfNeeded(
                    context = context.applicationContext,
                    state = current,
                    hardeningSnapshot = current.protectionState,
                    usageAccessGranted = current.protectionState.usageAccessEnabled,
                    reason = "dashboard",
                )
            }
            delay(1_000L)
        }
    }
    // Saved across rotation. The dialog is composed above the early returns below, so a PIN
    // request from the normal-mode screen still shows the dialog over it.
    var showPinDialog by rememberSaveable { mutableStateOf(false) }
    if (showPinDialog) {
        // The validator is remembered per repository, so the dialog gets the same function object
        // on each recomposition.
        ParentPinDialog(
            validateParentPin = remember(repository) { ValidateParentPinRef(repository) },
            onDismiss = { showPinDialog = false },
            onVerified = { successful ->
                onParentPinVerified(successful)
                if (successful) {
                    // Only a right PIN closes the dialog and sets the unlock flag that AltaniaApp
                    // routes on. onParentPinVerified has already heard the outcome either way.
                    showPinDialog = false
                    repository.setParentToolsUnlocked(true)
                }
            },
        )
    }
    // May be null. The dashboard then shows the household name and skips the timer, KidTube and
    // chores.
    val child = state.activeChild
    var showKidTube by rememberSaveable { mutableStateOf(false) }
    // KidTube needs a child and is checked before normal mode. The early return skips the palette
    // provider and the dashboard below.
    if (showKidTube && child != null) return YouTubeKidsProScreen(application, child, onClose = { showKidTube = false })
    if (child != null && NormalModeCoordinator.currentMode(state) == ChildTabletMode.NORMAL) {
        NormalModeScreen(child = child, onOpenParentTools = { showPinDialog = true })
        return
    }
    // Only PLAYFUL_COLORFUL gives the playful variant; any other layout, or no child, gives SLEEK.
    val variant = if (child?.dashboardLayout == ChildDashboardLayout.PLAYFUL_COLORFUL) ChildDashboardVariant.PLAYFUL else ChildDashboardVariant.SLEEK
    // The child's own palette wins. The household theme palette applies when there is no child or
    // the child's palette is null.
    CompositionLocalProvider(LocalFamilyGuardPalette provides paletteForPreset(child?.dashboardPalette ?: state.themePalette)) {
        // Sleek is dark, Ink with Snow text; playful is light, Mist with Ink text.
        val background = if (variant == ChildDashboardVariant.SLEEK) Ink else Mist
        val textColor = if (variant == ChildDashboardVariant.SLEEK) Snow else Ink
        Surface(modifier = Modifier.fillMaxSize(), color = background, contentColor = textColor) {
            ChildDashboardContent(application, state, variant, textColor, onOpenParentTools = { showPinDialog = true }, onOpenKidTube = { showKidTube = true })
        }
    }
}

/**
 * The child's dashboard as one LazyColumn: a header with the battery and parent tools, then cards
 * shown only when they apply (lost link, tamper recovery, timer, KidTube), then the ready and
 * waiting chore groups.
 */
@Composable
private fun ChildDashboardContent(
    application: AltaniaApplication,
    state: FamilyGuardState,
    variant: ChildDashboardVariant,
    textColor: Color,
    onOpenParentTools: () -> Unit,
    onOpenKidTube: () -> Unit,
) {
    val repository = application.repository
    val child = state.activeChild
    val liveTimer by repository.liveTimerOverlaySnapshot.collectAsStateWithLifecycle()
    // Remembered per repository, so the same lambda instance is passed down on every
    // recomposition.
    val onRequestChoreApproval = remember(repository) { { choreId: String -> repository.requestChoreApproval(choreId) } }
    val chores = child?.chores.orEmpty()
    // Chores are grouped by status, and any status other than READY or PENDING_APPROVAL is left
    // off the screen. The lists are typed List<Any?> to match the index-based key and item
    // helpers, which cast each entry back.
    val readyChores: List<Any?> = chores.filter { it.status == ChoreStatus.READY }
    val waitingChores: List<Any?> = chores.filter { it.status == ChoreStatus.PENDING_APPROVAL }
    // The clock is read while composing, so the figures move only when this function recomposes.
    val time = child?.let { dashboardTimeSnapshot(it, System.currentTimeMillis()) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = child?.name ?: state.householdName, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    Text(text = "${state.householdName} · ${variant.title}", style = MaterialTheme.typography.bodyMedium)
                }
                ChildBatteryPill(rememberDeviceBatterySnapshot(), containerColor = Cloud, borderColor = Slate, textColor = Ink)
                OutlinedButton(onClick = onOpenParentTools) { Text("Parent tools", color = textColor) }
            }
        }
        if (!repository.hasStableManagedChildLink(state)) {
            item { MissingParentLinkCard(repository) }
        }
        // The tamper check is told protectedMode true only in kiosk install mode.
        if (state.protectionState.requiresTamperLockdown(protectedMode = state.installMode == InstallMode.KIOSK)) {
            item {
                val context = LocalContext.current
                OutlinedButton(onClick = { context.startActivity(Intent(context, ProtectionRecoveryActivity::class.java)) }) {
                    Text("Protection recovery", color = textColor)
                }
            }
        }
        // time is non-null exactly when child is, but both are tested so each is smart-cast
        // inside.
        if (child != null && time != null) {
            item {
                val metrics = childTimerMetrics(child, time)
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Reward time: ${child.rewardBalanceLabel}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                        LinearProgressIndicator(progress = { metrics.progress }, modifier = Modifier.fillMaxWidth())
                        Text("${time.usedSeconds.toFriendlyDuration()} used of ${metrics.limitLabel} · ${metrics.countdownSupporting}")
                        // Hidden on a day with nothing earned.
                        if (time.earnedTodaySeconds > 0) Text("Earned today: ${time.earnedTodaySeconds.toFriendlyDuration()}")
                        // Shown only while a timer snapshot exists; a null remaining time reads
                        // "no limit".
                        liveTimer?.let { timer ->
                            Text("${timer.label}: ${timer.remainingRewardSeconds?.toLiveTimerLabel() ?: "no limit"} left")
                        }
                    }
                }
            }
        }
        if (child?.youtubeKidsProLauncherVisible == true) {
            item { Button(onClick = onOpenKidTube) { Text("KidTube") } }
        }
        // Wraps the id-based callback into the chore-taking form that the ready and waiting items
        // take.
        val onRequestApproval = { chore: PhysicalChore -> onRequestChoreApproval(chore.id) }
        // listIndex 0 is the ready list and 1 the waiting list, which picks the playful item
        // below. An empty list adds neither its title nor any rows.
        listOf("Chores" to readyChores, "Waiting for approval" to waitingChores).forEachIndexed { listIndex, (title, list) ->
            if (list.isNotEmpty()) {
                item { Text(text = title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
                // Keys are chore ids and must be unique in the whole column. A chore sits in one
                // list only, since it has one status.
                items(
                    count = list.size,
                    key = ChildDeviceScreenItemKey({ (it as PhysicalChore).id }, list),
                    contentType = ChildDeviceScreenItemContentType(ChildDeviceScreenNullContentType, list),
                ) { index ->
                    // The sleek layout's chore cards, or the playful layout's list of each kind.
                    when {
                        // Sleek passes the id-based callback as is; playful picks the ready or
                        // waiting item by list position.
                        variant == ChildDashboardVariant.SLEEK -> ChildDeviceScreenChoreItem(list, onRequestChoreApproval)(this, index)
                        listIndex == 0 -> ChildDeviceScreenReadyChoreItem(list, onRequestApproval)(this, index)
                        else -> ChildDeviceScreenWaitingChoreItem(list, onRequestApproval)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Today's figures for the child's reward time: used and earned today, left now, and the day's total.
 */
private fun dashboardTimeSnapshot(child: ChildProfile, nowMillis: Long): DashboardTimeSnapshot {
    val zone = ZoneId.systemDefault()
    // Epoch millis of today's midnight in the device's zone. A session started before it is left
    // out, even if it ran past midnight.
    val dayStart = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
    val today = child.usageSessions.filter { it.startedAt >= dayStart }
    val used = today.sumOf { it.rewardSpentSeconds }
    // A negative balance shows as nothing left.
    val left = child.rewardBalanceSeconds.coerceAtLeast(0L)
    // Worked case: today's sessions spent 600 s and 300 s, with deltas +120 and −60, and the
    // balance is 900. That gives used 900, left 900, total 1800 and earned 120, because negative
    // deltas count as zero.
    return DashboardTimeSnapshot(
        usedSeconds = used,
        leftSeconds = left,
        totalSeconds = used + left,
        earnedTodaySeconds = today.sumOf { it.rewardDeltaSeconds.coerceAtLeast(0L) },
    )
}

/**
 * Progress is spent time over the daily reward target. The target is floored at 1, so a zero or
 * negative target cannot divide by zero. E.g. target 3600 and used 900 give 0.25; used 5400 gives
 * 1.5, capped at 1.
 */
private fun childTimerMetrics(child: ChildProfile, time: DashboardTimeSnapshot): ChildTimerMetrics {
    val limit = child.dailyRewardTargetSeconds.coerceAtLeast(1L)
    return ChildTimerMetrics(
        limitSeconds = limit,
        usedSeconds = time.usedSeconds,
        remainingSeconds = time.leftSeconds,
        progress = (time.usedSeconds.toFloat() / limit).coerceIn(0f, 1f),
        limitLabel = limit.toFriendlyDuration(),
        countdownSupporting = if (child.rewardCountdownEnabled) "${time.leftSeconds.toLiveTimerLabel()} left" else "Countdown off",
    )
}

/**
 * The parent PIN gate in front of the parent's tools on a child tablet.
 */
@Composable
private fun ParentPinDialog(
    validateParentPin: (String) -> Boolean,
    onDismiss: () -> Unit,
    onVerified: (Boolean) -> Unit,
) {
    // The typed digits and the error flag both survive rotation.
    var pin by rememberSaveable { mutableStateOf("") }
    var wrongPin by rememberSaveable { mutableStateOf(false) }
    // Unlock validates the PIN, clears the field either way, and shows the error on a miss before
    // reporting the result. Cancel and an outside dismiss both call onDismiss and report nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Parent PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only digits are kept, at most six: typing or pasting "12a34567" leaves "123456".
                // Any edit clears the error.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(6); wrongPin = false },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (wrongPin) Text("Wrong PIN", color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(onClick = {
                val successful = validateParentPin(pin)
                wrongPin = !successful
                pin = ""
                onVerified(successful)
            }) { Text("Unlock") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Shown when the tablet lost its link to the parent: reconnect from what it holds, or sign in with the
 * parent's Google account.
 */
@Composable
private fun MissingParentLinkCard(repository: FamilyGuardRepository) {
    // Reconnect and Google sign-in share busy flags. Reconnect is off while either runs, and the
    // sign-in button appears only after a reconnect attempt.
    val context = LocalContext.current
    val appScope = rememberCoroutineScope()
    // Plain remember: the busy, attempt and error states reset when the card leaves composition.
    val recoveryBusy = remember { mutableStateOf(false) }
    val signInBusy = remember { mutableStateOf(false) }
    val recoveryAttempted = remember { mutableStateOf(false) }
    val recoveryError = remember { mutableStateOf("") }
    // The sign-in result is handled on this card's coroutine scope, and the completion is handed
    // the error and signInBusy states.
    val signInLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        appScope.launch { missingParentGoogleSignInCompletion(context, result, repository, recoveryError, signInBusy) }
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("This tablet lost its link to the parent", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (recoveryError.value.isNotBlank()) Text(recoveryError.value, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = RecoverMissingParentLinkAction(appScope, recoveryBusy, signInBusy, recoveryAttempted, recoveryError, repository),
                    enabled = !recoveryBusy.value && !signInBusy.value,
                ) { Text("Reconnect") }
                // signInBusy is set before launching, so both buttons stay disabled until it is
                // cleared again.
                if (recoveryAttempted.value) {
                    OutlinedButton(
                        onClick = {
                            signInBusy.value = true
                            signInLauncher.launch(AltaniaGoogleAuth.buildSignInIntent(context))
                        },
                        enabled = !signInBusy.value,
                    ) { Text("Sign in with the parent's Google account") }
                }
            }
        }
    }
}

/**
 * The parent dashboard: the section navigation over the section that is selected.
 */
@Composable
internal fun ParentDashboard(
    application: AltaniaApplication,
    state: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) {
    // The section survives rotation. guideStep lives here, not in the overview, so its step
    // outlasts switching sections.
    var section by rememberSaveable { mutableStateOf(ParentSection.OVERVIEW) }
    val guideStep = rememberSaveable { mutableStateOf(ParentSetupWizardStep.DEVICE_SETUP) }
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank household name shows "Parent dashboard".
        Text(
            text = state.value.householdName.ifBlank { "Parent dashboard" },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per ParentSection entry, in declaration order. The icon is decorative,
            // hence no content description.
            ParentSection.entries.forEach { entry ->
                FilterChip(
                    selected = entry == section,
                    onClick = { section = entry },
                    label = { Text(entry.title) },
                    leadingIcon = { Icon(entry.icon, contentDescription = null) },
                )
            }
        }
        when (section) {
            // Only the overview also gets a callback that sets the section.
            ParentSection.OVERVIEW -> ParentOverviewSection(application, state, appScope, linkedSelectedFamilyId, linkedBootstrap, guideStep) { section = it }
            ParentSection.DEVICES -> ParentDevicesSection(application, state, appScope, linkedSelectedFamilyId, linkedBootstrap)
            ParentSection.APPS -> ParentAppsSection(application, state, appScope)
            ParentSection.CHORES -> ParentChoresSection(application, state, appScope)
            ParentSection.SCHEDULE -> ParentScheduleSection(application, state, appScope)
            ParentSection.USAGE -> ParentUsageSection(application, state)
            ParentSection.YOUTUBE -> ParentKidTubeSection(application, state, appScope)
            ParentSection.ABOUT -> ParentAboutSection(application, state, appScope, linkedSelectedFamilyId, linkedBootstrap)
            ParentSection.HARDENING -> ParentHardeningSection(application, state)
        }
    }
}

/**
 * Onboarding. Its first step asks where setup starts: on the parent device or on the child device.
 */
@Composable
internal fun SetupFlowScreen(
    application: AltaniaApplication,
    state: FamilyGuardState,
    latestState: State<FamilyGuardState>,
    appScope: CoroutineScope,
    linkedSelectedFamilyId: MutableState<String>,
    linkedBootstrap: MutableState<ManagedBootstrapPayload?>,
) {
    // A managed (QR) child setup or an imported child-tablet setup starts on the child path.
    val childSetup = state.managedProvisioningActive ||
        state.pendingSetupDraft?.let { it.deviceRole == DeviceRole.CHILD_DEVICE && it.provisioningMethod == ProvisioningMethod.PC_LINK } == true
    // Both are seeded once from childSetup, so a child setup opens straight on the child path.
    // Later changes to childSetup don't reset them.
    var selectedPath by rememberSaveable { mutableStateOf(if (childSetup) ProvisioningPath.PC_LINK else null) }
    var pathChosen by rememberSaveable { mutableStateOf(childSetup) }
    // Back clears only pathChosen; the earlier pick stays highlighted on the chooser.
    if (pathChosen) {
        // The null case falls through to the chooser.
        when (selectedPath) {
            ProvisioningPath.PC_LINK -> return SetupFlowChildPath(state = state, onBack = { pathChosen = false })
            ProvisioningPath.ON_DEVICE -> return ParentSetupPath(
                application, latestState, appScope, linkedSelectedFamilyId, linkedBootstrap, onBack = { pathChosen = false },
            )
            else -> Unit
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Welcome to Altania",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Setting up for ${state.guardianSummary}. Choose where this setup starts.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // One card per ProvisioningPath entry; a tap only selects, and Continue commits.
        ProvisioningPath.entries.forEach { path ->
            ProvisioningPathCard(
                path = path,
                selected = path == selectedPath,
                onClick = { selectedPath = path },
            )
        }
        // Continue stays disabled until a path is picked.
        Button(onClick = { pathChosen = true }, enabled = selectedPath != null, modifier = Modifier.fillMaxWidth()) {
            Text("Continue")
        }
    }
}

@Composable
private fun ProvisioningPathCard(
    path: ProvisioningPath,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected card gets a primary border and container colour; the others get no border.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(text = path.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(text = path.badge, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            }
            Text(text = path.summary, style = MaterialTheme.typography.bodyMedium)
            path.highlights.forEach { highlight ->
                Text(text = "• $highlight", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One chore: its title, details and reward. A parent's card ([canEdit]) approves or rejects a chore that
 * waits for approval and opens it for editing; a child's card asks for approval through [onRequestApproval], the
 * card's own action, while the chore is ready.
 */
@Composable
fun ChoreCard(
    chore: PhysicalChore,
    canEdit: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onEdit: () -> Unit,
    onRequestApproval: () -> Unit,
    compact: Boolean = false,
) {
    // Only PENDING_APPROVAL counts as pending; READY and any other status are treated alike.
    val pending = chore.status == ChoreStatus.PENDING_APPROVAL
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (pending) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(if (compact) 10.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(choreIconVectorFor(chore.iconKey), contentDescription = null)
                Text(text = chore.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            // Compact cards drop the details and use tighter padding.
            if (!compact && chore.details.isNotBlank()) {
                Text(text = chore.details, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                text = "Earns ${chore.rewardLabel}" + if (pending) " · Waiting for approval" else "",
                style = MaterialTheme.typography.labelLarge,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Parent and pending: Approve and Reject. Child and not pending: Ask for approval.
                // The other two cases show no action button, and Edit follows any parent card.
                when {
                    canEdit && pending -> {
                        Button(onClick = onApprove) { Text("Approve") }
                        OutlinedButton(onClick = onReject) { Text("Reject") }
                    }
                    !canEdit && !pending -> Button(onClick = onRequestApproval) { Text("Ask for approval") }
                }
                if (canEdit) TextButton(onClick = onEdit) { Text("Edit") }
            }
        }
    }
}

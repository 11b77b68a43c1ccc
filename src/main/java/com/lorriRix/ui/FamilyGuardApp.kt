package com.lorriRix.ui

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
import com.lorriRix.model.FamilyGuardState
import com.lorriRix.model.PhysicalChore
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
    val latestState = application.repository.state.collectAsStateWithLifecycle()
    val state by latestState
    val appScope = rememberCoroutineScope()
    val linkedSelectedFamilyId = rememberSaveable { mutableStateOf(state.activeFamilyId) }
    val linkedBootstrap = remember { mutableStateOf<ManagedBootstrapPayload?>(null) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when {
            !state.onboardingComplete -> SetupFlowScreen(state = state)
            state.isChildTabletInstall -> ChildDeviceScreen(
                application = application,
                state = state,
                onParentPinVerified = onParentPinVerified,
            )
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
 * The child's dashboard on a child tablet.
 */
@Composable
internal fun ChildDeviceScreen(
    application: AltaniaApplication,
    state: FamilyGuardState,
    onParentPinVerified: (Boolean) -> Unit,
) {
    val repository = application.repository
    val child = state.activeChild
    var showKidTube by rememberSaveable { mutableStateOf(false) }
    if (showKidTube && child != null) return YouTubeKidsProScreen(application, child, onClose = { showKidTube = false })
    val onRequestChoreApproval = remember(repository) { { choreId: String -> repository.requestChoreApproval(choreId) } }
    val chores = child?.chores.orEmpty()
    val readyChores: List<Any?> = chores.filter { it.status == ChoreStatus.READY }
    val waitingChores: List<Any?> = chores.filter { it.status == ChoreStatus.PENDING_APPROVAL }
    LazyColumn(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(text = child?.name ?: state.householdName, style = MaterialTheme.typography.headlineMedium)
            Text(text = "Reward time: ${child?.rewardBalanceLabel.orEmpty()}", style = MaterialTheme.typography.titleMedium)
            if (child?.youtubeKidsProLauncherVisible == true) Button(onClick = { showKidTube = true }) { Text("KidTube") }
        }
        listOf("Chores" to readyChores, "Waiting for approval" to waitingChores).forEach { (title, list) ->
            if (list.isNotEmpty()) {
                item { Text(text = title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
                items(
                    count = list.size,
                    key = ChildDeviceScreenItemKey({ (it as PhysicalChore).id }, list),
                    contentType = ChildDeviceScreenItemContentType(ChildDeviceScreenNullContentType, list),
                ) { index -> ChildDeviceScreenChoreItem(list, onRequestChoreApproval)(this, index) }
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
    var section by rememberSaveable { mutableStateOf(ParentSection.OVERVIEW) }
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = state.value.householdName.ifBlank { "Parent dashboard" },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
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
            ParentSection.OVERVIEW -> ParentOverviewSection(application, state, appScope, linkedSelectedFamilyId, linkedBootstrap)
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
internal fun SetupFlowScreen(state: FamilyGuardState) {
    var selectedPath by rememberSaveable { mutableStateOf<ProvisioningPath?>(null) }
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
        ProvisioningPath.entries.forEach { path ->
            ProvisioningPathCard(
                path = path,
                selected = path == selectedPath,
                onClick = { selectedPath = path },
            )
        }
    }
}

@Composable
private fun ProvisioningPathCard(
    path: ProvisioningPath,
    selected: Boolean,
    onClick: () -> Unit,
) {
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
 * waits for approval and opens it for editing; a child's card asks for approval through [onDelete], the
 * card's own action, while the chore is ready.
 */
@Composable
fun ChoreCard(
    chore: PhysicalChore,
    canEdit: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    compact: Boolean = false,
) {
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
            if (!compact && chore.details.isNotBlank()) {
                Text(text = chore.details, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                text = "Earns ${chore.rewardLabel}" + if (pending) " · Waiting for approval" else "",
                style = MaterialTheme.typography.labelLarge,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    canEdit && pending -> {
                        Button(onClick = onApprove) { Text("Approve") }
                        OutlinedButton(onClick = onReject) { Text("Reject") }
                    }
                    !canEdit && !pending -> Button(onClick = onDelete) { Text("Ask for approval") }
                }
                if (canEdit) TextButton(onClick = onEdit) { Text("Edit") }
            }
        }
    }
}

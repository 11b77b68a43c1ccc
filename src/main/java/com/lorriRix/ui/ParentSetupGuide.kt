package com.lorriRix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorriRix.AltaniaApplication
import com.lorriRix.model.FamilyGuardState

/**
 * The dashboard's first-run guide, on the Overview: one ParentSetupWizardStep at a time (guideStep, kept by the
 * dashboard), each opening its section, until the parent closes it at COMPLETION. Shown while a child's guide is
 * not completed.
 */
@Composable
internal fun ParentSetupGuideCard(
    application: AltaniaApplication,
    state: FamilyGuardState,
    guideStep: MutableState<ParentSetupWizardStep>,
    onOpenSection: (ParentSection) -> Unit,
) {
    if (state.childProfiles.none { !it.parentSetupGuideCompleted }) return
    var step by guideStep
    val guide = ParentSetupGuideStep.entries.firstOrNull { it.name == step.name }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Setup guide · step ${step.ordinal + 1} of ${ParentSetupWizardStep.entries.size}", style = MaterialTheme.typography.labelLarge)
            Text(text = step.title, style = MaterialTheme.typography.titleMedium)
            guide?.let { Text(text = it.body, style = MaterialTheme.typography.bodyMedium) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                step.section?.let { section ->
                    OutlinedButton(onClick = { onOpenSection(section) }) { Text("Open ${section.title}") }
                }
                if (step == ParentSetupWizardStep.COMPLETION) {
                    Button(onClick = { application.repository.completeParentSetupGuide() }) { Text("Close guide") }
                } else {
                    Button(onClick = { step = ParentSetupWizardStep.entries[step.ordinal + 1] }) { Text("Next step") }
                }
            }
        }
    }
}

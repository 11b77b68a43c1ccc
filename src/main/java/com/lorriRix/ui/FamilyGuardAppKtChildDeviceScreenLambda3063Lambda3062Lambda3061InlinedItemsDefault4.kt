package com.lorriRix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.lorriRix.model.PhysicalChore

class FamilyGuardAppKtChildDeviceScreenLambda3063Lambda3062Lambda3061InlinedItemsDefault4(private val items: List<Any?>, private val onRequestChoreApproval: Function1<PhysicalChore, Unit>) :
    Function4<androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // When these bits are unset, the caller left the scope's state open, so it is compared
        // here.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Neither the scope nor the index changed, so the previous composition is reused
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Throws if the index is out of range or the entry is not a PhysicalChore.
        val actualItem = items[index] as PhysicalChore
        composer.startReplaceGroup(-1955541136)
        // Remembered slots are read in call order, so these four lookups must keep their order.
        var rememberedEdit = composer.rememberedValue()
        // The edit, remove and archive handlers capture nothing, so each is stored once and
        // reused.
        if (rememberedEdit == Composer.Empty) {
            rememberedEdit = FamilyGuardAppKtChildDeviceScreen4Lambda8Lambda1Lambda5Lambda1Lambda1
            composer.updateRememberedValue(rememberedEdit)
        }
        val onEdit = rememberedEdit as () -> Unit

        var rememberedRemove = composer.rememberedValue()
        if (rememberedRemove == Composer.Empty) {
            rememberedRemove = FamilyGuardAppKtChildDeviceScreen4Lambda8Lambda1Lambda5Lambda2Lambda1
            composer.updateRememberedValue(rememberedRemove)
        }
        val onRemove = rememberedRemove as () -> Unit

        var rememberedToggleArchive = composer.rememberedValue()
        if (rememberedToggleArchive == Composer.Empty) {
            rememberedToggleArchive = FamilyGuardAppKtChildDeviceScreen4Lambda8Lambda1Lambda5Lambda3Lambda1
            composer.updateRememberedValue(rememberedToggleArchive)
        }
        val onToggleArchive = rememberedToggleArchive as () -> Unit

        // The non-short-circuit or runs both checks, so both values are recorded on every pass.
        val invalid = composer.changed(onRequestChoreApproval) or composer.changed(actualItem)
        var rememberedToggleReward = composer.rememberedValue()
        // Rebuilt when the callback or the chore changes, so approval is never requested for a
        // stale chore.
        if (invalid || rememberedToggleReward == Composer.Empty) {
            rememberedToggleReward = FamilyGuardAppKtChildDeviceScreen4Lambda8Lambda1Lambda5Lambda4Lambda1(
                onRequestChoreApproval = onRequestChoreApproval,
                item = actualItem
            )
            composer.updateRememberedValue(rememberedToggleReward)
        }
        val onToggleReward = rememberedToggleReward as () -> Unit

        FamilyGuardAppKt.ChoreCard(actualItem, false, onEdit, onRemove, onToggleArchive, onToggleReward, false, composer, 28080, 64)
        composer.endReplaceGroup()
    }
}

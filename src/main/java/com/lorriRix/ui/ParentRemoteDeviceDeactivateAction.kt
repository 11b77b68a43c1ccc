/*
 * Binds one device record and its deactivation states to launchDeactivate, giving a () -> Unit
 * handler for that device.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.ParentDeviceRecord
import kotlinx.coroutines.CoroutineScope

internal class ParentRemoteDeviceDeactivateAction(
    private val onDeactivateDevice: suspend (String) -> Unit,
    private val device: ParentDeviceRecord,
    private val scope: CoroutineScope,
    private val deactivateBusy: MutableState<Boolean>,
    private val deactivateError: MutableState<String?>,
    private val showDeactivateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The fields go by position, so their order must match launchDeactivate's parameters.
        launchDeactivate(onDeactivateDevice, device, scope, deactivateBusy, deactivateError, showDeactivateDialog)
    }
}

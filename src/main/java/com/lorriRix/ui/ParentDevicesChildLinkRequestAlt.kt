/*
 * Packs the inputs of requestChildLinkCode into a private () -> Unit object whose invoke starts
 * one child link code request.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildProfile
import com.altania.auth.ChildLinkCodePayload
import kotlinx.coroutines.CoroutineScope

/**
 * selectedFamilyId and activeChild are plain values taken at construction, while the MutableState
 * fields are read and written when invoke runs.
 */
private class ParentDevicesChildLinkRequestAlt(
    private val scope: CoroutineScope,
    private val childLinkBusy: MutableState<Boolean>,
    private val showChildLinkDialog: MutableState<Boolean>,
    private val childLinkError: MutableState<String?>,
    private val onGenerateChildLinkCode: suspend (String, String, String, AgeBand) -> ChildLinkCodePayload,
    private val selectedFamilyId: String,
    private val activeChild: ChildProfile,
    private val childLinkPayload: MutableState<ChildLinkCodePayload?>,
) : () -> Unit {
    /**
     * Invoking again while a request is running is ignored by the busy check.
     */
    override fun invoke() {
        requestChildLinkCode(scope, childLinkBusy, showChildLinkDialog, childLinkError, onGenerateChildLinkCode, selectedFamilyId, activeChild, childLinkPayload)
    }
}

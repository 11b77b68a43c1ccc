/*
 * Wraps a child link code request as a () -> Unit object, so the whole request can be handed out
 * as one click handler. All inputs are fixed when the object is built.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildProfile
import com.altania.auth.ChildLinkCodePayload
import kotlinx.coroutines.CoroutineScope

internal class ParentDevicesChildLinkRequest(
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
     * Each call goes through requestChildLinkCode, so a call while childLinkBusy is true does
     * nothing.
     */
    override fun invoke() {
        requestChildLinkCode(scope, childLinkBusy, showChildLinkDialog, childLinkError, onGenerateChildLinkCode, selectedFamilyId, activeChild, childLinkPayload)
    }
}

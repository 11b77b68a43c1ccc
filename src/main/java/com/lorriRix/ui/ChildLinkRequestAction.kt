/*
 * Wraps a child link code request as a no-argument function object, usable wherever a () -> Unit
 * callback is expected. Each call passes the captured coroutine scope, the busy, dialog, error and
 * payload state holders, the family id and the child profile on to requestChildLinkCode.
 */
package com.lorriRix.ui

import androidx.compose.runtime.MutableState
import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildProfile
import com.altania.auth.ChildLinkCodePayload
import kotlinx.coroutines.CoroutineScope

private class ChildLinkRequestAction(
    private val coroutineScope: CoroutineScope,
    private val childLinkBusy: MutableState<Boolean>,
    private val showChildLinkDialog: MutableState<Boolean>,
    private val childLinkError: MutableState<String?>,
    private val onGenerateChildLinkCode: suspend (String, String, String, AgeBand) -> ChildLinkCodePayload,
    private val selectedFamilyId: String,
    private val activeChild: ChildProfile,
    private val childLinkPayload: MutableState<ChildLinkCodePayload?>,
) : () -> Unit {
    /**
     * The family id and child profile are fixed at construction, so a different selection needs a
     * new instance.
     */
    override fun invoke() {
        requestChildLinkCode(
            scope = coroutineScope,
            childLinkBusy = childLinkBusy,
            showChildLinkDialog = showChildLinkDialog,
            childLinkError = childLinkError,
            onGenerateChildLinkCode = onGenerateChildLinkCode,
            selectedFamilyId = selectedFamilyId,
            activeChild = activeChild,
            childLinkPayload = childLinkPayload,
        )
    }
}

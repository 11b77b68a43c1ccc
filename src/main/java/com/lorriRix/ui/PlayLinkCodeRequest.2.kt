package com.lorriRix.ui

import com.altania.auth.ChildLinkCodePayload

/**
 * Any exception thrown by the generator propagates unchanged to the caller.
 */
internal suspend fun requestPlayLinkCode(
    onGenerateChildLinkCode: suspend (String) -> ChildLinkCodePayload,
    resolvedSelectedFamilyId: String
): ChildLinkCodePayload {
    return onGenerateChildLinkCode(resolvedSelectedFamilyId)
}

package com.lorriRix.ui

import com.lorriRix.model.AgeBand
import com.lorriRix.model.ChildProfile
import com.altania.auth.ChildLinkCodePayload

private suspend fun generateChildLinkCode(
    onGenerateChildLinkCode: suspend (String, String, String, AgeBand) -> ChildLinkCodePayload,
    selectedFamilyId: String,
    activeChild: ChildProfile,
): ChildLinkCodePayload =
    onGenerateChildLinkCode(
        selectedFamilyId.ifBlank { "default" },
        activeChild.name,
        activeChild.dateOfBirthIso,
        activeChild.ageBand,
    )

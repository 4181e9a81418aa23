package com.solletec.companion

import com.solletec.companion.net.AnswerKeyEntry

/** Per-reviewer answer key flow state. */
data class AnswerKeyState(
    val reviewerId: Int,
    val step: AnswerKeyStep = AnswerKeyStep.RequestingCode,
    val email: String? = null,
    val code: String = "",
    val error: String? = null,
    val busy: Boolean = false,
    val entries: List<AnswerKeyEntry> = emptyList(),
)

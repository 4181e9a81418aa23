/*
 * Lists the stages of an AnswerKeyState, whose step defaults to RequestingCode.
 */
package com.solletec.companion

enum class AnswerKeyStep { RequestingCode, EnterCode, Content }

/*
 * One next-edit request's inputs: its language, trigger reason, document text and caret offset
 * into that text.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.request

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason

data class BackendNextEditRequest(
  val language: Language,
  val triggerReason: NextEditTriggerReason,
  val documentText: String,
  val caretOffset: Int,
)

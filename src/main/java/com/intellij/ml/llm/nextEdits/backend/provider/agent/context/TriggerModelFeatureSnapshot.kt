/*
 * Computes caret-and-line features of the request's document text for the trigger model, as named
 * primitive values.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.agent.context

import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelFeatureSnapshot
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPrimitiveValue.BooleanValue
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPrimitiveValue.IntValue

/** The trigger model's features of the text around the caret, or null when the caret is outside the text. */
suspend fun collectTriggerModelFeatureSnapshot(request: BackendNextEditRequest): NextEditTriggerModelFeatureSnapshot? {
  val text = request.documentText
  val offset = request.caretOffset
  // An offset equal to the length is allowed, because the caret can sit after the last character.
  if (offset !in 0..text.length) return null
  // With "ab\ncd" and offset 4, lineStart is 3 and lineEnd, finding no newline, is 5, giving
  // caret_column 1 and line_length 2.
  val lineStart = text.lastIndexOf('\n', offset - 1) + 1
  val lineEnd = text.indexOf('\n', offset).takeIf { it >= 0 } ?: text.length
  return NextEditTriggerModelFeatureSnapshot(
    mapOf(
      "caret_column" to IntValue(offset - lineStart),
      "line_length" to IntValue(lineEnd - lineStart),
      "caret_at_line_end" to BooleanValue(offset == lineEnd),
      "line_count" to IntValue(text.count { it == '\n' } + 1),
    )
  )
}

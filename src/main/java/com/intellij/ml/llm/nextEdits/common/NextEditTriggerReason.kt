/*
 * Request origin; the tests expect DIRECT_CALL requests to bypass the trigger model.
 */
package com.intellij.ml.llm.nextEdits.common

enum class NextEditTriggerReason {
  DIRECT_CALL,
  TYPING,
}

/*
 * The trigger model's policy modes; the settings default to SHADOW.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.triggering

enum class NextEditTriggerModelPolicyMode {
  OFF,
  SHADOW,
  ON,
}

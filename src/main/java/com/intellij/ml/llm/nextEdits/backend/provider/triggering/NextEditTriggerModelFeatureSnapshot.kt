/*
 * Wraps the trigger model's input features, keyed by feature name.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.triggering

data class NextEditTriggerModelFeatureSnapshot(
  val values: Map<String, NextEditTriggerModelPrimitiveValue>,
)

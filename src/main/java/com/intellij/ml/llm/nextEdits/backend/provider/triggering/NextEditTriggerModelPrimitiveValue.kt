/*
 * Wraps a trigger-model feature's value as one of six primitive kinds; the interface is sealed, so
 * a when over the kinds needs no else branch.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.triggering

sealed interface NextEditTriggerModelPrimitiveValue {
  data class BooleanValue(val value: Boolean) : NextEditTriggerModelPrimitiveValue
  data class IntValue(val value: Int) : NextEditTriggerModelPrimitiveValue
  data class LongValue(val value: Long) : NextEditTriggerModelPrimitiveValue
  data class FloatValue(val value: Float) : NextEditTriggerModelPrimitiveValue
  data class DoubleValue(val value: Double) : NextEditTriggerModelPrimitiveValue
  data class StringValue(val value: String) : NextEditTriggerModelPrimitiveValue
}

/*
 * Records one trigger-model decision: the policy mode, whether the provider request started and a
 * prediction was available, any bypass reason, the probability and threshold, and the timings.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.triggering

data class NextEditTriggerModelOutcome(
  val policyMode: NextEditTriggerModelPolicyMode,
  val providerRequestStarted: Boolean = true,
  val predictionAvailable: Boolean = false,
  val bypassReason: NextEditTriggerModelBypassReason? = null,
  val modelVersion: String? = null,
  val usefulnessProbability: Double? = null,
  val threshold: Double? = null,
  val missingFeatureCount: Int? = null,
  val shadowBlocked: Boolean = false,
  val enforced: Boolean = false,
  val inferenceDurationMs: Long? = null,
  val featurePreparationDurationMs: Long? = null,
)

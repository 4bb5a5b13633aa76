/*
 * Predicts, through a suspending call, whether the provider named by providerId is useful or not.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.triggering

import com.intellij.ml.llm.nextEdits.common.provider.NextEditProviderId

interface ProviderUsefulnessPredictor {
  val providerId: NextEditProviderId

  suspend fun isUseful(): Usefulness

  enum class Usefulness { Useful, NotUseful }
}

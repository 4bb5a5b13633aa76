/*
 * Declares fixed provider ids for the agent client's next-edit providers.
 */
package com.intellij.ml.llm.nextEdits.backend.provider.agent

import com.intellij.ml.llm.nextEdits.common.provider.NextEditProviderId

object NextEditAgentClientProviderIds {
  val JETBRAINS = NextEditProviderId("jetbrains")
}

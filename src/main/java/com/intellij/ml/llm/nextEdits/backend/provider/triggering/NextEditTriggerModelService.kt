package com.intellij.ml.llm.nextEdits.backend.provider.triggering

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest

/**
 * Gate consulted before a next-edit request is made.
 */
interface NextEditTriggerModelService {
  /** Returns false when the next-edit request is not worth making. */
  suspend fun evaluate(request: BackendNextEditRequest, reporter: NextEditProviderReporter): Boolean
}

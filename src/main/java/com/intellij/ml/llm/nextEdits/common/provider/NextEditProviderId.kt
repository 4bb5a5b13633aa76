/*
 * Identifies a next-edit provider by a string, compared by value.
 */
package com.intellij.ml.llm.nextEdits.common.provider

data class NextEditProviderId(val id: String)

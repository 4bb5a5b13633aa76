/*
 * Holds a model's required feature signatures and tells which of them a given feature collection
 * leaves unsatisfied.
 */
package com.jetbrains.mlapi.feature

class FeatureSet private constructor(private val signatures: List<FeatureSignature>) {
  /** The signatures that none of [features] satisfies. */
  fun selectMissingSignatures(features: Collection<Feature>): List<FeatureSignature> =
    signatures.filter { signature -> features.none { signature.isSupersetOf(it.signature) } }

  companion object {
    /**
     * filter keeps list order, so missing signatures come back in declaration order.
     */
    fun of(signatures: List<FeatureSignature>) = FeatureSet(signatures)
  }
}

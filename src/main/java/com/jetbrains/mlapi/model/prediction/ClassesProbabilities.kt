/*
 * Probabilities keyed by class name; ClassificationResult fills them from logits.
 */
package com.jetbrains.mlapi.model.prediction

interface ClassesProbabilities {
  val probabilities: Map<String, Double>
}

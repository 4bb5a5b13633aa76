package com.jetbrains.mlapi.model.prediction

import kotlin.math.exp

data class ClassificationResult(override val probabilities: Map<String, Double>) : ClassesProbabilities {
  companion object {
    /** One logit for two classes is the second class's log-odds; otherwise one logit a class, through softmax. */
    fun fromLogits(classes: List<String>, logits: DoubleArray): ClassificationResult {
      val probabilities = if (logits.size == 1 && classes.size == 2) {
        val positive = 1.0 / (1.0 + exp(-logits[0]))
        listOf(1.0 - positive, positive)
      }
      else {
        val max = logits.max()
        val exps = logits.map { exp(it - max) }
        exps.map { it / exps.sum() }
      }
      return ClassificationResult(classes.zip(probabilities).toMap())
    }
  }
}

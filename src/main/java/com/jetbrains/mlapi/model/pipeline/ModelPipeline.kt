package com.jetbrains.mlapi.model.pipeline

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.model.prediction.ClassesProbabilities

/** A loaded model bundle: the model and the information its manifest gives. */
interface ModelPipeline<T> {
  val inputFeatures: FeatureSet
  /**
   * Manifest values such as version, threshold and languages_supported.
   */
  val info: Map<String, Any?>

  fun predict(features: Collection<Feature>): T

  /** This pipeline as one that predicts class probabilities; fails when its model does not. */
  fun predictingClasses(): ModelPipeline<ClassesProbabilities>

  fun close()
}

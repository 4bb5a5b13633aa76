/*
 * Predicts from features, one item or a batch, and declares the feature signatures it requires.
 */
package com.jetbrains.mlapi.model

import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet

interface MLModel<T> {
  val requiredFeatures: FeatureSet

  fun predict(features: Collection<Feature>): T

  fun predictBatch(items: List<Collection<Feature>>): List<T>
}

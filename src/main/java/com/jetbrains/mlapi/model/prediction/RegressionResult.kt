/*
 * Holds one regression score; fromLogit keeps the value unchanged.
 */
package com.jetbrains.mlapi.model.prediction

data class RegressionResult(val value: Double) {
  companion object {
    fun fromLogit(value: Double) = RegressionResult(value)
  }
}

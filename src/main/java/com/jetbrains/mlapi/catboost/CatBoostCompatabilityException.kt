/*
 * Signals that the current OS and architecture cannot run CatBoost inference.
 */
package com.jetbrains.mlapi.catboost

class CatBoostCompatabilityException(osName: String, arch: String) : Exception(
  "CatBoost inference is not supported: os: $osName, architecture: $arch",
)

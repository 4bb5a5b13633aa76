package com.jetbrains.mlapi.feature

/** A feature's value under its signature. Numbers are kept as strings, so no precision is lost on the way. */
sealed class Feature(val signature: FeatureSignature) {
  val name: kotlin.String get() = signature.name

  class Floating(signature: FeatureSignature, val floatingAsString: kotlin.String) : Feature(signature)
  class Integer(signature: FeatureSignature, val integerAsString: kotlin.String) : Feature(signature)
  class Boolean(signature: FeatureSignature, val booleanValue: kotlin.Boolean) : Feature(signature)
  class String(signature: FeatureSignature, val stringValue: kotlin.String) : Feature(signature)
  class IntegerEmbedding(signature: FeatureSignature, val integersAsStrings: List<kotlin.String>) : Feature(signature)
  class FloatingEmbedding(signature: FeatureSignature, val floatsAsStrings: List<kotlin.String>) : Feature(signature)
}

/*
 * Binds a feature name to one primitive type and a converter. The private constructor leaves the
 * six companion factories as the only way to make one, and with turns a value into the matching
 * Feature.
 */
package com.jetbrains.mlapi.feature

/** A feature of a single type, which makes the feature of a given value. */
class FeatureDeclaration<T> private constructor(
  name: String,
  type: PrimitiveType,
  private val create: (FeatureSignature, T) -> Feature,
) : FeatureSignature(name, setOf(type)) {
  fun with(value: T): Feature = create(this, value)

  companion object {
    fun boolean(name: String) = FeatureDeclaration<Boolean>(name, PrimitiveType.Boolean) { s, v -> Feature.Boolean(s, v) }
    // Int and Long both become Feature.Integer holding decimal text, so 42 becomes "42"; float and
    // double become Feature.Floating through toString.
    fun int(name: String) = FeatureDeclaration<Int>(name, PrimitiveType.Int32) { s, v -> Feature.Integer(s, v.toString()) }
    fun long(name: String) = FeatureDeclaration<Long>(name, PrimitiveType.Int64) { s, v -> Feature.Integer(s, v.toString()) }
    fun float(name: String) = FeatureDeclaration<Float>(name, PrimitiveType.Float) { s, v -> Feature.Floating(s, v.toString()) }
    fun double(name: String) = FeatureDeclaration<Double>(name, PrimitiveType.Double) { s, v -> Feature.Floating(s, v.toString()) }
    fun string(name: String) = FeatureDeclaration<String>(name, PrimitiveType.String) { s, v -> Feature.String(s, v) }
  }
}

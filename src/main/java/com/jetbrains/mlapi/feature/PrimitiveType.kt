/*
 * Lists the value types a feature signature may allow: six scalars and four embedding kinds, whose
 * dimension may be null.
 */
package com.jetbrains.mlapi.feature

sealed interface PrimitiveType {
  data object Float : PrimitiveType
  data object Double : PrimitiveType
  data object Boolean : PrimitiveType
  data object Int32 : PrimitiveType
  data object Int64 : PrimitiveType
  data object String : PrimitiveType
  data class EmbeddingFloat(val dimension: Int?) : PrimitiveType
  data class EmbeddingDouble(val dimension: Int?) : PrimitiveType
  data class EmbeddingInt32(val dimension: Int?) : PrimitiveType
  data class EmbeddingInt64(val dimension: Int?) : PrimitiveType
}

/**
 * Groups several types for a UnionFeatureSignature, which keeps them as a set.
 */
class UnionType(vararg val types: PrimitiveType)

package com.jetbrains.mlapi.feature

/** A named feature and the types its values may have. */
open class FeatureSignature(val name: String, val types: Set<PrimitiveType>) {
  /** True when every feature of [other] fits this signature too. */
  fun isSupersetOf(other: FeatureSignature): Boolean = name == other.name && types.containsAll(other.types)
}

class UnionFeatureSignature(name: String, type: UnionType, val description: String?) :
  FeatureSignature(name, type.types.toSet())

/*
 * Turns per-item feature values into the per-kind arrays a CatBoost model takes as input. Each
 * item becomes a row: the model's features are walked in their declared order, and each one
 * appends a value to the float, categorical, text or embedding array that its kind selects.
 * Features the model does not use get placeholder values, so the positions still line up.
 * compileRows then splits the rows column-wise into one array per kind. The features a caller must
 * supply are the model's used features, described by signatures from toFeatureSignature.
 */
package com.jetbrains.mlapi.catboost.decisionFunction

import ai.catboost.CatBoostModel
import ai.catboost.CatBoostModel.CatFeature
import ai.catboost.CatBoostModel.EmbeddingFeature
import ai.catboost.CatBoostModel.FloatFeature
import ai.catboost.CatBoostModel.TextFeature
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureDeclaration
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.FeatureSignature
import com.jetbrains.mlapi.feature.PrimitiveType
import com.jetbrains.mlapi.feature.UnionFeatureSignature
import com.jetbrains.mlapi.feature.UnionType

class MLApi2CatBoostConverter(
  private val catboost: CatBoostModel
) {

  /**
   * Unused model features are left out here, because toFeatureSignature returns null for them.
   */
  val requiredFeatures = FeatureSet.of(catboost.features.mapNotNull { it.toFeatureSignature() })

  fun compileRows(itemsFeatures: List<Collection<Feature>>): CatBoostRows {
    // Each array in the result holds one entry per input item, in input order.
    val rows = itemsFeatures.map(this::compileRow)

    return CatBoostRows(
      rows.map(CatBoostRow::numerical).toTypedArray(),
      rows.map(CatBoostRow::categorical).toTypedArray(),
      rows.map(CatBoostRow::text).toTypedArray(),
      rows.map (CatBoostRow::embeddings).toTypedArray()
    )
  }

  fun compileRow(features: Collection<Feature>): CatBoostRow {
    // If two input features share a name, associateBy keeps the last one.
    val inputFeatures: Map<String, Feature> = features.associateBy(Feature::name)

    // These counts include unused features, because the loop below writes a slot for them as well.
    val nFloatFeatures = catboost.features.count { it is FloatFeature }
    val nCategoricalFeatures = catboost.features.count { it is CatFeature }
    val nEmbeddingFeatures = catboost.features.count { it is EmbeddingFeature }
    val nTextFeatures = catboost.features.count { it is TextFeature }

    val floats = FloatArray(nFloatFeatures)
    val categorical = arrayOfNulls<String>(nCategoricalFeatures)
    val text = arrayOfNulls<String>(nTextFeatures)
    val embeddings = arrayOfNulls<FloatArray>(nEmbeddingFeatures)

    var filledFloat = 0
    var filledCategorical = 0
    var filledText = 0
    var filledEmbedding = 0

    // Each put helper writes at the next free index of its array and advances that array's
    // counter.
    fun putFloat(value: Float) {
      floats[filledFloat++] = value
    }

    fun putCategorical(value: String) {
      categorical[filledCategorical++] = value
    }

    fun putText(value: String) {
      text[filledText++] = value
    }

    fun putEmbedding(value: FloatArray) {
      embeddings[filledEmbedding++] = value
    }

    for (cbFeature in catboost.features) {
      val featureSignature = cbFeature.toFeatureSignature()
      if (featureSignature == null) {
        // features not used by the model still occupy a slot, filled with an empty value
        when (cbFeature) {
          is FloatFeature -> putFloat(0f)
          is CatFeature -> putCategorical("")
          is TextFeature -> putText("")
          is EmbeddingFeature -> putEmbedding(floatArrayOf())
          else -> error("Unknown feature $cbFeature")
        }
        continue
      }

      // getValue throws NoSuchElementException when a feature the model uses is missing from the
      // input.
      val feature = inputFeatures.getValue(featureSignature.name)

      when (feature) {
        is Feature.Floating -> putFloat(feature.floatingAsString.toFloat())
        is Feature.Integer -> putFloat(feature.integerAsString.toFloat())
        is Feature.Boolean -> putFloat(if (feature.booleanValue) 1f else 0f)
        is Feature.String -> {
          // A string value goes to the categorical or text array depending on the model feature's
          // kind; both kinds are declared as strings in toFeatureSignature.
          when (cbFeature) {
            is CatFeature -> putCategorical(feature.stringValue)
            is TextFeature -> putText(feature.stringValue)
            else -> error("Unknown string feature $feature")
          }
        }
        is Feature.IntegerEmbedding -> {
          // Each element is parsed separately, so ["1", "2"] becomes [1f, 2f].
          putEmbedding(feature.integersAsStrings.map { it.toFloat() }.toFloatArray())
        }
        is Feature.FloatingEmbedding -> {
          putEmbedding(feature.floatsAsStrings.map { it.toFloat() }.toFloatArray())
        }
        else -> error("Feature $feature is null, CatBoost can't take it as input")
      }
    }

    // Each counter must end equal to its array's size; Kotlin's assert only runs when JVM
    // assertions are enabled.
    assert(filledText == text.size) { "Mismatch: $filledText, ${text.size}" }
    assert(filledCategorical == categorical.size)
    assert(filledFloat == floats.size)
    assert(filledEmbedding == embeddings.size)

    return CatBoostRow(floats, categorical, text, embeddings)
  }
}

/**
 * Float features accept any of the listed scalar types. Embedding features accept any listed
 * embedding element type. Categorical and text features accept a string.
 */
private fun CatBoostModel.Feature.toFeatureSignature(): FeatureSignature? {
  if (!isUsedInModel()) return null

  return when (val cbFeature = this) {
    is CatFeature, is TextFeature -> FeatureDeclaration.string(cbFeature.name)
    is EmbeddingFeature -> UnionFeatureSignature(
      cbFeature.name,
      UnionType(
        PrimitiveType.EmbeddingFloat(null),
        PrimitiveType.EmbeddingDouble(null),
        PrimitiveType.EmbeddingInt32(null),
        PrimitiveType.EmbeddingInt64(null)
      ),
      null
    )
    is FloatFeature -> UnionFeatureSignature(
      cbFeature.name,
      UnionType(
        PrimitiveType.Float,
        PrimitiveType.Double,
        PrimitiveType.Boolean,
        PrimitiveType.Int32,
        PrimitiveType.Int64
      ),
      null
    )
    else -> error("Unsupported catboost feature type: $cbFeature")
  }
}

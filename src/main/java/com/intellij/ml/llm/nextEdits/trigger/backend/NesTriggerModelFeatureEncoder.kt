/*
 * Turns a snapshot of primitive trigger-model values into model features that match the model's
 * required signatures, and fills any gaps with typed defaults. encode keeps only the snapshot
 * entries the model requires whose built feature the required signature accepts. It then collects
 * the required signatures still unmatched and asks defaultFeature for a fallback for each one. If
 * any of them has no acceptable fallback the result is Unsupported; otherwise Success carries the
 * provided and the default features together with the names that were defaulted.
 */
package com.intellij.ml.llm.nextEdits.trigger.backend

import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelFeatureSnapshot
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPrimitiveValue
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureDeclaration
import com.jetbrains.mlapi.feature.FeatureSignature
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object NesTriggerModelFeatureEncoder {
  /**
   * Both outcomes list the required features that had to be imputed or could not be, by name.
   */
  sealed interface Result {
    val missingFeatureNames: List<String>

    data class Success(
      val features: Collection<Feature>,
      override val missingFeatureNames: List<String>,
    ) : Result

    data class Unsupported(
      override val missingFeatureNames: List<String>,
    ) : Result
  }

  fun encode(
    requiredFeaturesByName: Map<String, FeatureSignature>,
    snapshot: NextEditTriggerModelFeatureSnapshot,
  ): Result {
    // Entries the model does not require are dropped, as are values whose type the required
    // signature rejects, e.g. an IntValue for a feature declared as float.
    val providedFeatures = snapshot.values.mapNotNull { (name, value) ->
      val requiredSignature = requiredFeaturesByName[name] ?: return@mapNotNull null
      feature(name, value)?.takeIf { requiredSignature.isSupersetOf(it.signature) }
    }
    val providedFeaturesByName = providedFeatures.associateBy { it.signature.name }
    val missingSignatures = requiredFeaturesByName.values.filter { requiredSignature ->
      providedFeaturesByName[requiredSignature.name]?.signature?.let { requiredSignature.isSupersetOf(it) } != true
    }

    val defaultFeatures = missingSignatures.mapNotNull(::defaultFeature)
    // mapNotNull drops signatures with no acceptable fallback, so a smaller list means at least
    // one required feature cannot be filled.
    if (defaultFeatures.size != missingSignatures.size) {
      return Result.Unsupported(missingFeatureNames = missingSignatures.map { it.name })
    }

    return Result.Success(
      features = providedFeatures + defaultFeatures,
      missingFeatureNames = missingSignatures.map { it.name },
    )
  }

  /**
   * Builds a feature of the matching declared type under the snapshot's name for each kind of
   * primitive value.
   */
  private fun feature(name: String, value: NextEditTriggerModelPrimitiveValue): Feature? = when (value) {
    is NextEditTriggerModelPrimitiveValue.BooleanValue -> FeatureDeclaration.boolean(name).with(value.value)
    is NextEditTriggerModelPrimitiveValue.IntValue -> FeatureDeclaration.int(name).with(value.value)
    is NextEditTriggerModelPrimitiveValue.LongValue -> FeatureDeclaration.long(name).with(value.value)
    is NextEditTriggerModelPrimitiveValue.FloatValue -> FeatureDeclaration.float(name).with(value.value)
    is NextEditTriggerModelPrimitiveValue.DoubleValue -> FeatureDeclaration.double(name).with(value.value)
    is NextEditTriggerModelPrimitiveValue.StringValue -> FeatureDeclaration.string(name).with(value.value)
  }

  // Fallback values, tried in order, for required features that the snapshot does not provide.
  private val DEFAULT_IMPUTATIONS: List<(name: String) -> Feature> = listOf(
    { name -> FeatureDeclaration.float(name).with(Float.NaN) },
    { name -> FeatureDeclaration.double(name).with(Double.NaN) },
    { name -> FeatureDeclaration.int(name).with(0) },
    { name -> FeatureDeclaration.long(name).with(0L) },
    { name -> FeatureDeclaration.boolean(name).with(false) },
    { name -> FeatureDeclaration.string(name).with("") },
  )

  /**
   * Candidates are tried in list order and the first one the signature accepts wins, e.g. a double
   * signature rejects the float NaN and gets the double NaN; null when none fits.
   */
  private fun defaultFeature(signature: FeatureSignature): Feature? {
    return DEFAULT_IMPUTATIONS.firstNotNullOfOrNull { impute ->
      impute(signature.name)
        .takeIf { signature.isSupersetOf(it.signature) }
    }
  }

}

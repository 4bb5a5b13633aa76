/*
 * Loads a CatBoost model component asynchronously: it reads the model type from metadata, then on
 * the given executor checks platform support, loads model.cbm and pairs a converter with a
 * decision function chosen by that type.
 */
package com.jetbrains.mlapi.catboost

import ai.catboost.CatBoostModel
import com.jetbrains.mlapi.bundle.component.JvmBundleComponentLoader
import com.jetbrains.mlapi.catboost.decisionFunction.CatBoostClassifierDecisionFunction
import com.jetbrains.mlapi.catboost.decisionFunction.CatBoostRegressorDecisionFunction
import com.jetbrains.mlapi.catboost.decisionFunction.MLApi2CatBoostConverter
import com.jetbrains.mlapi.model.MLModel
import com.jetbrains.mlapi.model.pipeline.VFSNode
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object CatBoostModelComponentLoader : JvmBundleComponentLoader<MLModel<out Any>>() {
  override val name = "catboost"

  override fun doLoad(
    executor: ExecutorService,
    metadata: JsonObject,
    componentDirectory: VFSNode.Directory,
  ): CompletableFuture<MLModel<out Any>> {
    // This is read synchronously, so a missing "model_type" key or a non-primitive value throws
    // from doLoad itself rather than failing the returned future.
    val modelType = metadata.getValue("model_type").jsonPrimitive.content
    return CompletableFuture.supplyAsync({
      // This runs inside the task, so an unsupported platform completes the future exceptionally
      // with CatBoostCompatabilityException before the model file is read.
      MlApiCpuInfoService.assertCatBoostSupportsPlatform()
      val model = CatBoostModel.loadModel(
        componentDirectory.getFile("model.cbm").content,
      )
      val converter = MLApi2CatBoostConverter(model)
      // Rankers reuse the regressor decision function; an unknown type such as "multiclass" fails
      // the future with IllegalStateException.
      when (modelType) {
        "ranker" -> CatBoostRanker(converter, CatBoostRegressorDecisionFunction(model))
        "classifier" -> CatBoostClassifier(converter, CatBoostClassifierDecisionFunction(model))
        "regressor" -> CatBoostRegressor(converter, CatBoostRegressorDecisionFunction(model))
        else -> error("This catboost model type is not supported: $modelType")
      }
    }, executor)
  }
}

/*
 * Defines CatBoost-backed models as one sealed base whose subclasses differ only in result type:
 * the classifier returns ClassificationResult, while the regressor and the ranker each return
 * RegressionResult.
 */
package com.jetbrains.mlapi.catboost

import com.jetbrains.mlapi.catboost.decisionFunction.ClassifierDecisionFunction
import com.jetbrains.mlapi.catboost.decisionFunction.DecisionFunction
import com.jetbrains.mlapi.catboost.decisionFunction.MLApi2CatBoostConverter
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.model.MLModel
import com.jetbrains.mlapi.model.prediction.ClassificationResult
import com.jetbrains.mlapi.model.prediction.RegressionResult

/** A CatBoost model: the converter lays the features out as CatBoost rows, the decision function scores them. */
sealed class CatBoostMLModel<T>(
  private val converter: MLApi2CatBoostConverter,
  private val decisionFunction: DecisionFunction<T>,
) : MLModel<T> {
  /**
   * Taken from the same converter that lays out the rows.
   */
  override val requiredFeatures = converter.requiredFeatures

  /**
   * predict and predictBatch share the converter and the decision function, so an item scored
   * alone and one scored in a batch go through the same layout.
   */
  override fun predict(features: Collection<Feature>): T = decisionFunction.predict(converter.compileRow(features))

  override fun predictBatch(items: List<Collection<Feature>>): List<T> =
    decisionFunction.predictBatch(converter.compileRows(items))
}

/**
 * Only this subclass passes the predictingClasses check of ModelPipelineLoader.
 */
class CatBoostClassifier(converter: MLApi2CatBoostConverter, decisionFunction: ClassifierDecisionFunction) :
  CatBoostMLModel<ClassificationResult>(converter, decisionFunction)

/**
 * Shares its result type with CatBoostRanker, so only the class tells them apart.
 */
class CatBoostRegressor(converter: MLApi2CatBoostConverter, decisionFunction: DecisionFunction<RegressionResult>) :
  CatBoostMLModel<RegressionResult>(converter, decisionFunction)

/** Scores each item of a list, through [predictBatch]. */
class CatBoostRanker(converter: MLApi2CatBoostConverter, decisionFunction: DecisionFunction<RegressionResult>) :
  CatBoostMLModel<RegressionResult>(converter, decisionFunction)

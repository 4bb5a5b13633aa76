/*
 * Wraps a CatBoost model as a classifier that turns its raw outputs into ClassificationResult
 * values. Class names are parsed once at construction from the model's metadata JSON. Single-row
 * and batch prediction both pass the model's predictions through one shared converter, which
 * builds one result per object.
 */
package com.jetbrains.mlapi.catboost.decisionFunction

import ai.catboost.CatBoostModel
import ai.catboost.CatBoostPredictions

import com.jetbrains.mlapi.model.prediction.ClassificationResult

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class CatBoostClassifierDecisionFunction(private val model: CatBoostModel) : ClassifierDecisionFunction {
    private val predictedClasses = with (Json) {
        // getValue throws if the metadata lacks "class_params" or the JSON lacks "class_names", so
        // construction fails on such models.
        val classParams = decodeFromString<JsonObject>(model.metadata.getValue("class_params"))
        classParams.getValue("class_names").jsonArray.map { it.jsonPrimitive.content }
    }

    override fun getPredictedClasses(): List<String> = predictedClasses

    override fun predict(row: CatBoostRow): ClassificationResult {
        val prediction = checkNotNull(
            model.predict(
                row.numerical,
                row.categorical,
                row.text,
                row.embeddings,
            ),
        )
        // single() throws unless the model returned exactly one object.
        return classificationResultFromCatboostPrediction(prediction).single()
    }

    override fun predictBatch(
        rows: CatBoostRows,
    ): List<ClassificationResult> {
        val prediction = checkNotNull(model.predict(
            rows.numerical,
            rows.categorical,
            rows.text,
            rows.embeddings,
        ))
        return classificationResultFromCatboostPrediction(prediction)
    }

    private fun classificationResultFromCatboostPrediction(predictions: CatBoostPredictions):  List<ClassificationResult> {
        return (0 until predictions.objectCount).map { objectIndex ->
            check(predictedClasses.size > 1)
            val logitsArray: DoubleArray =
                if (predictedClasses.size == 2) {
                    // a binary model yields a single logit per object
                    check(predictions.predictionDimension == 1)
                    // For two classes the result gets a one-element logit array, not one logit per
                    // class.
                    doubleArrayOf(predictions.get(objectIndex, 0))
                } else {
                    // For example, three class names require three prediction values per object.
                    check(predictions.predictionDimension == predictedClasses.size)
                    predictions.copyObjectPredictions(objectIndex)
                }
            ClassificationResult.fromLogits(predictedClasses, logitsArray)
        }
    }
}

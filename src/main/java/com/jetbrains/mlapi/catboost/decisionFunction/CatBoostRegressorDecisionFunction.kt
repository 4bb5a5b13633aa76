/*
 * Runs a CatBoost model on one row or a batch of rows, and turns each object's single output value
 * into a RegressionResult through fromLogit.
 */
package com.jetbrains.mlapi.catboost.decisionFunction

import ai.catboost.CatBoostModel

import com.jetbrains.mlapi.model.prediction.RegressionResult

class CatBoostRegressorDecisionFunction(private val model: CatBoostModel) : DecisionFunction<RegressionResult> {
    override fun predict(row: CatBoostRow): RegressionResult {
        val prediction = checkNotNull(model.predict(
            row.numerical,
            row.categorical,
            row.text,
            row.embeddings,
        ))
        // A regressor must yield exactly one value per object; any other dimension throws
        // IllegalStateException with the dimension as its message.
        check(prediction.predictionDimension == 1) { prediction.predictionDimension }
        check(prediction.objectCount == 1) { prediction.objectCount }
        return RegressionResult.fromLogit(prediction.get(0, 0))
    }

    override fun predictBatch(rows: CatBoostRows): List<RegressionResult> {
         return checkNotNull(model.predict(
            rows.numerical,
            rows.categorical,
            rows.text,
            rows.embeddings,
        )).let { prediction ->
            check(prediction.predictionDimension == 1) { prediction.predictionDimension }
            // One output per input row is required so that index i maps to row i; for example, 3
            // rows need objectCount 3.
            check(prediction.objectCount == rows.size) { prediction.objectCount }
            rows.indices.map { RegressionResult.fromLogit(prediction.get(it, 0)) }
        }
    }
}

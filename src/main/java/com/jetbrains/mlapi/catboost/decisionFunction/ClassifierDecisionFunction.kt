/*
 * A decision function that yields class probabilities and can name the classes it predicts.
 */
package com.jetbrains.mlapi.catboost.decisionFunction

import com.jetbrains.mlapi.model.prediction.ClassificationResult

interface ClassifierDecisionFunction : DecisionFunction<ClassificationResult> {
    fun getPredictedClasses(): List<String>
}

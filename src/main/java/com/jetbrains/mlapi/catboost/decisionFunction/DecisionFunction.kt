/*
 * Scores a single CatBoost row, or a whole batch of rows.
 */
package com.jetbrains.mlapi.catboost.decisionFunction

interface DecisionFunction<T> {
    fun predict(row: CatBoostRow): T

    fun predictBatch(rows: CatBoostRows): List<T>
}

package com.jetbrains.mlapi.catboost.decisionFunction

/** One object's features in CatBoost's input layout. */
class CatBoostRow(
    val numerical: FloatArray,
    val categorical: Array<String?>,
    val text: Array<String?>,
    val embeddings: Array<FloatArray?>,
)

/** Several objects' features in CatBoost's input layout, one row each. */
class CatBoostRows(
    val numerical: Array<FloatArray>,
    val categorical: Array<Array<String?>>,
    val text: Array<Array<String?>>,
    val embeddings: Array<Array<FloatArray?>>,
) {
    val size: Int get() = numerical.size
    val indices: IntRange get() = numerical.indices
}

/*
 * Tests the ML API that loads and runs CatBoost models. Bundles are built as in-memory zips
 * holding a manifest and a model file, then loaded through ModelPipelineLoader.DEFAULT; single
 * models are loaded through CatBoostModelComponentLoader directly from an in-memory directory. The
 * tests check the bundled trigger model's manifest info and probabilities, regressor, ranker and
 * three-class outputs, the errors for bad bundles, and how signatures match features. Expected
 * probabilities are worked from the models' logits with sigmoid or softmax.
 */
package com.jetbrains.mlapi

import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.ai.completion.trigger.NesPolyglotTriggerModelHolder
import com.jetbrains.mlapi.bundle.ModelPipelineLoader
import com.jetbrains.mlapi.catboost.CatBoostModelComponentLoader
import com.jetbrains.mlapi.feature.FeatureDeclaration
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.PrimitiveType
import com.jetbrains.mlapi.feature.UnionFeatureSignature
import com.jetbrains.mlapi.feature.UnionType
import com.jetbrains.mlapi.model.MLModel
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import com.jetbrains.mlapi.model.pipeline.VFSNode
import com.jetbrains.mlapi.model.prediction.ClassificationResult
import com.jetbrains.mlapi.model.prediction.RegressionResult
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ExecutionException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.exp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MlApiTest {
  /**
   * get() blocks on the loader's future, so load failures surface as ExecutionException wrapping
   * the real cause.
   */
  private fun load(stream: InputStream): ModelPipeline<*> =
    ModelPipelineLoader.DEFAULT.load(stream, AppExecutorUtil.getAppExecutorService()).get()

  /**
   * !! fails fast when the test resource is absent.
   */
  private fun testModel(name: String) = javaClass.getResourceAsStream("/models/$name.cbm")!!.readBytes()

  /** A bundle of the test regressor under the given manifest. */
  private fun bundle(manifest: String?): InputStream {
    // The zip is built in memory; closing it through use writes the archive's end before the bytes
    // are read.
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
      manifest?.let { zip.putNextEntry(ZipEntry("manifest.json")); zip.write(it.toByteArray()) }
      // The model sits under "m", the directory regressorBundle's manifest names.
      zip.putNextEntry(ZipEntry("m/model.cbm"))
      zip.write(testModel("regressor"))
    }
    return ByteArrayInputStream(bytes.toByteArray())
  }

  /**
   * Only the loader name varies, so an unknown one can be tested against an otherwise valid
   * bundle.
   */
  private fun regressorBundle(loader: String) =
    bundle("""{"component": {"loader": "$loader", "directory": "m", "metadata": {"model_type": "regressor"}}}""")

  /**
   * Skips bundle and manifest, loading one model file by its model_type alone; the unchecked cast
   * means a wrong T fails only when a result is used.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> catboost(name: String, type: String): MLModel<T> = CatBoostModelComponentLoader.doLoad(
    AppExecutorUtil.getAppExecutorService(),
    buildJsonObject { put("model_type", type) },
    VFSNode.Directory(mutableMapOf("model.cbm" to VFSNode.File(testModel(name)))),
  ).get() as MLModel<T>

  private fun sigmoid(x: Double) = 1 / (1 + exp(-x))

  @Test
  fun `loads the bundled trigger model as a pipeline of class probabilities`() {
    // use closes the resource stream once loading has finished.
    val pipeline = NesPolyglotTriggerModelHolder.getStream().use(::load).predictingClasses()

    assertEquals("1.0.0", pipeline.info["version"])
    assertEquals(0.5, pipeline.info["threshold"])
    assertTrue((pipeline.info["languages_supported"] as List<*>).containsAll(listOf("java", "kotlin")))
    // Caret column 4 on a line of length 4 is the line end, the same case as offset 12 in the
    // service test, with logit 1.0.
    val features = listOf(
      FeatureDeclaration.int("caret_column").with(4),
      FeatureDeclaration.int("line_length").with(4),
      FeatureDeclaration.boolean("caret_at_line_end").with(true),
      FeatureDeclaration.int("line_count").with(2),
    )
    // No signature is missing, so these four features cover everything the model requires.
    assertEquals(emptyList<Any>(), pipeline.inputFeatures.selectMissingSignatures(features))
    val probabilities = pipeline.predict(features).probabilities
    // sigmoid(1.0) ≈ 0.731 for "true" and 1 - 0.731 ≈ 0.269 for "false".
    assertEquals(sigmoid(0.6 + 0.3 + 0.1), probabilities.getValue("true"), 1e-9)
    assertEquals(1 - sigmoid(1.0), probabilities.getValue("false"), 1e-9)
  }

  @Test
  fun `regressor and ranker score items with int, boolean and float features and an unused slot`() {
    // The two items give "a" and "b" as different number types, float and int against double and
    // long.
    val high = listOf(FeatureDeclaration.float("a").with(0.7f), FeatureDeclaration.int("b").with(11),
                      FeatureDeclaration.boolean("flag").with(true))
    val low = listOf(FeatureDeclaration.double("a").with(0.2), FeatureDeclaration.long("b").with(3L),
                     FeatureDeclaration.boolean("flag").with(false))

    assertEquals(RegressionResult(112.0), catboost<RegressionResult>("regressor", "regressor").predict(high))
    // The same model file loaded as a ranker is expected to score each item as the regressor does.
    val ranker = catboost<RegressionResult>("regressor", "ranker")
    assertEquals(listOf(RegressionResult(112.0), RegressionResult(1.0)), ranker.predictBatch(listOf(high, low)))
  }

  @Test
  fun `three-class classifier gives softmax probabilities`() {
    val x = FeatureDeclaration.float("x")
    val classifier = catboost<ClassificationResult>("three-classes", "classifier")

    // For x = 1 the expected logits are 1, 2 and 3, giving about 0.090, 0.245 and 0.665 after
    // softmax.
    val exps = listOf(1.0, 2.0, 3.0).map(::exp)
    // The batch keeps input order: the first result is for x = 1, the second for x = 0.
    val (one, zero) = classifier.predictBatch(listOf(listOf(x.with(1f)), listOf(x.with(0f))))
    listOf("a", "b", "c").forEachIndexed { i, name -> assertEquals(exps[i] / exps.sum(), one.probabilities.getValue(name), 1e-9) }
    // 1/3 for "c" at x = 0, as softmax gives when the logits are equal.
    assertEquals(1.0 / 3, zero.probabilities.getValue("c"), 1e-9)
    // A single prediction is expected to equal the matching batch result, compared by value.
    assertEquals(one, classifier.predict(listOf(x.with(1f))))
  }

  @Test
  fun `a bundle without a manifest, with an unknown loader or without class probabilities is refused`() {
    // The missing manifest is reported through the future, with manifest.json named in the cause's
    // message.
    val noManifest = assertThrows<ExecutionException> { load(bundle(manifest = null)) }
    assertTrue("manifest.json" in noManifest.cause!!.message!!)
    val unknownLoader = assertThrows<ExecutionException> { load(regressorBundle("onnx")) }
    // The message quotes the unknown loader name.
    assertTrue("'onnx'" in unknownLoader.cause!!.message!!)
    // The regressor bundle itself loads; only asking it for class probabilities throws, directly
    // rather than through the future.
    assertThrows<IllegalStateException> { load(regressorBundle("catboost")).predictingClasses() }
  }

  @Test
  fun `signatures hold the features whose every type they allow`() {
    val numeric = UnionFeatureSignature("n", UnionType(PrimitiveType.Float, PrimitiveType.Int32), null)
    // int fits because every type it declares is in {Float, Int32}; long does not.
    assertTrue(numeric.isSupersetOf(FeatureDeclaration.int("n")))
    assertFalse(numeric.isSupersetOf(FeatureDeclaration.long("n")))
    assertFalse(numeric.isSupersetOf(FeatureDeclaration.int("other")))
    // The test expects isSupersetOf not to be symmetric: a single-type declaration does not cover
    // the wider union.
    assertFalse(FeatureDeclaration.int("n").isSupersetOf(numeric))

    val set = FeatureSet.of(listOf(numeric, FeatureDeclaration.string("s")))
    // "s" is met by its string, but "n" given as a string does not fit the numeric signature, so
    // only that one is missing.
    assertEquals(listOf(numeric), set.selectMissingSignatures(listOf(FeatureDeclaration.string("s").with("x"),
                                                                      FeatureDeclaration.string("n").with("1"))))
  }
}

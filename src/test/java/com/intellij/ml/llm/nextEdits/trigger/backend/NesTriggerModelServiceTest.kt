/*
 * Tests the next-edit trigger model at two levels. Most tests create NesTriggerModelServiceImpl as
 * the IDE does and wait for its bundled model. They then set nes.trigger.model.* system properties
 * for policy, concurrency and timeout, and check both the decision and the single outcome the
 * reporter records. The rest build NesTriggerModel or ModelState.Loaded around a fake pipeline, or
 * call the feature encoder, to reach failures the bundled model never produces. Settings are
 * JVM-wide system properties, so tests that set them rely on the clean-up after each test, and
 * shadow outcomes are read only after the scope's background jobs are joined.
 */
package com.intellij.ml.llm.nextEdits.trigger.backend

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelBypassReason
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelBypassReason.*
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelFeatureSnapshot
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPolicyMode
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPrimitiveValue.*
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.ProviderUsefulnessPredictor.Usefulness
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.ml.llm.nextEdits.trigger.backend.NesTriggerModelServiceImpl.ModelState
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.feature.FeatureSet
import com.jetbrains.mlapi.feature.PrimitiveType
import com.jetbrains.mlapi.feature.UnionFeatureSignature
import com.jetbrains.mlapi.feature.UnionType
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import com.jetbrains.mlapi.model.prediction.ClassesProbabilities
import com.jetbrains.mlapi.model.prediction.ClassificationResult
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.exp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The fixture text has 28 characters over three lines, so offsets 4 and 12 both fall on its first
 * line, while text.length + 1 (29) lies past its end.
 */
class NesTriggerModelServiceTest {
  // Line 1 is 12 characters long; its end (12) scores 0.6 + 0.3 + 0.1 in the bundled model, its column 4 scores -0.8 + 0.3 + 0.1.
  private val text = "fun main() {\n  println(1)\n}\n"

  /**
   * Defaults to a java TYPING request, which the bundled model is expected to judge.
   */
  private fun request(offset: Int, language: String = "java", reason: NextEditTriggerReason = NextEditTriggerReason.TYPING) =
    BackendNextEditRequest(Language(language), reason, text, offset)

  /**
   * A null language sets the global key; policy("OFF", "kotlin") sets
   * nes.trigger.model.policy.kotlin, which the tests expect to win over the global one.
   */
  private fun policy(mode: String, language: String? = null) =
    System.setProperty("nes.trigger.model.policy" + (language?.let { ".$it" } ?: ""), mode)

  @AfterEach
  fun clearSettings() {
    // System properties outlive a test, so any nes.trigger.model.* key left set here would change
    // the policy, cap or timeout seen by the next test.
    System.getProperties().stringPropertyNames().filter { it.startsWith("nes.trigger.model.") }.forEach(System::clearProperty)
  }

  /** Runs [block] with the service as the IDE creates it, once the bundled model is in; waits for shadow evaluations. */
  private fun withService(block: suspend (NesTriggerModelServiceImpl, suspend () -> Unit) -> Unit) = runBlocking {
    // A SupervisorJob keeps one failing background evaluation from cancelling the others or the
    // scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val service = NesTriggerModelServiceImpl(scope)
    // Polls every 10 ms until the model has either loaded or failed.
    while (service.modelState.get() == ModelState.Loading) delay(10)
    // children is read when the lambda runs, so it joins only the jobs started by then; tests call
    // it after the evaluate they want to observe.
    block(service) { scope.coroutineContext.job.children.forEach { it.join() } }
    service.dispose()
    scope.cancel()
  }

  /**
   * A fresh reporter per call keeps outcomes from earlier requests out of the one returned; the
   * decision is asserted before the reporter is handed back.
   */
  private suspend fun NesTriggerModelServiceImpl.outcomes(request: BackendNextEditRequest, expected: Boolean) =
    NextEditProviderReporter().also { assertEquals(expected, evaluate(request, it)) }

  /** The bypass reason of a request that must go through. */
  private suspend fun NesTriggerModelServiceImpl.bypassOf(request: BackendNextEditRequest) =
    outcomes(request, true).triggerModelOutcomes.single().bypassReason

  /**
   * The same logistic map ClassificationResult uses for one logit over two classes, so expected
   * probabilities follow from the model's logit.
   */
  private fun sigmoid(x: Double) = 1 / (1 + exp(-x))

  @Test
  fun `ON blocks requests the model scores under its threshold`() = withService { service, _ ->
    policy("ON")
    // Offset 4 gives logit -0.4, so sigmoid(-0.4) ≈ 0.401 falls under the 0.5 threshold and the
    // request is expected to be refused.
    val blocked = service.outcomes(request(4), false).triggerModelOutcomes.single()
    // shadowBlocked is expected true under ON as well, marking that the model would block;
    // enforced says the block was applied.
    assertTrue(blocked.predictionAvailable && blocked.enforced && blocked.shadowBlocked)
    assertEquals(sigmoid(-0.4), blocked.usefulnessProbability!!, 1e-9)
    // Threshold and version match the bundle's manifest info that MlApiTest checks.
    assertEquals(listOf(0.5, "1.0.0", 0), listOf(blocked.threshold, blocked.modelVersion, blocked.missingFeatureCount))
    // Only presence is checked, since timings vary from run to run.
    assertNotNull(blocked.inferenceDurationMs)
    assertNotNull(blocked.featurePreparationDurationMs)

    // Offset 12 is the line end, with logit 1.0, so sigmoid(1.0) ≈ 0.731 reaches the threshold and
    // the request passes.
    val passed = service.outcomes(request(12), true).triggerModelOutcomes.single()
    assertEquals(sigmoid(1.0), passed.usefulnessProbability!!, 1e-9)
    // enforced is expected only on a blocked request, and shadowBlocked only when the score is
    // under the threshold.
    assertFalse(passed.enforced || passed.shadowBlocked)
  }

  @Test
  fun `SHADOW lets the request through and reports in the background, dropped or timed out`() = withService { service, shadowEnd ->
    policy("SHADOW")
    // A cap of 1 lets this one background evaluation start.
    System.setProperty("nes.trigger.model.maxConcurrentShadowEvaluations", "1")
    // The request goes through even though offset 4 scores under the threshold.
    val reporter = service.outcomes(request(4), true)
    // The outcome is recorded by the background job, so the reporter is read only after joining
    // it.
    shadowEnd()
    val outcome = reporter.triggerModelOutcomes.single()
    // In SHADOW the would-be block is recorded but never enforced.
    assertTrue(outcome.predictionAvailable && outcome.shadowBlocked && !outcome.enforced)

    // A cap of 0 leaves no room, so the evaluation is expected to be dropped and reported at once,
    // which is why bypassOf can read the outcome without joining.
    System.setProperty("nes.trigger.model.maxConcurrentShadowEvaluations", "0")
    assertEquals(SHADOW_EVALUATION_DROPPED, service.bypassOf(request(4)))
    System.setProperty("nes.trigger.model.maxConcurrentShadowEvaluations", "1")
    // A 0 ms timeout is expected to expire before the model answers.
    System.setProperty("nes.trigger.model.evaluationTimeoutMs", "0")
    val timedOut = service.outcomes(request(4), true)
    // Under SHADOW the timeout is reported by the background job, so it is joined first.
    shadowEnd()
    assertEquals(EVALUATION_TIMEOUT, timedOut.triggerModelOutcomes.single().bypassReason)
    policy("ON")
    // Under ON a timeout is expected to let the request through too, with the outcome reported
    // before evaluate returns.
    assertEquals(EVALUATION_TIMEOUT, service.bypassOf(request(4)))
  }

  @Test
  fun `OFF reports nothing, a language overrides the policy and a direct call bypasses the model`() = withService { service, _ ->
    policy("ON")
    // The request below uses id "Kotlin" while the key uses "kotlin", so the test expects the
    // language override to match regardless of case.
    policy("OFF", language = "kotlin")
    // OFF is expected to skip the model without recording any outcome.
    assertEquals(emptyList<Any>(), service.outcomes(request(4, language = "Kotlin"), true).triggerModelOutcomes)
    // Global ON still applies to this java request, yet a direct call is expected to pass with a
    // DIRECT_CALL outcome and providerRequestStarted false.
    val direct = service.outcomes(request(4, reason = NextEditTriggerReason.DIRECT_CALL), true).triggerModelOutcomes.single()
    assertEquals(DIRECT_CALL to false, direct.bypassReason to direct.providerRequestStarted)
  }

  @Test
  fun `requests the service can't judge go through with the reason`() = withService { service, _ ->
    policy("ON")
    // No cobol-specific policy is set, so global ON applies and the language is refused as
    // unsupported.
    assertEquals(UNSUPPORTED_LANGUAGE, service.bypassOf(request(4, language = "cobol")))
    // Offset 29 lies past the 28-character text, so no feature snapshot can be built.
    assertEquals(FEATURE_SNAPSHOT_UNAVAILABLE, service.bypassOf(request(text.length + 1)))
    // withService disposes again after this block, so a second dispose also runs in this test.
    service.dispose()
    assertEquals(MODEL_LOAD_ERROR, service.bypassOf(request(4)))
  }

  /**
   * A pipeline whose prediction is whatever onPredict does, with no input features, so tests can
   * make inference succeed, throw or close the model mid-call; closed records whether close ran.
   */
  private class TestPipeline(val onPredict: () -> ClassesProbabilities) : ModelPipeline<ClassesProbabilities> {
    var closed = false
    override val inputFeatures = FeatureSet.of(emptyList())
    override val info = emptyMap<String, Any?>()
    override fun predict(features: Collection<Feature>) = onPredict()
    override fun predictingClasses() = this
    override fun close() { closed = true }
  }

  /**
   * Defaults to no required features, so the encoder has nothing to check before prediction.
   */
  private fun loaded(pipeline: ModelPipeline<ClassesProbabilities>, requiredFeaturesByName: Map<String, UnionFeatureSignature> = emptyMap()) =
    ModelState.Loaded(pipeline, requiredFeaturesByName, setOf("java"), "test", 0.5)

  /**
   * Drives NesTriggerModel directly in mode ON at offset 4, with no service and no system
   * properties, and requires every failure case to still rate the request Useful.
   */
  private fun bypassOf(state: ModelState): NextEditTriggerModelBypassReason? = runBlocking {
    val reporter = NextEditProviderReporter()
    val model = NesTriggerModel(request(4), reporter, AtomicReference(state), NextEditTriggerModelPolicyMode.ON)
    assertEquals(Usefulness.Useful, model.isUseful())
    reporter.triggerModelOutcomes.single().bypassReason
  }

  @Test
  fun `a model that can't predict lets the request through with the reason`() {
    // No snapshot provides "e", so requiring this embedding is expected to stop the evaluation
    // before prediction.
    val embedding = UnionFeatureSignature("e", UnionType(PrimitiveType.EmbeddingFloat(null)), null)
    assertEquals(MODEL_LOADING, bypassOf(ModelState.Loading))
    // onPredict throws, so reaching predict would report INFERENCE_ERROR; FEATURE_SCHEMA_MISMATCH
    // shows the check happens first.
    assertEquals(FEATURE_SCHEMA_MISMATCH, bypassOf(loaded(TestPipeline { error("unused") }, mapOf("e" to embedding))))
    // A throwing pipeline is expected to be turned into a bypass, not a failed request.
    assertEquals(INFERENCE_ERROR, bypassOf(loaded(TestPipeline { error("native failure") })))
  }

  @Test
  fun `a model closes once no prediction uses it`() {
    // lateinit lets the pipeline's lambda refer to the state it is built into.
    lateinit var state: ModelState.Loaded
    // requestClose runs while this prediction still holds the model.
    val pipeline = TestPipeline {
      state.requestClose()
      ClassificationResult(mapOf("true" to 0.9))
    }
    state = loaded(pipeline)
    // The prediction in flight completes even though close was requested during it.
    assertNotNull(state.predict(emptyList()))
    // The pipeline is closed once that prediction ends, not when close was requested.
    assertTrue(pipeline.closed)
    // After closing, predict gives null instead of touching the closed pipeline.
    assertNull(state.predict(emptyList()))
    // A state whose pipeline has closed is expected to bypass the model as MODEL_UNAVAILABLE.
    assertEquals(MODEL_UNAVAILABLE, bypassOf(state))
  }

  @Test
  fun `the encoder keeps fitting features and imputes the others in order`() {
    // The numeric union admits every number type and Boolean, but not String.
    val numeric = UnionType(PrimitiveType.Float, PrimitiveType.Double, PrimitiveType.Boolean, PrimitiveType.Int32, PrimitiveType.Int64)
    val required = listOf(
      UnionFeatureSignature("kept", numeric, null),
      UnionFeatureSignature("wrongType", numeric, null),
      UnionFeatureSignature("text", UnionType(PrimitiveType.String), null),
      UnionFeatureSignature("long", UnionType(PrimitiveType.Int64), null),
    ).associateBy { it.name }
    // "wrongType" has a String value its numeric signature does not allow, and "notRequired"
    // matches no signature.
    val snapshot = NextEditTriggerModelFeatureSnapshot(mapOf(
      "kept" to IntValue(3), "wrongType" to StringValue("3"), "notRequired" to BooleanValue(true),
    ))

    // The cast fails the test if encoding does not succeed.
    val result = NesTriggerModelFeatureEncoder.encode(required, snapshot) as NesTriggerModelFeatureEncoder.Result.Success
    // Missing names follow the required order, and the unrequired feature is dropped without being
    // counted.
    assertEquals(listOf("wrongType", "text", "long"), result.missingFeatureNames)
    // Each feature is turned into its string form; an unexpected kind keeps the object itself, so
    // the comparison below fails.
    val values = result.features.associate { feature ->
      feature.name to when (feature) {
        is Feature.Integer -> feature.integerAsString
        is Feature.Floating -> feature.floatingAsString
        is Feature.String -> feature.stringValue
        else -> feature
      }
    }
    // "kept" keeps its 3, while imputed values depend on the signature: NaN for the numeric union,
    // "" for String and 0 for Int64.
    assertEquals(mapOf("kept" to "3", "wrongType" to "NaN", "text" to "", "long" to "0"), values)
  }
}

/*
 * Reads the trigger model's settings from JVM system properties, with defaults, on every access,
 * so a changed property takes effect on the next read.
 */
package com.intellij.ml.llm.nextEdits.backend.settings

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.NextEditTriggerModelPolicyMode
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Settings, read from JVM system properties on each use. */
object BackendNextEditFeatureToggles {
  object TriggerModel {
    private const val PREFIX = "nes.trigger.model"

    val featureSnapshotTimeout: Duration get() = Integer.getInteger("$PREFIX.featureSnapshotTimeoutMs", 100).milliseconds
    val evaluationTimeout: Duration get() = Integer.getInteger("$PREFIX.evaluationTimeoutMs", 500).milliseconds
    val maxConcurrentShadowEvaluations: Int get() = Integer.getInteger("$PREFIX.maxConcurrentShadowEvaluations", 2)

    /** The language's own policy (`nes.trigger.model.policy.<language id>`) overrides the global one. */
    fun effectivePolicyMode(language: Language): NextEditTriggerModelPolicyMode {
      // With language id "JAVA" the key is nes.trigger.model.policy.java; when that is unset, the
      // global key is read, which defaults to SHADOW.
      val mode = System.getProperty("$PREFIX.policy.${language.id.lowercase(Locale.ROOT)}")
                 ?: System.getProperty("$PREFIX.policy", NextEditTriggerModelPolicyMode.SHADOW.name)
      // Values are matched ignoring case, so "shadow" works; an unknown name makes valueOf throw
      // IllegalArgumentException.
      return NextEditTriggerModelPolicyMode.valueOf(mode.uppercase(Locale.ROOT))
    }
  }
}

/*
 * Turns a zipped model bundle into a ModelPipeline. The zip is read into an in-memory directory
 * tree, and the manifest names a component loader and a directory. The loader's future is then
 * wrapped with the manifest's info, converted to plain values. Exceptions thrown while the bundle
 * is read and parsed come back as a failed future instead of being thrown.
 */
package com.jetbrains.mlapi.bundle

import com.jetbrains.mlapi.bundle.component.JvmBundleComponentLoader
import com.jetbrains.mlapi.catboost.CatBoostClassifier
import com.jetbrains.mlapi.catboost.CatBoostModelComponentLoader
import com.jetbrains.mlapi.feature.Feature
import com.jetbrains.mlapi.model.MLModel
import com.jetbrains.mlapi.model.pipeline.ModelPipeline
import com.jetbrains.mlapi.model.pipeline.VFSNode
import com.jetbrains.mlapi.model.prediction.ClassesProbabilities
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Loads a model bundle: a zip whose `manifest.json` holds the pipeline's `info` and its `component`,
 * the `loader` that reads the model from the bundle's `directory`, with the component's `metadata`.
 */
class ModelPipelineLoader(private val componentLoaders: List<JvmBundleComponentLoader<out MLModel<*>>>) {
  fun load(stream: InputStream, executor: ExecutorService): CompletableFuture<ModelPipeline<*>> = try {
    val bundle = readBundle(stream)
    // getFile throws FileNotFoundException when the bundle root has no manifest; the bytes are
    // decoded as UTF-8.
    val manifest = Json.parseToJsonElement(bundle.getFile(MANIFEST).content.decodeToString()).jsonObject
    // getValue throws NoSuchElementException for a missing key, so component, loader and directory
    // are required, while info and metadata are optional.
    val component = manifest.getValue("component").jsonObject
    val loaderName = component.getValue("loader").jsonPrimitive.content
    // The first loader whose name matches wins, so a duplicate name shadows any later loader.
    val loader = componentLoaders.find { it.name == loaderName } ?: error("No bundle component loader named '$loaderName'")
    val directoryName = component.getValue("directory").jsonPrimitive.content
    val directory = bundle.children[directoryName] as? VFSNode.Directory ?: error("No component directory '$directoryName'")
    val info = manifest["info"]?.jsonObject?.mapValues { plain(it.value) } ?: emptyMap()
    loader.doLoad(executor, component["metadata"]?.jsonObject ?: JsonObject(emptyMap()), directory)
      .thenApply { model -> BundlePipeline(model, info) }
  }
  catch (e: Exception) {
    CompletableFuture.failedFuture(e)
  }

  private fun readBundle(stream: InputStream): VFSNode.Directory {
    val root = VFSNode.Directory()
    val zip = ZipInputStream(stream)
    while (true) {
      // nextEntry returns null after the last entry, which ends the loop with the tree complete.
      val entry = zip.nextEntry ?: return root
      if (entry.isDirectory) continue
      val path = entry.name.split('/')
      // For "model/weights.bin" this finds or creates directory "model" under the root and stores
      // "weights.bin" in it; a file already stored under a directory's name fails the cast.
      val parent = path.dropLast(1).fold(root) { directory, name ->
        directory.children.getOrPut(name) { VFSNode.Directory() } as VFSNode.Directory
      }
      parent.children[path.last()] = VFSNode.File(zip.readBytes())
    }
  }

  /**
   * Integral JSON numbers become Long and others Double, so 3 becomes 3L and 2.5 stays 2.5, while
   * the string "3" stays a String.
   */
  private fun plain(element: JsonElement): Any? = when (element) {
    JsonNull -> null
    is JsonPrimitive -> if (element.isString) element.content
                        else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
    is JsonArray -> element.map(::plain)
    is JsonObject -> element.mapValues { plain(it.value) }
  }

  /**
   * Exposes a loaded model as a pipeline; after close, every predict call fails with
   * IllegalStateException.
   */
  private class BundlePipeline<T>(model: MLModel<T>, override val info: Map<String, Any?>) : ModelPipeline<T> {
    // Dropped on close: the CatBoost model's native memory is freed once it is collected.
    @Volatile
    private var model: MLModel<T>? = model

    /**
     * Read from the constructor argument, so it stays available after close.
     */
    override val inputFeatures = model.requiredFeatures

    override fun predict(features: Collection<Feature>): T = checkNotNull(model) { "The model pipeline is closed" }.predict(features)

    /**
     * Only a CatBoostClassifier passes, and its ClassificationResult implements
     * ClassesProbabilities, so the unchecked cast holds; after close the check fails as well.
     */
    @Suppress("UNCHECKED_CAST")
    override fun predictingClasses(): ModelPipeline<ClassesProbabilities> {
      check(model is CatBoostClassifier) { "The bundle's model does not predict class probabilities: $model" }
      return this as ModelPipeline<ClassesProbabilities>
    }

    override fun close() {
      model = null
    }
  }

  companion object {
    private const val MANIFEST = "manifest.json"

    /**
     * The default loader knows only the CatBoost component loader.
     */
    val DEFAULT = ModelPipelineLoader(listOf(CatBoostModelComponentLoader))
  }
}

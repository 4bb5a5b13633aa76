package com.jetbrains.mlapi.bundle.component

import com.jetbrains.mlapi.model.pipeline.VFSNode
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import kotlinx.serialization.json.JsonObject

/** Loads a bundle's component of the kind [name] from its directory. */
abstract class JvmBundleComponentLoader<T> {
  abstract val name: String

  abstract fun doLoad(executor: ExecutorService, metadata: JsonObject, componentDirectory: VFSNode.Directory): CompletableFuture<T>
}

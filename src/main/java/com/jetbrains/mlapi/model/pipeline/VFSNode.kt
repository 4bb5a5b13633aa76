/*
 * An in-memory file tree in which directories map names to files or directories; getFile rejects
 * missing names and subdirectories with FileNotFoundException.
 */
package com.jetbrains.mlapi.model.pipeline

import java.io.FileNotFoundException

/** The files of a model bundle. */
sealed interface VFSNode {
  class File(val content: ByteArray) : VFSNode

  class Directory(val children: MutableMap<String, VFSNode> = mutableMapOf()) : VFSNode {
    fun getFile(name: String): File = children[name] as? File ?: throw FileNotFoundException(name)
  }
}

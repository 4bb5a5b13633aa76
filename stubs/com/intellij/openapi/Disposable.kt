// Stand-in for the IntelliJ Platform's com.intellij.openapi.Disposable: the host is not part of this project.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}

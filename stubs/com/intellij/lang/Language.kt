// Stand-in for the IntelliJ Platform's com.intellij.lang.Language: only the language's id.
package com.intellij.lang

class Language(val id: String)

/*
 * Decides once per process whether CatBoost inference can run, from the lowercased os.name and
 * os.arch properties and, for x86 on Linux, the SSE4.2 flag in /proc/cpuinfo. The loader calls
 * assertCatBoostSupportsPlatform, which throws whenever the cached result is false.
 */
package com.jetbrains.mlapi.catboost

import java.nio.file.Paths
import java.util.Locale
import kotlin.io.path.bufferedReader

internal object MlApiCpuInfoService {
  /**
   * Checks if everything is okay for CatBoost inference support
   */
  val isCompatible by lazy {
    // Only x86_64/amd64 need SSE4.2; for example, Linux on aarch64 passes on the platform check
    // alone without reading cpuinfo.
    isSupportedPlatform() && (arch !in setOf("x86_64", "amd64") || hasSse42())
  }

  /**
   * @throws CatBoostCompatabilityException if CatBoost is not supported on current platform
   */
  fun assertCatBoostSupportsPlatform() {
    if (!isCompatible) {
      throw CatBoostCompatabilityException(osName, arch)
    }
  }

  private val osName: String by lazy {
    System.getProperty("os.name").lowercase(Locale.ROOT)
  }

  private val arch: String by lazy {
    System.getProperty("os.arch").lowercase(Locale.ROOT)
  }

  private val isLinux: Boolean get() = osName.contains("linux")
  private val isMac: Boolean get() = osName.contains("mac") || osName.contains("darwin")
  /**
   * This is also true for "darwin"; isSupportedPlatform tests isMac first, so macOS is not classed
   * as Windows.
   */
  private val isWindows: Boolean get() = osName.contains("win")

  private fun isSupportedPlatform(): Boolean {
    val supportedMacArch = setOf("x86_64", "amd64", "arm64", "aarch64")
    val supportedLinuxArch = setOf("x86_64", "amd64", "aarch64", "arm64")
    val supportedWinArch = setOf("x86_64", "amd64")
    return when {
      isMac -> arch in supportedMacArch
      isLinux -> arch in supportedLinuxArch
      isWindows -> arch in supportedWinArch
      else -> false
    }
  }

  private fun hasSse42(): Boolean {
    if (!isLinux) {
      // SSE4.2 is only checked on Linux; other platforms are assumed to support it.
      return true
    }
    val cpuFlags = getCpuFlagsLinux()
    if (cpuFlags.isEmpty()) {
      // might be an error reading /proc/cpuinfo
      return true
    } else {
      return "sse42" in cpuFlags
    }
  }

  private fun getCpuFlagsLinux(): List<String> {
    // Any failure opening or reading the file yields an empty list, which hasSse42 treats as
    // supported.
    return runCatching {
      Paths
        .get("/proc/cpuinfo")
        .bufferedReader()
        .use { reader ->
          reader
            .lineSequence()
            .find { it.startsWith("flags") }
            ?.replace(Regex("flags\\s*:\\s*"), "")
            ?.split(" ")
            ?.map { it.trim().lowercase().replace(Regex("[-._]"), "") } // normalize
        }
    }.getOrNull() ?: emptyList()
  }
}

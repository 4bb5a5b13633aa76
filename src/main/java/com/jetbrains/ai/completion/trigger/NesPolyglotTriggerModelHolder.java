/*
 * Opens a resource bundled on the classpath through this class's class loader and hands the stream
 * to the caller, who must close it.
 */
package com.jetbrains.ai.completion.trigger;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class NesPolyglotTriggerModelHolder {
  public static final String RESOURCE_PATH = "nes-trigger-polyglot-1.0.0";

  public static @NotNull InputStream getStream() throws FileNotFoundException {
    var loader = NesPolyglotTriggerModelHolder.class.getClassLoader();
    var stream = loader.getResourceAsStream(RESOURCE_PATH);
    // A missing resource yields null, which is turned into a FileNotFoundException naming the
    // path.
    if (stream == null) {
      throw new FileNotFoundException(RESOURCE_PATH);
    }
    return stream;
  }
}

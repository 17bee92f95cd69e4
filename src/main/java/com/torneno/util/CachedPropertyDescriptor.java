package com.torneno.util;

import java.lang.reflect.Method;

/**
 * A bean property's setter, held by a strong reference once introspection has found it.
 */
public final class CachedPropertyDescriptor {

  private final Method cachedWriteMethod;

  CachedPropertyDescriptor(final Method writeMethod) {
    this.cachedWriteMethod = writeMethod;
  }

  /**
   * @return the property's setter, or null when the property is read-only
   */
  public Method getCachedWriteMethod() {
    return cachedWriteMethod;
  }
}

package com.torneno.util;

import java.io.InputStream;

/**
 * Loads classes and resources through the thread's context class loader, or through the loader
 * of this library when the thread has none.
 */
public final class ClassLoaderUtils {

  private ClassLoaderUtils() {
  }

  private static ClassLoader getClassLoader() {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (loader == null) ? ClassLoaderUtils.class.getClassLoader() : loader;
  }

  /**
   * @param className fully qualified (binary) name of the class
   * @return the loaded class
   * @throws ClassNotFoundException when no class of that name can be found
   */
  public static Class<?> loadClassFromClasspath(final String className) throws ClassNotFoundException {
    return Class.forName(className, true, getClassLoader());
  }

  /**
   * @param resourceName name of the resource, relative to the classpath root
   * @return a stream on the resource, or null when there is none of that name
   */
  public static InputStream loadResourceFromClasspath(final String resourceName) {
    return getClassLoader().getResourceAsStream(resourceName);
  }
}

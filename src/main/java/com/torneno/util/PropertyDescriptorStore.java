package com.torneno.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caches the bean property descriptors of each class, so that a class is introspected once.
 */
public final class PropertyDescriptorStore {

  private static final ConcurrentMap<Class<?>, Map<String, CachedPropertyDescriptor>> STORE =
      new ConcurrentHashMap<Class<?>, Map<String, CachedPropertyDescriptor>>();

  private PropertyDescriptorStore() {
  }

  /**
   * @param beanClass the class holding the property
   * @param name the property's name
   * @return the property's descriptor, or null when the class has no property of that name
   * @throws IntrospectionException when the class cannot be introspected
   */
  public static CachedPropertyDescriptor getPropertyDescriptor(final Class<?> beanClass, final String name)
      throws IntrospectionException {
    Map<String, CachedPropertyDescriptor> descriptors = STORE.get(beanClass);
    if (descriptors == null) {
      descriptors = new HashMap<String, CachedPropertyDescriptor>();
      for (final PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
        descriptors.put(pd.getName(), new CachedPropertyDescriptor(pd.getWriteMethod()));
      }
      STORE.putIfAbsent(beanClass, descriptors);
    }
    return descriptors.get(name);
  }
}

package com.torneno.services;

import com.torneno.util.CachedPropertyDescriptor;
import com.torneno.util.ClassLoaderUtils;
import com.torneno.util.PropertyDescriptorStore;

import java.beans.IntrospectionException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.log4j.Logger;

/**
 * Metadata container for service configuration information. ServiceInfo objects are
 * wrappers for ServiceConfiguration objects.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ServiceInfo {

  /** Logger. */
  private static final Logger LOG = Logger.getLogger(ServiceInfo.class);

  // Constants for primitive keys
  private static final String STRINGKEY = "String";
  /**
   * Keys are the exact type names written in a configuration. Lookup is case-sensitive, so "Int"
   * is treated as a class name, not as int.
   */
  private static final String PRIMITIVECHARACTERKEY = "char";
  private static final String PRIMITIVEBYTEKEY = "byte";
  private static final String PRIMITIVESHORTKEY = "short";
  private static final String PRIMITIVEINTEGERKEY = "int";
  private static final String PRIMITIVELONGKEY = "long";
  private static final String PRIMITIVEFLOATKEY = "float";
  private static final String PRIMITIVEDOUBLEKEY = "double";
  private static final String PRIMITIVEBOOLEANKEY = "boolean";
  private static final String CHARACTERKEY = "Character";
  private static final String BYTEKEY = "Byte";
  private static final String SHORTKEY = "Short";
  private static final String INTEGERKEY = "Integer";
  private static final String LONGKEY = "Long";
  private static final String FLOATKEY = "Float";
  private static final String DOUBLEKEY = "Double";
  private static final String BOOLEANKEY = "Boolean";
  private final ServiceConfiguration config;
  private Class<?> factoryClass = null;
  private Method factoryMethod = null;
  private Class<?>[] functionSignature = null;
  private Object[] functionParameters = null;
  /**
   * Each no* flag records that the configuration lacks that item, so a null result is remembered
   * and the lookup is not repeated on every call.
   */
  private boolean noFactory = false;
  private boolean noParameters = false;
  private boolean noServiceClass = false;
  private Class<?> serviceClass = null;
  private boolean noInterfaceClass = false;
  private Class<?> interfaceClass = null;
  private Constructor<?> constructor = null;
  private Object singletonInstance = null;

  /**
   * Shared across all instances and threads. Class names added on demand are never removed.
   */
  private static final ConcurrentMap<String, Class<?>> typeCache = new ConcurrentHashMap<>();

  static {
    typeCache.put(STRINGKEY, String.class);
    typeCache.put(PRIMITIVECHARACTERKEY, char.class);
    typeCache.put(PRIMITIVEBYTEKEY, byte.class);
    typeCache.put(PRIMITIVESHORTKEY, short.class);
    typeCache.put(PRIMITIVEINTEGERKEY, int.class);
    typeCache.put(PRIMITIVELONGKEY, long.class);
    typeCache.put(PRIMITIVEFLOATKEY, float.class);
    typeCache.put(PRIMITIVEDOUBLEKEY, double.class);
    typeCache.put(PRIMITIVEBOOLEANKEY, boolean.class);
    typeCache.put(CHARACTERKEY, Character.class);
    typeCache.put(BYTEKEY, Byte.class);
    typeCache.put(SHORTKEY, Short.class);
    typeCache.put(INTEGERKEY, Integer.class);
    typeCache.put(LONGKEY, Long.class);
    typeCache.put(FLOATKEY, Float.class);
    typeCache.put(DOUBLEKEY, Double.class);
    typeCache.put(BOOLEANKEY, Boolean.class);
  }

  /**
   * Utility method to obtain class objects from string keys of primitives, their wrappers and String.
   * Any other key is loaded as a class name from the classpath and cached.
   */
  private static final Class<?> getClassForKey(String key) {
    Class<?> c = typeCache.get(key);
    if (c == null) {
      try {
        c = ClassLoaderUtils.loadClassFromClasspath(key);
        // putIfAbsent returns the earlier entry if another thread cached this key first, so every
        // caller ends up with the same Class. Null means our value was stored.
        c = typeCache.putIfAbsent(key, c);
        if (c == null) {
          // Re-read so the method returns whatever the map now holds.
          c = typeCache.get(key);
        }
      } catch (ClassNotFoundException e) {
        // A missing class becomes an unchecked exception, and the original cause is not attached.
        throw new UnsupportedOperationException("Type key <" + key + "> not valid");
      }
    }
    return c;
  }

  /**
   * Constructor.
   *
   * @param config the wrapped service configuration
   */
  public ServiceInfo(ServiceConfiguration config) {
    this.config = config;
  }

  public final ServiceConfiguration getConfig() {
    return config;
  }

  public final Class<?> getFactoryClass() throws ClassNotFoundException {
    // The factory class is loaded at most once. A failed load is not cached, so every later call
    // tries again and throws again.
    if (factoryClass==null && !noFactory) {
      // Retrieve the Class object based on name specified in the configuration
      if (config.getFactoryName() == null) {
        factoryClass = null;
        noFactory = true;
      } else {
        try {
        factoryClass = ClassLoaderUtils.loadClassFromClasspath(config.getFactoryName());
        } catch (ClassNotFoundException e) {
          LOG.error(e, e);
          // The original stack trace survives only in the log, because the new exception has no
          // cause.
          throw new ClassNotFoundException("Factory class not found: " + e.getMessage());
        }
      }
    }

    return(factoryClass);
  }

  /**
   * Obtain the service class contained within this metadata structure.
   * If no service class is configured, the class returned will be the return type of
   * the factory method used to produce the object.
   */
  public final Class<?> getEffectiveServiceClass()
    throws NoSuchMethodException, ClassNotFoundException {

    Class<?> effectiveServiceClass = getServiceClass();

    // For example, a configuration with a factory and no class yields the return type of the
    // factory method.
    if (effectiveServiceClass == null) {
      // If the service has no class, fall back to the factory method's return type.
      Method factoryMethod = getFactoryMethod();
      if (factoryMethod != null) {
        effectiveServiceClass = factoryMethod.getReturnType();
      }
    }
    return(effectiveServiceClass);
  }

  /**
   * Obtains the service interface: the explicitly configured interface if any, otherwise the factory
   * method's return type or the service class if it is an interface, otherwise its first implemented
   * interface, or null if it implements none.
   */
  public Class<?> getServiceInterface() {
    try {
      Class<?> service = getInterfaceClass();

      if (service != null) {
        return (service);
      }
      // When both are configured, the factory takes priority over the service class.
      Class<?> staticFactory = getFactoryClass();
      if (staticFactory != null) {
        Method factoryMethod = getFactoryMethod();
        service = factoryMethod.getReturnType();
      } else {
        service = getServiceClass();
      }
      // With neither a factory nor a class, service is null here. The NullPointerException is
      // caught below and rethrown as IllegalStateException.
      if (service.isInterface())
        return service;
      else {
        // Only directly declared interfaces count, in declaration order. For example, class A
        // implements X, Y gives X, and interfaces of superclasses are ignored.
        Class<?>[] interfaces = service.getInterfaces();
        if (interfaces == null || interfaces.length == 0)
          return null;
        else
          return interfaces[0];
      }
    } catch (Exception e) {
      // Every lookup failure, checked or not, reaches callers as IllegalStateException with the
      // configuration in the message.
      throw new IllegalStateException("Invalid service config. " + this,e);
    }
  }

  /**
   * Obtain the interface configured for the object being produced by
   * this metadata structure.
   */
  private final Class<?> getInterfaceClass() throws ClassNotFoundException {
    // Same caching as getFactoryClass, except that this failure keeps its cause.
    if (!noInterfaceClass && interfaceClass==null) {
      // Retrieve the Class object based on class name specified in the configuration
      if (config.getInterfaceName() == null) {
        interfaceClass = null;
        noInterfaceClass = true;
      } else {
        try {
          interfaceClass = ClassLoaderUtils.loadClassFromClasspath(config.getInterfaceName());
        } catch (ClassNotFoundException e) {
          throw new ClassNotFoundException("Interface class not found. config=" + config,e);
        }
      }
    }
    return(interfaceClass);
  }

  /**
   * Obtain the service class contained within this metadata structure.
   * If no class name is configured, for example when the service is produced
   * by a factory method, this method returns null.
   */

  public final Class<?> getServiceClass() throws ClassNotFoundException {
    if (!noServiceClass && serviceClass==null) {
      // Retrieve the Class object based on class name specified in the configuration
      if (config.getClassName() == null) {
        serviceClass = null;
        noServiceClass = true;
      } else {
        try {
          serviceClass = ClassLoaderUtils.loadClassFromClasspath(config.getClassName());
        } catch (ClassNotFoundException e) {
          LOG.error(e, e);
          throw new ClassNotFoundException("Service class not found.  " + e.getMessage());
        }
      }
    }
    return(serviceClass);
  }

  /**
   * Retrieve the Constructor object associated with this metadata structure.
   */
  public final Constructor<?> getConstructor()
    throws ClassNotFoundException, NoSuchMethodException {
    // Cached once found. With no service class configured, this returns null on every call.
    if (constructor == null) {
      Class<?> serviceClass = getServiceClass();
      if (serviceClass != null) {
        // Requires an accessible constructor whose parameter types exactly match the configured
        // signature.
        constructor =
            ConstructorUtils.getAccessibleConstructor(serviceClass, getFunctionSignature());

        if (constructor == null) {
          throw new NoSuchMethodException("Constructor(" +
              getFunctionSignatureString() + ") not found on class " + serviceClass);
        }
      }
    }
    return(constructor);
  }

  /**
   * Retrieve the factory Method object associated with this metadata structure.
   */
  public final Method getFactoryMethod()
    throws NoSuchMethodException, ClassNotFoundException {
    if (factoryMethod==null) {
      Class<?> factoryClass = getFactoryClass();
      if (factoryClass != null) {
        // Needs an accessible method with this name whose parameter types exactly match the
        // signature.
        factoryMethod = MethodUtils.getAccessibleMethod(
            factoryClass, config.getFactoryMethodName(), getFunctionSignature());
        if (factoryMethod == null) {
          throw new NoSuchMethodException("Method " + config.getFactoryMethodName() +
              "(" + getFunctionSignatureString() + ") not found on factory " + factoryClass);
        }
      }
    }
    return(factoryMethod);
  }

  /**
   * Retrieve the signature of method or constructor method contained
   * in this metadata and format it in a string.
   */
  public final String getFunctionSignatureString() {
    // For example, parameters of type int and String give "int,java.lang.String". With no params
    // element, the result is empty.
    String functionSignatureString = "";
    Class<?>[] functionSignature = getFunctionSignature();
    if (functionSignature != null) {
      for (int i = 0; i < functionSignature.length; i++) {
        if (i != 0)
          functionSignatureString += ",";
        functionSignatureString += functionSignature[i].getName();
      }
    }
    return(functionSignatureString);
  }

  /**
   * Retrieve the signature of method or constructor method contained
   * in this metadata.
   */
  public final Class<?>[] getFunctionSignature() {
    // fillFunctionParameters sets both arrays at once, whichever getter runs first.
    if (!noParameters && functionSignature==null) {
      fillFunctionParameters();
    }
    return(functionSignature);
  }

  /**
   * Retrieve the parameters for a method or constructor method contained
   * in this metadata.
   */
  public final Object[] getFunctionParameters() {
    if (!noParameters && functionParameters==null) {
      fillFunctionParameters();
    }
    return(functionParameters);
  }

  /**
   * Set the parameters for a method or constructor method contained in
   * this metadata.
   */
  public final void setFunctionParameters(Object[] parameters) {
    // If the signature has not been computed yet, a later getFunctionSignature call refills both
    // arrays and overwrites what is set here. The values must line up with the configured types in
    // number and order.
    this.functionParameters = parameters;
  }

  /**
   * Converts the parameters from this metadata into a pair
   * of method signature (Classes) and method arguments (Objects).
   */
  private final void fillFunctionParameters() {
    // Retrieve the list of parameters in the configuration
    List<ServiceParameter> parameters = config.getParameters();

    // Now type cast the string parameter given to the appropriate value
    // object and then make it a Java object
    if (parameters != null) {
      ArrayList<Class<?>> functionSignatureList = new ArrayList<Class<?>>();
      ArrayList<Object> functionParametersList = new ArrayList<Object>();

      // Each configured entry adds one type and one value at the same index, so both arrays keep
      // matching positions.
      for (int i = 0; i < parameters.size(); i++) {
        String typeKey = parameters.get(i).getType();
        Class<?> type = null;
        Object value = null;

        if (typeKey != null) {
          // A key that is not in the cache is loaded as a class name. If it is not found, this
          // throws UnsupportedOperationException.
          type = getClassForKey(typeKey);

          /* Primitives always get a converted value; other types stay null
             when no value is given */
          if (type.isPrimitive() || parameters.get(i).getValue() != null)
            value = ConvertUtils.convert(parameters.get(i).getValue(), type);
        } else {
          // Untyped values are converted to String, so the slot's type is String. A null value
          // leaves both the type and the value null.
          value = ConvertUtils.convert(parameters.get(i).getValue());
          if (value != null)
            type = value.getClass();
        }
        functionSignatureList.add(i, type);
        functionParametersList.add(i, value);
      }
      functionSignature = new Class[functionSignatureList.size()];
      // Passing a Class array to toArray keeps the element type Class.
      functionSignature = functionSignatureList.toArray(functionSignature);
      functionParameters = functionParametersList.toArray();
    } else {
      // With no params list, both arrays stay null and this method is never run again. An empty
      // list gives zero-length arrays instead.
      noParameters = true;
    }
  }

  /**
   * Set the properties specified in this metadata structure to
   * an object of the same type in the assumption that the target
   * object will have the specified bean properties present.
   */
  public final void populateProperties(Object service)
    throws IntrospectionException, IllegalAccessException, InvocationTargetException {
    List<ServiceProperty> properties = config.getProperties();
    // service must not be null. This call is outside the try, so a null fails with a bare
    // NullPointerException.
    Class<?> c = service.getClass();

    if (properties != null) {
      CachedPropertyDescriptor pd = null;

      for (int i = 0; i < properties.size(); i++) {
        String name = properties.get(i).getName();
        String typeKey = properties.get(i).getType();

        try {
          Class<?> type = null;
          Object value = null;

          // Retrieve the corresponding property descriptor
          pd = PropertyDescriptorStore.getPropertyDescriptor(c, name);

          // Now set the property to what is specified in the ServiceConfig structure
          Method writeMethod = pd.getCachedWriteMethod();
          if (typeKey != null) {
            type = getClassForKey(typeKey);
            // Unlike constructor parameters, properties are converted even when their value is
            // null.
            value = ConvertUtils.convert(properties.get(i).getValue(), type);
          } else {
            value = ConvertUtils.convert(properties.get(i).getValue());
            if (value != null)
              type = value.getClass();
          }
          // A value whose type the setter cannot accept throws IllegalArgumentException, which
          // none of the handlers below catch.
          writeMethod.invoke(service, new Object[] {value});
        } catch (NullPointerException e) {
          LOG.error(e, e);
          throw new IntrospectionException("Unable to set property <" + name + ">");
        } catch (IntrospectionException e) {
          LOG.error(e, e);
          throw new IntrospectionException("Unable to set property <" + name + ">");
        } catch (IllegalAccessException e) {
          LOG.error(e, e);
          throw new IllegalAccessException("Unable to set property <" + name + ">");
        } catch (InvocationTargetException e) {
          LOG.error(e, e);
          // The original InvocationTargetException itself becomes the target, not the setter's own
          // exception.
          throw new InvocationTargetException(e, "Unable to set property <" + name + ">");
        }
      }
    }
  }

  /**
   * Stores the singleton instance associated with this serviceInfo.
   *
   * @param singletonInstance the singleton instance
   */
  public void setSingletonInstance(Object singletonInstance) {
    // Stored as given. Nothing here creates it or checks its type.
    this.singletonInstance = singletonInstance;
  }

  /**
   * Retrieves the singleton instance that is associated with this serviceInfo.
   * @return the stored singleton instance, or null if none was set
   */
  public Object getSingletonInstance() {
    return singletonInstance;
  }

  @Override
  public String toString() {
    // Delegates to ServiceConfiguration.toString, so the output shows only the name, class and
    // factory fields.
    final StringBuilder sb = new StringBuilder("ServiceInfo[").append(config).append("]");
    return sb.toString();
  }
}

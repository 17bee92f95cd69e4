package com.torneno.services;

import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.kougar.driver.Servers;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.services.exceptions.UnsupportedServiceException;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;
import com.torneno.util.MethodInvocationReflectionImpl;

import java.beans.IntrospectionException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

@Deprecated
public final class ServiceManager {

  private static String HACK_ANALYTICS_SERVICE = "process-analytics";

  private static String HACK_ANALYTICS_SERVICE_0 = "process-analytics0";

  private static final Logger LOG = Logger.getLogger(ServiceManager.class);

  public final static Object DEFAULT_PARAM_VALUE = new Object();

  private static ServiceManager primaryServiceManager;

  private static final String SINGLETON_ACCESSOR_METHOD_NAME = "getInstance";

  private final ConcurrentHashMap<Class<?>, Method> accessorCache = new ConcurrentHashMap<Class<?>, Method>();

  private final ConcurrentHashMap<String, ServiceInfo> services = new ConcurrentHashMap<String, ServiceInfo>();

  private final ConcurrentHashMap<String, ServiceInfo> servicesByInterfaceClassName = new ConcurrentHashMap<String, ServiceInfo>();

  public ServiceManager(final Iterable<ServiceConfiguration> configs) throws ClassNotFoundException {
    this(configs, null);
  }

  public ServiceManager(final Iterable<ServiceConfiguration> configs, final ConnectionManager connectionManager) throws ClassNotFoundException {
    update(configs, false, connectionManager);
  }

  private final Method getSingletonAccessorMethod(final Class<?> clazz) throws SecurityException, NoSuchMethodException {
    Method accessorMethod = clazz.getMethod(SINGLETON_ACCESSOR_METHOD_NAME, (Class[]) null);
    // putIfAbsent returns the earlier value, or null when this one was stored. Either way, racing
    // threads all end up using the one cached Method.
    accessorMethod = accessorCache.putIfAbsent(clazz, accessorMethod);
    if (accessorMethod == null) {
      accessorMethod = accessorCache.get(clazz);
    }
    return accessorMethod;
  }

  /**
   * Creates an instance of the class, falling back to its static singleton accessor when the
   * constructor is not accessible.
   *
   * @param clazz
   * @throws InstantiationException
   * @throws SecurityException
   * @throws NoSuchMethodException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private final Object getInstance(final Class<?> clazz) throws InstantiationException, SecurityException,
      NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    // A cached accessor means this class already failed newInstance with IllegalAccessException,
    // so the constructor is not tried again.
    Method accessorMethod = accessorCache.get(clazz);
    if (accessorMethod == null) {
      try {
        return clazz.newInstance();
      } catch (final IllegalAccessException ex) {
        accessorMethod = getSingletonAccessorMethod(clazz);
      }
    }
    // Invoked with a null target, so the accessor has to be static.
    return accessorMethod.invoke(null, (Object[]) null);
  }

  public void update(final Iterable<ServiceConfiguration> configs) throws ClassNotFoundException {
    update(configs, true, null);
  }

  private void update(final Iterable<ServiceConfiguration> configs, final boolean persistOldServices,
      final ConnectionManager connectionManager) throws ClassNotFoundException {
    final Map<String, ServiceInfo> tempServicesMap = new HashMap<String, ServiceInfo>();
    // The public update merges into the current registrations, while the constructors start from
    // an empty map.
    if (persistOldServices) {
      tempServicesMap.putAll(services);
    }
    for (ServiceConfiguration config : configs) {
      // Null entries are logged and skipped instead of failing the whole update.
      if (config == null) {
        LOG.warn("Null service configuration provided.");
        continue;
      }
      String configName = config.getName();
      if (configName.endsWith("*") == false) {
        tempServicesMap.put(configName, new ServiceInfo(config));
        continue;
      }
      // Wildcard configs need a connection manager. The public update passes null, so wildcard
      // entries in an update are dropped, while services expanded earlier stay because old entries
      // are kept.
      if (connectionManager == null) {
        continue;
      }
      final List<ServiceParameter> params = config.getParameters();
      // Expansion rewrites the second parameter, index 1, so configs with fewer than two
      // parameters are skipped.
      if (params.size() < 2) {
        continue;
      }
      // Wildcard expansion works like this. Take config "svc-*" whose second parameter is
      // "pool-*", and an IPC configuration with base "pool-" and name "pool-2". The suffix is "2",
      // so "svc-2" is registered with its second parameter set to "pool-2". Only multiple
      // connections are scanned, and the wildcard config itself is never registered.
      configName = configName.substring(0, configName.length() - 1);
      final ServiceParameter param = params.get(1);
      String value = param.getValue();
      if (value == null || !value.endsWith("*")) {
        continue;
      }
      value = value.substring(0, value.length() - 1);
      final String[] connectionNames = connectionManager.getConnectionNames();
      for (final String connectionName : connectionNames) {
        final KougarConnection connection = connectionManager.getConnection(connectionName);
        if (connection.isMultiple()) {
          final Servers servers = connection.getConfiguration().getServers();
          final List<IpcConnectionConfiguration> ccs = servers.getIpcConnectionConfigurations();
          for (final IpcConnectionConfiguration cc : ccs) {
            // Each IPC configuration works on its own copy, so setting the parameter value does
            // not carry into the next expanded service.
            ServiceConfiguration multipleConfig = config;
            try {
              multipleConfig = config.clone();
            } catch (final CloneNotSupportedException e) {
              LOG.fatal("Could not clone ServiceConfiguration", e);
            }
            final String base = cc.getBase();
            // Only IPC configurations whose base is a prefix of the trimmed parameter value take
            // part.
            if (base == null || !value.startsWith(base)) {
              continue;
            }
            final String ccName = cc.getName();
            if (ccName == null) {
              continue;
            }
            final String suffix = ccName.substring(base.length());
            // A configuration named exactly the base would register the bare prefix with an
            // unchanged parameter, so it is skipped.
            if (suffix.length() == 0) {
              continue;
            }
            final ServiceParameter multipleParam = multipleConfig.getParameters().get(1);
            multipleParam.setValue(value + suffix);
            tempServicesMap.put(configName + suffix, new ServiceInfo(multipleConfig));
          }
        }
      }
    }
    set(tempServicesMap);
  }

  /**
   * @deprecated use {@link #acquire(String, ServiceContext)} instead
   */
  @Deprecated
  public Object acquire(final String name) {
    // Same as acquiring with a null context: no interceptor provider is passed.
    return instantiateService(name, null);
  }

  public Object acquire(final String name, final ServiceContext sc) throws ServiceException {
    try {
      if (sc == null) {
        // Without a context there is no interceptor provider. Only proxies and the
        // ConnectionManager, which wrapInAuthzProxy returns unwrapped, can be built this way;
        // other services fail with IllegalStateException.
        return instantiateService(name, null);
      }

      // A service already cached in the context is reused. It still goes through both blocks
      // below, so it is configured and re-added on every acquire.
      Object service = sc.getService(name);
      if (service == null) {
        // The context is cast to AuthorizationInterceptorProvider. A context that does not
        // implement it fails with ClassCastException, which is wrapped below in ServiceException.
        AuthorizationInterceptorProvider authzInterceptorProvider = (AuthorizationInterceptorProvider) sc;
        service = instantiateService(name, authzInterceptorProvider);
      }
      // The two checks are independent: a service implementing both
      // interfaces goes through both blocks.
      if (service instanceof ContextSensitiveService) {
        if (sc.getIdentity() == null || sc.getIdentity().getIdentity() == null) {
          throw new ServiceException("Service <" + name + "> requires a valid ServiceContext because it implements ContextSensitiveService");
        }
        ((ContextSensitiveService) service).setServiceContext(sc);
        sc.addService(name, service);
      }
      if (service instanceof ContextSensitiveSingletonService) {
        if (sc.getIdentity() == null || sc.getIdentity().getIdentity() == null) {
          throw new ServiceException("Service <" + name + "> requires a valid ServiceContext because it implements ContextSensitiveSingletonService");
        }

        ServiceContextProvider scp = new ServiceContextProviderStaticImpl(sc);
        AuthorizationInterceptorProvider authzInterceptorProvider = (AuthorizationInterceptorProvider) sc;
        ((ContextSensitiveSingletonService) service).configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
        sc.addService(name, service);
      }
      return service;
    } catch (ServiceException e) {
      // if we've already thrown a ServiceException, re-throw it
      throw e;
    } catch (Exception e) {
      throw new ServiceException("Unable to instantiate service <" + name + ">", e);
    }
  }
  
  /**
   * Acquires a {@link ContextSensitiveSingletonService} with the provided context.
   * For singleton services this returns a shared service instance, so it is only correct for services
   * that are effectively stateless.
   * @param targetService
   * @param scp
   * @param authzInterceptorProvider
   * @throws ServiceException
   */
  public <T extends ContextSensitiveSingletonService> T acquire(Class<T> targetService, ServiceContextProvider scp,  AuthorizationInterceptorProvider authzInterceptorProvider) throws ServiceException {
    try {
      ServiceInfo serviceInfo = getServiceInfo(targetService);
      T service = (T) instantiateService(serviceInfo, authzInterceptorProvider);
      // Configuration runs on every call, including on a cached singleton, so the shared instance
      // is reconfigured with each caller's provider.
      service.configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
      return service;
    } catch (ServiceException e) {
      throw e;
    } catch (Exception e) {
      throw new ServiceException("Unable to instantiate service <" + targetService.getName() + ">", e);
    }
  }
  
  private static String getInterfaceNameOrNull(ServiceInfo info) {
    return (info == null || info.getConfig() == null) ? null: info.getConfig().getInterfaceName();
  }

  private void set(final Map<String, ServiceInfo> newServices) {
    final Map<String, ServiceInfo> servicesByInterfaceClassNamePrepare = new HashMap<String, ServiceInfo>();
    for (ServiceInfo info : newServices.values()) {
      String serviceInterfaceName = getInterfaceNameOrNull(info);
      if (serviceInterfaceName != null) {
        servicesByInterfaceClassNamePrepare.put(serviceInterfaceName, info);
      }
    }

    // Keys missing from the new map are removed first, which also drops their interface entries.
    // The prepared interface map is applied afterwards, so an interface still used by a surviving
    // service is restored. When two services declare the same interface name, whichever the
    // HashMap iterates last wins.
    Set<String> existing = new HashSet<String>(services.keySet());
    Set<String> proposed = newServices.keySet();
    existing.removeAll(proposed);
    for (final String removedKey : existing) {
      remove(removedKey);
    }
    services.putAll(newServices);
    servicesByInterfaceClassName.putAll(servicesByInterfaceClassNamePrepare);
  }

  /**
   * Retrieves a {@link ServiceInfo} for a service based on its name key and removes the entry.
   * 
   * @param serviceName The name <em>key</em> that the service is stored as in the services map in this object.
   * @return The {@link ServiceInfo} for the corresponding serviceName.
   */
  private ServiceInfo remove(final String serviceName) {
    final ServiceInfo serviceInfo = services.get(serviceName);
    if (serviceInfo != null) {
      String serviceInterfaceName = getInterfaceNameOrNull(serviceInfo);
      if (serviceInterfaceName != null) {
        servicesByInterfaceClassName.remove(serviceInterfaceName);
      }
      services.remove(serviceName);
    }
    return serviceInfo;
  }

  /**
   * Adds a service {@link ServiceInfo} to the services maps.
   * 
   * @param serviceName The name of the service.
   * @param info The {@link ServiceInfo} object to add to the map.
   */
  private void put(final String serviceName, final ServiceInfo info) {
    String serviceInterfaceName = getInterfaceNameOrNull(info);
    services.put(serviceName, info);
    if (serviceInterfaceName != null) {
      servicesByInterfaceClassName.put(serviceInterfaceName, info);
    }
  }

  /**
   * Re-registers every service whose name starts with {@code managing} and ends with "-" under the
   * name suffixed with "0", replacing a trailing "*" in its string parameters with "0".
   *
   * @return whether any service was changed
   */
  public boolean restrictServiceManager(final String managing) {
    if (managing == null) {
      return false;
    }
    final String[] serviceNames = getServiceNames();
    boolean update = false;
    for (final String serviceName : serviceNames) {
      final ServiceInfo info = getServiceInfo(serviceName);
      // For example, with managing "engine-", a service "engine-" whose parameter is "db*" is
      // re-registered as "engine-0" with parameter "db0". The old name is removed.
      if (serviceName.startsWith(managing) && serviceName.endsWith("-")) {
        remove(serviceName);
        // Parameters are edited in the array the info returns and set back only when one of them
        // changed.
        final Object[] params = info.getFunctionParameters();
        boolean updateParams = false;
        final int length = params.length;
        for (int i = 0; i < length; i++) {
          if (params[i] instanceof String) {
            String p = (String) params[i];
            if (p.endsWith("*")) {
              p = p.substring(0, p.length() - 1) + "0";
              params[i] = p;
              updateParams = true;
            }
          }
        }
        if (updateParams) {
          info.setFunctionParameters(params);
        }
        put(serviceName + "0", info);
        update = true;
      }
    }
    return update;
  }

  /**
   * Mirrors {@link InitialContext} where specifically we index the services map to a {@link NameClassPair} list (or in
   * this case {@link NameClassPair} array) and return an Iterator impl (see {@link ListNamingEnumeration}.
   */
  public NamingEnumeration<NameClassPair> list() {
    List<Map.Entry<String, ServiceInfo>> entries = new ArrayList<Map.Entry<String, ServiceInfo>>(services.entrySet());
    int size = entries.size();
    int index = 0;
    NameClassPair[] nameClassPairs = new NameClassPair[size];
    for (Map.Entry<String, ServiceInfo> entry : entries) {
      // The class name reported is that of the ServiceInfo value, not of the service it builds.
      nameClassPairs[index++] = new NameClassPair(entry.getKey(), entry.getValue().getClass().getName());
    }
    return new ListNamingEnumeration<NameClassPair>(nameClassPairs);
  }

  /**
   * Mirrors {@link InitialContext} where specifically we index the services map to a {@link Binding} list (or in this
   * case {@link Binding} array) and return an Iterator impl (see {@link ListNamingEnumeration}.
   */
  public NamingEnumeration<Binding> listBindings() {
    List<Map.Entry<String, ServiceInfo>> entries = new ArrayList<Map.Entry<String, ServiceInfo>>(services.entrySet());
    int size = entries.size();
    int index = 0;
    Binding[] bindings = new Binding[size];
    for (Map.Entry<String, ServiceInfo> entry : entries) {
      bindings[index++] = new Binding(entry.getKey(), entry.getValue());
    }
    return new ListNamingEnumeration<Binding>(bindings);
  }

  /**
   * Produces a very simple pass through to an array
   * 
   * @param <T>
   */
  public static class ListNamingEnumeration<T> implements NamingEnumeration, Iterable, Iterator {

    private T[] objects;

    private int index = 0;

    public ListNamingEnumeration(final T[] objects) {
      this.objects = objects;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.naming.NamingEnumeration#close()
     */
    @Override
    public void close() throws NamingException {
      objects = null;
      index = -1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.naming.NamingEnumeration#hasMore()
     */
    @Override
    public boolean hasMore() throws NamingException {
      return hasMoreElements();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.naming.NamingEnumeration#next()
     */
    @Override
    public T next() {
      return nextElement();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Enumeration#hasMoreElements()
     */
    @Override
    public boolean hasMoreElements() {
      return index < objects.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      return index < objects.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Enumeration#nextElement()
     */
    @Override
    public T nextElement() {
      if (hasMoreElements()) {
        T object = objects[index];
        ++index;
        return object;
      } else {
        throw new NoSuchElementException();
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Iterator#remove()
     */
    @Override
    public void remove() {
      // this shouldn't actually ever be called - for now we're just going to
      // throw an Error
      throw new Error("remove not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<T> iterator() {
      // Returns a fresh enumeration over the same array, starting from the first element whatever
      // this one's position is.
      return new ListNamingEnumeration<T>(objects);
    }

  }

  private static boolean ERROR_LISTED_SERVICES = false;

  private static ConcurrentMap<String, String> ERRORED_ON_SERVICES = new ConcurrentHashMap<String, String>();

  /**
   * Finds the ServiceInfo registered under the given name.
   * 
   * @param serviceName The service's name.
   * @return The {@link ServiceInfo} if found.
   */
  public ServiceInfo getServiceInfo(final String serviceName) {
    final ServiceInfo serviceInfo = services.get(serviceName);
    if (serviceInfo != null) {
      return serviceInfo;
    }
    // When "process-analytics0" has no entry of its own, the plain name is used instead. This
    // matches the "0" suffix that restrictServiceManager adds.
    if (HACK_ANALYTICS_SERVICE_0.equals(serviceName)) {
      return services.get(HACK_ANALYTICS_SERVICE);
    }

    // The message cache is static and shared by all managers. Each missing name is normally logged
    // once per JVM, and the list of valid services only on the first miss overall.
    String msg = ERRORED_ON_SERVICES.get(serviceName);
    if (msg == null) {
      msg = "Service <" + serviceName + "> not found";
      ERRORED_ON_SERVICES.put(serviceName, msg);
      LOG.error(msg);
      if (!ERROR_LISTED_SERVICES) {
        ERROR_LISTED_SERVICES = true;
        final StringBuilder sb = new StringBuilder();
        boolean init = true;
        for (final String service : services.keySet()) {
          if (init) {
            init = false;
          } else {
            sb.append(',');
          }
          sb.append(service);
        }
        LOG.error("Valid services: " + sb);
      }
    }
    throw new UnsupportedServiceException(msg);
  }

  /**
   * Retrieves a {@link ServiceInfo} for a service based on the interface class name that it implements.
   *
   * @param serviceInterface The service's inteface.
   * @return The {@link ServiceInfo} if found.
   */
  ServiceInfo getServiceInfo(final Class<?> serviceInterface) {
    // The lookup uses the binary name from Class.getName(), so the configured interface name must
    // match that form, e.g. "a.Outer$Inner" for a nested interface.
    final String serviceInterfaceClassName = serviceInterface.getName();
    final ServiceInfo serviceInfo = servicesByInterfaceClassName.get(serviceInterfaceClassName);
    if (serviceInfo != null) {
      return serviceInfo;
    }
    throw new UnsupportedServiceException("Service <" + serviceInterfaceClassName + "> not found");
  }

  /**
   * Retrieves the {@link ServiceInfo} object from the service maps stored in this class then instantiates the
   * corresponding service via {@link #instantiateService(ServiceInfo, AuthorizationInterceptorProvider)}.
   *
   * @param serviceName
   * @param authzInterceptorProvider
   */
  private Object instantiateService(final String serviceName,
      final AuthorizationInterceptorProvider authzInterceptorProvider) {
    // The lookup sits outside the try, so a missing service surfaces as
    // UnsupportedServiceException without being wrapped.
    final ServiceInfo serviceInfo = getServiceInfo(serviceName);
    try {
      return instantiateService(serviceInfo, authzInterceptorProvider);
    } catch (final Exception e) {
      throw new ServiceException("Unable to instantiate service <" + serviceName + "> (" + serviceInfo + ")", e);
    }
  }

  /**
   * @param serviceInfo
   * @param authzInterceptorProvider
   * @throws ClassNotFoundException
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws InstantiationException
   * @throws IntrospectionException
   */
  private Object instantiateService(final ServiceInfo serviceInfo, final AuthorizationInterceptorProvider authzInterceptorProvider)
      throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
      InstantiationException, IntrospectionException {
    final boolean singleton = serviceInfo.getConfig().getSingleton();
    Object service = serviceInfo.getSingletonInstance();
    if (singleton && service != null) {
      return service;
    }
    final Object[] params = serviceInfo.getFunctionParameters();

    final Class<?> factoryClass = serviceInfo.getFactoryClass();
    if (factoryClass != null) {
      // Factory method
      final Method factoryMethod = serviceInfo.getFactoryMethod();
      if (Modifier.isStatic(factoryMethod.getModifiers())) {
        // method is static, so no factory instance is needed
        service = factoryMethod.invoke(null, params);
      } else {
        try {
          final Object factoryInstance = getInstance(factoryClass);
          service = factoryMethod.invoke(factoryInstance, params);
        } catch (final InstantiationException e) {
          LOG.error(e, e);
          // The original exception is only logged; the one rethrown carries just the factory class
          // name.
          throw new InstantiationException("Could not instantiate factory class " + factoryClass);
        }
      }
    } else {
      // Constructor
      final Constructor<?> constructor = serviceInfo.getConstructor();
      service = constructor.newInstance(params);
    }
    // Properties are set on the raw impl before wrapping, so these setters never pass through the
    // authorization interceptor.
    serviceInfo.populateProperties(service);
    // The proxy, not the raw impl, is what gets cached as the singleton below. Every later caller
    // therefore gets a proxy bound to the interceptor from the first caller's provider.
    service = wrapInAuthzProxy(serviceInfo, service, authzInterceptorProvider);
    if (singleton) {
      serviceInfo.setSingletonInstance(service);
    }
    return service;
  }

  /**
   * Wraps the service impl in a proxy that enforces authorization rules. Proxies and the ConnectionManager are
   * returned unwrapped; a missing service interface is an error.
   * 
   * @param serviceInfo
   * @param serviceImpl
   * @param authzInterceptorProvider
   */
  private Object wrapInAuthzProxy(final ServiceInfo serviceInfo, final Object serviceImpl,
      final AuthorizationInterceptorProvider authzInterceptorProvider) {
    if (Proxy.isProxyClass(serviceImpl.getClass()) || serviceImpl instanceof ConnectionManager) {
      // If the object is a proxy already, we don't do any authz since we assume any authz logic also applies to underlying
      // methods.
      // This is also used for disabling authz security on the ConnectionManager service.
      return serviceImpl;
    }
    final Class<?> serviceInterface = serviceInfo.getServiceInterface();
    if (serviceInterface == null) {
      throw new IllegalStateException("Cannot attach authorization proxy, because the service interface cannot be determined. serviceImpl=" + serviceImpl.getClass().getName() + ", " + serviceInfo );
    }
    final Class<?>[] implInterfaces = serviceImpl.getClass().getInterfaces();
    final Set<Class<?>> proxyInterfaces = new HashSet<Class<?>>();
    proxyInterfaces.add(serviceInterface);
    // A set is used because Proxy.newProxyInstance rejects an interface listed twice, and the impl
    // may declare the service interface itself. getInterfaces returns only the interfaces declared
    // directly on the impl class, not those of its superclasses.
    proxyInterfaces.addAll(Arrays.asList(implInterfaces));
    
    // Wrap the service in the authorization proxy.
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Wrapping service impl in authorization proxy. interfaces=" + proxyInterfaces + ", impl=" + serviceImpl.getClass().getName() + ", " + serviceInfo);
      }
      final Class<?>[] proxyInterfacesArr = proxyInterfaces.toArray(new Class<?>[proxyInterfaces.size()]);
      final MethodInterceptor authzInterceptor = authzInterceptorProvider.getAuthorizationInterceptor("java-service", serviceInterface);
      final InvocationHandler ih = new ServiceInvocationHandler(serviceInterface, serviceImpl, authzInterceptor);
      // ServiceManager's class loader must see every interface in the array. Otherwise the proxy
      // cannot be created and the failure is wrapped below.
      return Proxy.newProxyInstance(getClass().getClassLoader(), proxyInterfacesArr, ih);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot attach authorization proxy. interfaces=" + proxyInterfaces + ", impl=" + serviceImpl.getClass().getName() + ", " + serviceInfo, e);
    }
  }

  public static class ServiceInvocationHandler implements InvocationHandler {

    private final Class<?> serviceInterface;
    private final Object serviceImpl;
    private final MethodInterceptor authzInterceptor;

    public ServiceInvocationHandler(Class<?> serviceInterface, Object serviceImpl, MethodInterceptor authzInterceptor) {
      this.serviceInterface = serviceInterface;
      this.serviceImpl = serviceImpl;
      this.authzInterceptor = authzInterceptor;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      MethodInvocation impl = new MethodInvocationReflectionImpl(serviceImpl, method, args);
      // The bypass matches on method name only, so any method with one of these names on any
      // proxied interface skips authorization.
      if (ContextSensitiveService.SET_SERVICE_CONTEXT_METHOD_NAME.equals(method.getName()) || ContextSensitiveSingletonService.CONFIGURE_METHOD_NAME.equals(method.getName())) {
        // Skip authorization for these pseudo-setters
        return impl.proceed();
      }
      // Proxies also route equals, hashCode and toString here, so those calls pass through the
      // interceptor as well.
      return authzInterceptor.invoke(impl);
    }

    public Class<?> getServiceInterface() {
      return serviceInterface;
    }

    public Object getServiceImpl() {
      return serviceImpl;
    }

  }

  /**
   * Releases a {@link ReleasableService} appropriately.
   * 
   * @param service The ReleasableService object to release.
   */
  public void release(final ReleasableService service) {
    service.release();
  }

  /**
   * @return the number of services supported by this manager
   */
  public int getNumServices() {
    return services.size();
  }

  public String[] getServiceNames() {
    // Returns a snapshot; registrations made later are not reflected in it.
    return services.keySet().toArray(new String[0]);
  }

  /**
   * @param primaryServiceManager
   */
  public final static void setPrimaryServiceManager(final ServiceManager primaryServiceManager) {
    ServiceManager.primaryServiceManager = primaryServiceManager;
  }

  /**
   * @return the primary service manager
   */
  public final static ServiceManager getPrimaryServiceManager() {
    return primaryServiceManager;
  }
}

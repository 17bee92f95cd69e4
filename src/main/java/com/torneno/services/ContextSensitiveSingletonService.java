package com.torneno.services;

import com.torneno.services.spring.ServiceContextProvider;

/**
 * A Context Sensitive Service which is not bound to any ServiceContext and hence does not need to be thread local. Since
 * its not ServiceContext bound, the method <code>configureContextSensitiveSingletonService</code> needs to be invoked
 * to initialize references to other services.
 *
 * Implementations are shared between callers and must therefore be thread safe.
 */
public interface ContextSensitiveSingletonService extends Service {

  /**
   * This must match the method name declared below, so renaming one requires renaming the other.
   */
  String CONFIGURE_METHOD_NAME = "configureContextSensitiveSingletonService";

  /**
   * Used to configure references to other services which this service depends on.
   *
   * @param contextProvider provider of service contexts
   * @param interceptorProvider provider of authorization interceptors
   */
  public void configureContextSensitiveSingletonService(final ServiceContextProvider contextProvider,  AuthorizationInterceptorProvider interceptorProvider);
}

package com.torneno.services;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * Hands out the interceptor that authorizes calls on a service. The caller's ServiceContext
 * implements it, so that every service acquired through that context is guarded by it.
 */
public interface AuthorizationInterceptorProvider {

  /**
   * @param resourceType kind of the guarded resource, "java-service" for services
   * @param serviceInterface interface of the service whose calls are intercepted
   * @return the interceptor every call on the service passes
   */
  MethodInterceptor getAuthorizationInterceptor(String resourceType, Class<?> serviceInterface);
}

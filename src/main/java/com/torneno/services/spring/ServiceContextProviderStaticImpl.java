package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * A ServiceContextProvider that always yields the one context it was built with.
 */
public class ServiceContextProviderStaticImpl implements ServiceContextProvider {

  private final ServiceContext serviceContext;

  public ServiceContextProviderStaticImpl(final ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  @Override
  public ServiceContext getServiceContext() {
    return serviceContext;
  }
}

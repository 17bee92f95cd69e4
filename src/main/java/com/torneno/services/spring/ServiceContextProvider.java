package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Yields the ServiceContext that a context-sensitive singleton service works in.
 */
public interface ServiceContextProvider {

  /**
   * @return the current service context
   */
  ServiceContext getServiceContext();
}

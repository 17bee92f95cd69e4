/*
 * Signals a request for an unsupported service; the constructors given a Class add it to the
 * message and keep it for the package-private getter.
 */
package com.torneno.services.exceptions;

public class UnsupportedServiceException extends ServiceException {
  private Class requestedService;

  public UnsupportedServiceException(final Class requestedService) {
    super("requested service: " + requestedService);
    this.requestedService = requestedService;
  }

  /**
   * Sets no requested service, so getRequestedService returns null for instances built here.
   */
  public UnsupportedServiceException(final String message) {
    super(message);
  }

  public UnsupportedServiceException(final String message, final Class requestedService) {
    super(message + " - " + requestedService);
    this.requestedService = requestedService;
  }

  Class getRequestedService() {
    return requestedService;
  }
}

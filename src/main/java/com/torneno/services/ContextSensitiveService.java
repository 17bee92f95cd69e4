package com.torneno.services;

/** A Service that requires a reference to the current ServiceContext
 * to perform work.
 *
 * The setServiceContext method must be called before any other
 * context-sensitive method is invoked by the service's client.
 */
@Deprecated
public interface ContextSensitiveService extends Service {
	/** The name of the method that sets the service context */
	public static final String SET_SERVICE_CONTEXT_METHOD_NAME = "setServiceContext";

    /** Sets the execution context for this context-sensitive service */
    public void setServiceContext(ServiceContext serviceContext);
}

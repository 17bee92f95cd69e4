package com.torneno.asl3.servicefw.connect;

/**
 * Service Exception that a service implementation can use to wrap a
 * RuntimeException.  The <code>setRequest()</code> method should be called with
 * the Method and parameters being processed.  This in turn can be used to
 * determine the identity of the service and method being called as well as the
 * parameters that were passed in to it.  The default implementation overrides
 * getMessage with the original message followed by the service+method+params.
 */
public class ServiceException extends RuntimeException {

	private java.lang.reflect.Method  method;
	private java.util.List            parameters;

	/**
	 * Default constructor
	 */
    public ServiceException() {
    }
    /**
     * Constructor with message
     * @param message the message
     */
    public ServiceException(String message) {
        super(message);
    }
    /**
     * Constructor with message and underlying cause.
     * @param message the message
     * @param cause the wrapped exception
     */
    public ServiceException(String message,Throwable cause) {
        super(message,cause);
    }
    /**
     * Constructor with underlying cause.
     * @param cause the wrapped exception
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }
    /**
     * Set the request for this Service Exception
     * @param m the Java method being invoked
     * @param p the parameters to the Java method
     */
    public void setRequest(java.lang.reflect.Method m,Object[] p) {
        method = m;
        // Arrays.asList wraps p without copying, so later changes to the array show up in
        // getMessage. A null p throws NullPointerException here.
        parameters = java.util.Arrays.asList(p);
    }
    /**
     * Override message to include original message, method, serialized parameters, and service interface.
     */
    @Override
    public String getMessage() {
        // With no base message, the text "null" is printed. With no request set, nothing is
        // appended.
        return super.getMessage() + getCustomMessage();
    }
    /**
     * Override this method where different behavior is desired
     * @return adds information to the message. Default is " while processing <method name><parameters> in <declaring class>: "
     */
    protected String getCustomMessage() {
    	// For example, method foo on class X with arguments 1 and "a" gives " while processing
    	// <foo[1, a]> in <class X>: ".
    	return (method == null) 
    		? "" 
    		: " while processing <" + method.getName() + parameters + "> in <" + method.getDeclaringClass() + ">: ";
    }
}

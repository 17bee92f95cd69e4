package com.torneno.asl3.servicefw.connect;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A ServiceContext defines the context in which a service should run.  The context
 * should be defined as needed on the client side, passed in as needed to the service
 * client wrapper, and implemented appropriately on the service side.
 * 
 * The ServiceContext can have references to other services.
 */
@Deprecated
public interface ServiceContext {

    /**
     * The subinterface specifies that this returns null when nothing is registered under the key.
     */
    public Object getService(String key);

    public void addService(String key, Object service);

    public void removeService(String key);

    /**
     * The subinterface com.torneno.services.ServiceContext marks this deprecated.
     */
    public ASLIdentity getIdentity();

    public void setAttribute(String key, Object attributeValue);

    public Object getAttribute(String key);

    public Object removeAttribute(String key);

    public void setLocale(Locale locale);

    public Locale getLocale();
    
    public void setTimeZone(TimeZone timezone);
    
    public TimeZone getTimeZone();
}

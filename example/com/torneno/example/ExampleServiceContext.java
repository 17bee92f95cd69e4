/*
 * Implements a caller's service context that acts for one user name, used by the example's main
 * program. The same user string backs getName, the identity handed out and the line the
 * interceptor prints. Services and attributes live in two separate HashMaps with no
 * synchronization. Locale and time zone start from the JVM defaults read at construction, and the
 * calendar ID starts as null.
 */
package com.torneno.example;

import com.torneno.asl3.servicefw.connect.ASLIdentity;
import com.torneno.services.AuthorizationInterceptorProvider;
import com.torneno.services.ServiceContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * A caller's small ServiceContext: it acts for one user, keeps services and attributes in maps,
 * and hands out an interceptor that prints each call it lets through.
 */
public class ExampleServiceContext implements ServiceContext, AuthorizationInterceptorProvider {

  /**
   * Null is allowed: getIdentity then returns null, getName returns null, and the interceptor
   * prints "null may call".
   */
  private final String user;
  private final Map<String, Object> services = new HashMap<String, Object>();
  private final Map<String, Object> attributes = new HashMap<String, Object>();
  /**
   * Read once when the instance is built, so later changes to the JVM default do not reach an
   * existing context.
   */
  private Locale locale = Locale.getDefault();
  private TimeZone timeZone = TimeZone.getDefault();
  /**
   * Stays null until setCalendarID is called.
   */
  private String calendarID;

  /**
   * @param user the identity the context acts for; null for a context that acts for nobody
   */
  public ExampleServiceContext(final String user) {
    this.user = user;
  }

  @Override
  public MethodInterceptor getAuthorizationInterceptor(final String resourceType, final Class<?> serviceInterface) {
    // Each call builds a new interceptor that captures resourceType and serviceInterface. It
    // prints a line and then proceeds, so it never refuses a call. For example, user
    // "example-user", type "java-service", interface Greeter and method greet print "example-user
    // may call java-service Greeter.greet".
    return invocation -> {
      System.out.println(user + " may call " + resourceType + " " + serviceInterface.getSimpleName() + "."
          + invocation.getMethod().getName());
      // Returns whatever the target returns, and any Throwable from proceed passes out unchanged.
      return invocation.proceed();
    };
  }

  @Override
  public ASLIdentity getIdentity() {
    // The lambda implements ASLIdentity's single method, so each call returns a new identity
    // object whose getIdentity yields the user string.
    return (user == null) ? null : () -> user;
  }

  @Override
  public String getName() {
    return user;
  }

  @Override
  public Object getService(final String key) {
    return services.get(key);
  }

  @Override
  public void addService(final String key, final Object service) {
    // put replaces any service already stored under the same key.
    services.put(key, service);
  }

  @Override
  public void removeService(final String key) {
    services.remove(key);
  }

  @Override
  public void setAttribute(final String key, final Object attributeValue) {
    attributes.put(key, attributeValue);
  }

  @Override
  public Object getAttribute(final String key) {
    return attributes.get(key);
  }

  @Override
  public Object removeAttribute(final String key) {
    // Returns the removed value, or null when the key was absent.
    return attributes.remove(key);
  }

  @Override
  public void setLocale(final Locale locale) {
    this.locale = locale;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public void setTimeZone(final TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public void setCalendarID(final String calendarID) {
    this.calendarID = calendarID;
  }

  @Override
  public String getCalendarID() {
    return calendarID;
  }
}

package com.torneno.services;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds context 'home' information for an execution. Services are accessible
 * through the ServiceContext.
 */
@SuppressWarnings("deprecation")
public interface ServiceContext extends Principal, com.torneno.asl3.servicefw.connect.ServiceContext, Session {
	/**
	 * Satisfies Principal.getName, so a context can be passed wherever a Principal is expected.
	 */
	@Override
  String getName();

  /**
   * Get a service by name.
   * @param key the name to use in the Context
   * @return the registered Service or null if a service was not registered under this name
   */
  @Override
  Object getService(String key);

  @Override
  void addService(String key, Object service);

  @Override
  void removeService(String key);

  /**
   * Redeclared to satisfy the connect-package interface and kept deprecated here as well.
   */
  @Override
  @Deprecated
  com.torneno.asl3.servicefw.connect.ASLIdentity getIdentity();

  @Override
  void setAttribute(String key, Object attributeValue);

  @Override
  Object getAttribute(String key);

  @Override
  Object removeAttribute(String key);

  @Override
  void setLocale(Locale locale);

  @Override
  Locale getLocale();

  @Override
  void setTimeZone(TimeZone timeZone);

  @Override
  TimeZone getTimeZone();

  /**
   * Set the ID of the calendar associated to the user.
   * 
   * @param calendarID Calendar ID.
   */
  void setCalendarID(String calendarID);

  /**
   * Return the ID of the calendar associated to the user.
   * 
   * @return Calendar ID in which the user has been configured to operate.
   */
  String getCalendarID();
}

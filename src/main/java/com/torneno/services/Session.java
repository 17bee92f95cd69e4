package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

/**
 * This interface defines an object for storing/retrieving information about a user's session.
 */
public interface Session {
  /**
   * Locale and time zone of the user this session belongs to.
   */
  public Locale getLocale();

  public TimeZone getTimeZone();
}

/*
 * Stand-in for the Kougar database driver, which can't be had here: a connection that says
 * whether it spans several servers and carries its configuration.
 */
package com.torneno.kougar.driver;

public class KougarConnection {

  private final boolean multiple;
  private final ConnectionConfiguration configuration;

  public KougarConnection(final boolean multiple, final ConnectionConfiguration configuration) {
    this.multiple = multiple;
    this.configuration = configuration;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public ConnectionConfiguration getConfiguration() {
    return configuration;
  }
}

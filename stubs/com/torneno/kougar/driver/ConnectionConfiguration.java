/*
 * Stand-in for the Kougar database driver, which can't be had here: the configuration of a
 * connection, reduced to the servers it connects to.
 */
package com.torneno.kougar.driver;

public class ConnectionConfiguration {

  private final Servers servers;

  public ConnectionConfiguration(final Servers servers) {
    this.servers = servers;
  }

  public Servers getServers() {
    return servers;
  }
}

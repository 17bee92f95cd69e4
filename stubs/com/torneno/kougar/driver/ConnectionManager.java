/*
 * Stand-in for the Kougar database driver, which can't be had here: it holds only what the
 * service framework calls, the named connections of a manager.
 */
package com.torneno.kougar.driver;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionManager {

  private final Map<String, KougarConnection> connections;

  public ConnectionManager(final Map<String, KougarConnection> connections) {
    this.connections = new LinkedHashMap<String, KougarConnection>(connections);
  }

  public String[] getConnectionNames() {
    return connections.keySet().toArray(new String[connections.size()]);
  }

  public KougarConnection getConnection(final String name) {
    return connections.get(name);
  }
}

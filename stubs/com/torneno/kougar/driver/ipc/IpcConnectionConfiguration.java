/*
 * Stand-in for the Kougar database driver, which can't be had here: one server's IPC
 * configuration, named from a common base, e.g. base "pool-" and name "pool-2".
 */
package com.torneno.kougar.driver.ipc;

public class IpcConnectionConfiguration {

  private final String base;
  private final String name;

  public IpcConnectionConfiguration(final String base, final String name) {
    this.base = base;
    this.name = name;
  }

  public String getBase() {
    return base;
  }

  public String getName() {
    return name;
  }
}

/*
 * Stand-in for the Kougar database driver, which can't be had here: the IPC configurations of
 * the servers behind a connection.
 */
package com.torneno.kougar.driver;

import java.util.ArrayList;
import java.util.List;

import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;

public class Servers {

  private final List<IpcConnectionConfiguration> ipcConnectionConfigurations;

  public Servers(final List<IpcConnectionConfiguration> ipcConnectionConfigurations) {
    this.ipcConnectionConfigurations = new ArrayList<IpcConnectionConfiguration>(ipcConnectionConfigurations);
  }

  public List<IpcConnectionConfiguration> getIpcConnectionConfigurations() {
    return ipcConnectionConfigurations;
  }
}

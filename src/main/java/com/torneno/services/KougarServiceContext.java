package com.torneno.services;

import com.torneno.kougar.driver.KougarConnection;

/** A ServiceContext that should be presented to Kougar JDBC Connections
  * executed in the context of the particular service context */
public interface KougarServiceContext extends ServiceContext {
	/** Returns credentials to initiate a connection with the supplied Kougar connection. */
	public KougarCredentials getKougarCredentials(final KougarConnection connection)
			throws Exception;
}

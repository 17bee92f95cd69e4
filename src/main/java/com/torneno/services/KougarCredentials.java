package com.torneno.services;

/** Identifying information provided by an AppianService to a
 * KougarServiceContext so that it may materialize and present 
 * the appropriate Kougar connection credentials during the
 * Kougar connection-establishment process.
 */
public interface KougarCredentials {
	/** Opaque identifier which can be used to redirect to (e.g., identify
	  * an authentication token) or instantiate a connection */
	public String getIdentity();
	/** Optional payload that may be provided by the service, such as
	  * credentials to present or other relevant authentication-materialization data */
	public Object getPayload();
}

package com.torneno.services;

/**
 * A simple Kougar credentials implementation that allows the client to specify the identity
 * as a single string.
 *
 */
public final class SimpleKougarCredentials implements KougarCredentials {

  private final String identity;
  private final Object[] payload;
  
  private final static int[] nullIntArrayA = null;
  private final static int[] nullIntArrayB = null;
  private final static Integer minInteger = new Integer(Integer.MIN_VALUE);
  /**
   * Static and not final. Its value is copied into each payload when that payload is built.
   */
  private static String tenant = "Default";

  public SimpleKougarCredentials(String identity) {
    this.identity = identity;
    // Fixed five-slot order: identity, two null int arrays, Integer.MIN_VALUE, tenant.
    this.payload = new Object[] {identity, nullIntArrayA, nullIntArrayB, minInteger, tenant};
  }

  @Override
  public String getIdentity() {
    return this.identity;
  }

  @Override
  public Object getPayload() {
    // The same array instance is returned on every call.
    return payload;
  }
}

package com.torneno.asl3.servicefw.connect;

/**
 * The identity on whose behalf a service runs, as a ServiceContext hands it out.
 */
public interface ASLIdentity {

    /**
     * @return the identity, or null when the context acts for nobody
     */
    public String getIdentity();
}

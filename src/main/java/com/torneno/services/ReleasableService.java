package com.torneno.services;

import com.torneno.services.exceptions.ServiceException;

/**
 * An interface that provides a release() method for services.
 */
@Deprecated
public interface ReleasableService {

    /**
     * This is the services.exceptions ServiceException, not the unchecked one in the connect
     * package.
     */
    public void release() throws ServiceException;

}

package com.torneno.asl3.servicefw.connect;

import java.util.Map;

/**
 * Exception that can be thrown by an ASL Service implementation to communicate that a business rule was
 * violated.  An ApplicationException can be identified by an error string that can be key to a string that 
 * has been localized.  It can also have a string-keyed map of parameters that can be used to parameterize 
 * the error.
 * 
 * Extreme care should be taken to not include sensitive information that should not be shown to the end user
 * in the error string or parameter map.
 */
@Deprecated
public class ApplicationException extends Exception {
    private Map _parameterMap;
    private Throwable wrappedThrowable;
    /**
     * Creates a new instance of ApplicationException
     */
    public ApplicationException() {
    }

    /**
     * Creates a new instance of ApplicationException
     * @param error A string that can be used to identify the error condition.  Internationalized messages can be
     * constructed using this as a key.
     */
    public ApplicationException(String error) {
        super(error);
    }

    /**
     * Creates a new instance of ApplicationException
     * @param cause an instance of Throwable
     */
    public ApplicationException(Throwable cause) {
        // The cause is kept in wrappedThrowable rather than passed to super, and getCause reads
        // only that field. The message is the cause's toString, or null when the cause is null.
        super(cause == null ? null : cause.toString());
        wrappedThrowable = cause;
        // Giving a cause here, even a null one, blocks any later initCause call. This matches the
        // Throwable rule.
        initCauseAllowed = false;
    }

    /**
     * Creates a new instance of ApplicationException
     * @param error A string that can be used to identify the error condition.  Internationalized messages can be
     * constructed using this as a key.
     * @param cause an instance of Throwable
     */
    public ApplicationException(String error, Throwable cause) {
        super(error);
        wrappedThrowable = cause;
        initCauseAllowed = false;
    }

    /**
     * Sets the cause; allowed only once and only if no cause was given to the constructor.
     * @return this ApplicationException instance
     * @param cause an instance of Throwable
     */
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        // A throwable cannot be its own cause.
        if (cause == this) {
            throw new IllegalArgumentException();
        }
        // This fails on a second call, and after either constructor that takes a cause.
        if (!initCauseAllowed) {
            throw new IllegalStateException();
        }
        wrappedThrowable = cause;
        initCauseAllowed = false;
        return this;
    }

    /**
     * @return The cause 
     */
     @Override
     public synchronized Throwable getCause() {
         return wrappedThrowable;
     }

    /**
     * Gets a string parameter that can be used to pass constants to an error message key
     * @return The parameter value for the key
     * @param key The key to the parameter value
     */
    public String getParameter(String key) {
        // A null key or an unset map yields null. A value that is not a String fails at the cast
        // with ClassCastException.
        if (key == null || _parameterMap == null) {
            return null;
        } else {
            return (String)(_parameterMap.get(key));
        }
    }

    /**
     * Set a string-keyed map of parameters that can be used to pass constants to error message keys
     * @param map The parameter map
     */
    public void setErrorKeyValueMap(Map map) {
        _parameterMap = map;
    }

    /**
     * This initializer runs after super() and before the constructor body, so constructors that
     * set false win.
     */
    private boolean initCauseAllowed = true;
}

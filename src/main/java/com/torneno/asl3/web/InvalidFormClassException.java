/*
 * Checked exception for an action form of the wrong class; the two-class constructor builds a
 * message naming the expected and supplied classes.
 */
package com.torneno.asl3.web;

public class InvalidFormClassException extends Exception {

    public InvalidFormClassException() {
        super();
    }

    public InvalidFormClassException(final String msg) {
        super(msg);
    }

    public InvalidFormClassException(final Class requiredActionForm, final Class runtimeActionForm) {
        super(formatMessage(requiredActionForm, runtimeActionForm));
    }

    /**
     * Class.toString is used, so each class appears as "class" followed by its full name.
     */
    private static String formatMessage(final Class requiredActionForm, final Class runtimeActionForm) {
        StringBuffer sb = new StringBuffer();
        sb.append("Invalid action form class.  Expected: ").append(requiredActionForm).append( " Supplied: ").append(runtimeActionForm);
        return sb.toString();
    }
}

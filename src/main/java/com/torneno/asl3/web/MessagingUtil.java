/*
 * Stores errors and messages in the request where Struts tags read them, under Globals.ERROR_KEY
 * and Globals.MESSAGE_KEY, and records beside each one the bundle its key should be resolved
 * against. Adding is cumulative: the collections and their bundle maps are created on first use
 * and then appended to. saveErrors and saveMessages copy a whole collection through the
 * single-item methods, keeping each item's property. Exception messages go to a separate list with
 * no bundle.
 */
package com.torneno.asl3.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Utility class that handles messages, errors and exceptoin during validation and the actual
 * processing of the action
 */

public class MessagingUtil {
      
    /**
     * These attribute keys are built from BaseAction's class name, not this class's.
     */
    public static final String APPLICATION_EXCEPTION_MESSAGES = BaseAction.class.getName() + ".APPLICATION_EXCEPTION_MESSAGES";
    public static final String MESSAGE_BUNDLES = BaseAction.class.getName() + ".MESSAGE_BUNDLES";
    public static final String ERROR_BUNDLES = BaseAction.class.getName() + ".ERROR_BUNDLES";

    public static void addError(HttpServletRequest request, Exception e) {
        @SuppressWarnings("unchecked")
        ArrayList<String> messages = (ArrayList<String>) request.getAttribute(APPLICATION_EXCEPTION_MESSAGES);
        
        if (messages == null) {
            messages = new ArrayList<String>();
            request.setAttribute(APPLICATION_EXCEPTION_MESSAGES, messages);
        }
        
        // A null message from the exception is added as a null entry.
        messages.add(e.getMessage());
    }

    public static void addError(HttpServletRequest request, ActionError error, String bundle) {
        addError(request, null, error, bundle);
    }

    @SuppressWarnings("unchecked")
    public static void addError(HttpServletRequest request, String property, ActionError error, String bundle) {
        ActionErrors errors = (ActionErrors) request.getAttribute(Globals.ERROR_KEY);
        // Maps each stored error instance to its bundle; a null bundle is stored as null.
        Map<ActionError, String> bundles = (Map<ActionError, String>) request.getAttribute(ERROR_BUNDLES);

        if (errors == null) {
            // create error
            errors = new ActionErrors();
            request.setAttribute(Globals.ERROR_KEY, errors);
        }

        // The bundle map is created separately from the errors, so errors already saved without a
        // bundle have no entry in it.
        if (bundles == null) {
            // create bundles, also for errors that Struts saved without them
            bundles = new HashMap<ActionError, String>();
            request.setAttribute(ERROR_BUNDLES, bundles);
        }
        
        // A null property files the error under the global slot.
        if (property == null)
            property = ActionErrors.GLOBAL_ERROR;

        errors.add(property, error);
        bundles.put(error, bundle);
    }

    public static void addMessage(HttpServletRequest request, ActionMessage message, String bundle) {
        addMessage(request, null, message, bundle);
    }

    @SuppressWarnings("unchecked")
    public static void addMessage(HttpServletRequest request, String property, ActionMessage message, String bundle) {
        ActionMessages messages = (ActionMessages) request.getAttribute(Globals.MESSAGE_KEY);
        Map<ActionMessage, String> bundles = (Map<ActionMessage, String>) request.getAttribute(MESSAGE_BUNDLES);

        if (messages == null) {
            // create messages
            messages = new ActionMessages();
            request.setAttribute(Globals.MESSAGE_KEY, messages);
        }

        // As for errors, messages saved earlier without a bundle have no entry in this map.
        if (bundles == null) {
            // create bundles, also for messages that Struts saved without them
            bundles = new HashMap<ActionMessage, String>();
            request.setAttribute(MESSAGE_BUNDLES, bundles);
        }
        
        if (property == null)
            property = ActionMessages.GLOBAL_MESSAGE;

        messages.add(property, message);
        bundles.put(message, bundle);
    }

    public static void saveErrors(HttpServletRequest request, ActionErrors errors, String bundle) {
        // An empty collection adds nothing and creates no request attributes.
        Iterator propertyIter = errors.properties();

        while (propertyIter.hasNext()) {
            String property = (String) propertyIter.next();

            Iterator errorIter = errors.get(property);

            while (errorIter.hasNext()) {
                ActionError error = (ActionError) errorIter.next();

                // Goes through addError so each copied error also gets a bundle entry and is
                // appended to, not replacing, what is stored.
                addError(request, property, error, bundle);
            }
        }
    }

    public static void saveMessages(HttpServletRequest request, ActionMessages messages, String bundle) {
        Iterator propertyIter = messages.properties();

        while (propertyIter.hasNext()) {
            String property = (String) propertyIter.next();

            Iterator messageIter = messages.get(property);

            while (messageIter.hasNext()) {
                ActionMessage message = (ActionMessage) messageIter.next();

                // Each copied message keeps its original property and gets the given bundle.
                addMessage(request, property, message, bundle);
            }
        }
    }
}

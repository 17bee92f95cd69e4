package com.torneno.asl3.web;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Token processor that keeps a set of valid transaction tokens in the user's session
 * instead of a single session token, so several tokens can be valid at the same time.
 * The tokens issued while handling a request are also recorded in a request attribute.
 */
public class MultipleTokenProcessor {
	
	/**
	 * Holds the Set of every token currently valid for the session; entries are added by saveToken
	 * and removed by the reset paths.
	 */
	public static final String SESSION_TOKEN_SET_KEY = MultipleTokenProcessor.class.getName() + ".TOKENS";
	
	/**
	 * The request scope attribute that holds the list of tokens saved
	 * while processing the current request.
	 */
	private static final String REQUEST_TOKEN_LIST_KEY = MultipleTokenProcessor.class.getName() + ".TOKEN_LIST_KEY";
	
	/**
	 * One shared instance, so every synchronized method locks on it and token access is serialized
	 * across all sessions.
	 */
	private static MultipleTokenProcessor _instance = new MultipleTokenProcessor();
	
    /**
     * Protected constructor for <code>MultipleTokenProcessor</code> instance.
     */
    protected MultipleTokenProcessor() {
    }

	/**
     * Return the <code>MultipleTokenProcessor</code> instance for this application.
     */
    public static MultipleTokenProcessor getInstance() {
        return _instance;
    }

    /**
     * Return <code>true</code> if the token submitted with the request is
     * contained in the set of tokens stored in the user's current session.
     * Returns <code>false</code> otherwise.
     *
     * @param request    The servlet request we are processing
     */
    public synchronized boolean isTokenValid(HttpServletRequest request) {
        return isTokenValid(request, false);
    }


    /**
     * Return <code>true</code> if the token submitted with the request is
     * contained in the set of tokens stored in the user's current session.
     * Returns <code>false</code> otherwise.
     *
     * @param request    The servlet request we are processing
     * @param reset      If true, the submitted token is removed from the session's
     *                   token set regardless of the outcome.
     */
    public synchronized boolean isTokenValid(HttpServletRequest request,
                                             boolean reset) {
    	
    	String token = BaseAction.getValueFromRequest(request, "$token");
    	Set tokens = getTokenSet(request);
    	
    	try {
    		// The finally block runs after contains() is evaluated, so the result reflects
    		// membership before any removal.
    		return tokens.contains(token);
    	} finally {
    		if (reset) {
    			tokens.remove(token);
    		}
    	}
    	
    }


    /**
     * Generate a new transaction token, add it to the session's token set and
     * to the list of tokens saved during this request, and return it.
     *
     * @param request    The servlet request we are processing
     */
    public synchronized String saveToken(HttpServletRequest request) {
        String token = generateToken(request);
        
        Set tokens = getTokenSet(request);
        tokens.add(token);

        // The list is created on the first save in a request, so it collects every token saved
        // while handling that request.
        List tokenList = (List)request.getAttribute(REQUEST_TOKEN_LIST_KEY);
        if (tokenList == null) {
        	tokenList = new ArrayList();
        	request.setAttribute(REQUEST_TOKEN_LIST_KEY, tokenList);
        }
        tokenList.add(token);
        
        return token;
    }


    /**
     * Remove the token submitted as a request parameter from the set of
     * tokens saved in the user's session.
     *
     * @param request The servlet request we are processing
     */
    public synchronized void resetToken(HttpServletRequest request) {
    	
    	String token = BaseAction.getValueFromRequest(request, "$token");
    	Set tokens = getTokenSet(request);
    	
    	tokens.remove(token);
    }


    
    /**
     * Creates the set on first use. Callers change the returned set in place, so the session
     * attribute is set only once. getSession() creates a session if none exists.
     */
    private Set getTokenSet(HttpServletRequest request) {
    	Set tokens = (Set)request.getSession().getAttribute(SESSION_TOKEN_SET_KEY);
    	if (tokens == null) {
    		tokens = new HashSet();
    		request.getSession().setAttribute(SESSION_TOKEN_SET_KEY, tokens);
    	}
    	return tokens;
    }
    
    
    private static long tokenCounter = 0L;

    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    /**
     * Generate a new transaction token from a counter that wraps back to zero on overflow,
     * followed by random bytes from a cryptographic random source in hexadecimal form.
     *
     * @param request    The request we are processing
     */
    private synchronized String generateToken(HttpServletRequest request) {
        tokenCounter++;
        // Incrementing past Long.MAX_VALUE yields a negative value, so the counter restarts at 0
        // and the prefix never carries a minus sign.
        if (tokenCounter < 0) tokenCounter = 0;
        byte[] bytes = new byte[16];
        TOKEN_RANDOM.nextBytes(bytes);
        StringBuffer sb = new StringBuffer();
        sb.append(tokenCounter);
        for (int i = 0; i < bytes.length; i++) {
            // OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so zeros
            // are kept, e.g. 0x0a becomes "10a" and then "0a". A counter of 7 gives "7" followed
            // by 32 hex characters.
            sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

}

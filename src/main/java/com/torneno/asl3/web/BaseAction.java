/*
 * Struts action base that routes every request through one fixed entry point and gives subclasses
 * shared helpers. execute makes sure a Tiles component context exists, asks canAccess, then hands
 * off to the subclass's executeImpl, turning denials and any thrown Throwable into named forwards.
 * Parameter lookup goes through getValueFromRequest, which falls back to decodeParameters; a
 * multipart body is parsed once and the result is cached as a request attribute. Error and message
 * helpers forward to MessagingUtil with the bundle WebConfig assigns to the concrete subclass, and
 * token checks go to one static MultipleTokenProcessor shared by all actions.
 */
package com.torneno.asl3.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.tiles.ComponentContext;

/**
 * Base class for the various actions 
 * Base muliti-action implementation, to take care of common actions like getting the message resources for the current request,
 * extracting the request parameters etc.
 * 
 * Token processing is delegated to the shared MultipleTokenProcessor.
 */
public abstract class BaseAction extends Action {
    
    /**
    * Forward "error" is used for an error internal error 
    */
    public static final String FORWARD_ERROR = "error";

    
    /**
     * Forward used when canAccess returns false; if the mapping has no such forward, execute falls
     * back to FORWARD_ERROR.
     */
    public static final String FORWARD_NO_ACCESS = "no_access";
    /**
     * Forward "success" is used for normal success path
     */
    public static final String FORWARD_SUCCESS = "success";
 
    /**
     * Request attribute key under which decodeParameters caches the parsed multipart map, so a
     * multipart body is parsed at most once per request.
     */
    private static final String REQUEST_MULTIPART_PARAMETERS = BaseAction.class.getName() + ".MULTIPART_PARAMETERS";
    
    /**
     * Default message bundle for this action's errors and messages, fixed at construction from the
     * concrete subclass, so two subclasses can resolve keys against different bundles.
     */
    private final String _bundle;
    /**
     * One token processor shared by every action instance; all token methods below delegate to it.
     */
    private static MultipleTokenProcessor _token = MultipleTokenProcessor.getInstance();
    private static final Logger LOG = Logger.getLogger(BaseAction.class);
    
    public BaseAction(){
        _bundle = WebConfig.getInstance().getBundle(this.getClass());
    }
    
    /**
     * Returns the parameters from the request as map.
     * It supports multipart requests (file uploads).  
     * @param request
     * @return map of parameters
     */
    @SuppressWarnings("unchecked")
    public static Map decodeParameters(HttpServletRequest request) {
        
        Map parameters = new HashMap();
        
        if (FileUpload.isMultipartContent(request)) {
            
            // A cached map means an earlier call already parsed this request.
            if (request.getAttribute(REQUEST_MULTIPART_PARAMETERS) != null) {
                
                return (Map)request.getAttribute(REQUEST_MULTIPART_PARAMETERS);
            }
            
            // Stored before parsing, so a failed parse still leaves a cached empty map and later
            // calls return it instead of reading the request body again.
            request.setAttribute(REQUEST_MULTIPART_PARAMETERS, parameters);
            
            FileUpload fileUpload = new FileUpload(new DefaultFileItemFactory());
            
            List parsedRequest = null;
            try {
                parsedRequest = fileUpload.parseRequest(request);
                
            } catch (FileUploadException e) {
                // On failure the error is only logged; parsedRequest stays null and the method
                // returns the empty map.
                LOG.error("Error parsing multipart request :" + e.getMessage(), e);
            }
            
            // Collects repeated form-field values per name, in arrival order, before they are
            // turned into arrays.
            Map paramStore = new HashMap();
            
            if (parsedRequest != null) {
                
                Iterator it = parsedRequest.iterator();
                
                while (it.hasNext()) {
                    
                    FileItem item = (FileItem)it.next();
                    
                    String key = null;
                    
                    List list = null;
                    
                    if (item.isFormField()) {
                        
                        key = item.getFieldName();
                        list = (List)paramStore.get(key);
                        
                        if (list == null) {
                                
                            list = new ArrayList();
                            paramStore.put(key, list);
                        }
                        
                        list.add(item.getString());
                        
                    } else {
                        
                        // File parts are stored as the FileItem itself, not as a String array; if
                        // two file parts share a name, the later one replaces the earlier.
                        parameters.put(item.getFieldName(), item);
                    }
                }
                
                Iterator it2 = paramStore.keySet().iterator();
                
                String key = null;
                
                while (it2.hasNext()) {
                    
                    key = (String)it2.next();
                    
                    // Each form field becomes a String[] in submission order, matching the shape
                    // of getParameterMap. Example: fields a=1, a=2 and a file part f give {a:
                    // ["1","2"], f: FileItem}.
                    parameters.put(key, ((List)paramStore.get(key)).toArray(new String[0]));
                }
            }
            
        } else {
            
            // Non-multipart requests use the container's parameter map directly, which maps each
            // name to a String[].
            parameters = request.getParameterMap();
        }
        
        return parameters;
    }
    
    
    /**
     * Stores only the exception's message, with no bundle and no property, in a separate list kept
     * by MessagingUtil.
     */
    public void addError(HttpServletRequest request, Exception e) {
        MessagingUtil.addError(request, e);
    }

    
    /**
     * Wraps the key in a global ActionError resolved against this action's bundle.
     */
    public void addError(HttpServletRequest request, String errorKey) {
        MessagingUtil.addError(request, new ActionError(errorKey), _bundle);
    }

    
    public void addError(HttpServletRequest request, ActionError error) {
        MessagingUtil.addError(request, error, _bundle);
    }
    
    
    public void addError(HttpServletRequest request, ActionError error, String bundle) {
        MessagingUtil.addError(request, error, bundle);
    }

    
    /**
     * Files the error under a form property instead of the global slot.
     */
    public void addError(HttpServletRequest request, String property, ActionError error) {
        MessagingUtil.addError(request, property, error, _bundle);
    }

    
    public void addError(HttpServletRequest request, String property, ActionError error, String bundle) {
        MessagingUtil.addError(request, property, error, bundle);
    }
    
    
    public void addMessage(HttpServletRequest request, ActionMessage message) {
        MessagingUtil.addMessage(request, message, _bundle);
    }

    
    public void addMessage(HttpServletRequest request, ActionMessage message, String bundle) {
        MessagingUtil.addMessage(request, message, bundle);
    }
    
    
    public void addMessage(HttpServletRequest request, String property, ActionMessage message) {
        MessagingUtil.addMessage(request, property, message, _bundle);
    }

    
    public void addMessage(HttpServletRequest request, String property, ActionMessage message, String bundle) {
        MessagingUtil.addMessage(request, property, message, bundle);
    }
    
    
    /**
     * Appends each error to those already stored in the request, tagging each with this action's
     * bundle.
     */
    protected void saveErrors(HttpServletRequest request, ActionErrors errors) {
        MessagingUtil.saveErrors(request, errors, _bundle);
    }
    
    
    protected void saveErrors(HttpServletRequest request, ActionErrors errors, String bundle) {
        MessagingUtil.saveErrors(request, errors, bundle);
    }

    
    /**
     * Same as saveErrors, but for messages.
     */
    protected void saveMessages(HttpServletRequest request, ActionMessages messages) {
        MessagingUtil.saveMessages(request, messages, _bundle);
    }

    
    protected void saveMessages(HttpServletRequest request, ActionMessages messages, String bundle) {
        MessagingUtil.saveMessages(request, messages, bundle);
    }
    
        
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public final ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Tiles views expect a component context; one is created here when none is bound to
            // the request yet.
            if (ComponentContext.getContext(request) == null) {
                ComponentContext.setContext(new ComponentContext(), request);
            }
            // canAccess returns true unless a subclass overrides it.
            if (canAccess(mapping, request)) {
                return executeImpl(mapping, form, request, response);
            } else {
                LOG.warn("Current user has no access to this action " + mapping.getPath());
                ActionForward fwd = mapping.findForward(FORWARD_NO_ACCESS);
                // Falls back to the error forward when the mapping defines no no_access forward;
                // if neither exists, the result is null.
                if (fwd == null) {
                    fwd = mapping.findForward(FORWARD_ERROR);
                }
                return fwd;
            }
            
        }
        
        catch (Throwable e) {
            // Catches Throwable, so Errors as well as exceptions from canAccess or executeImpl end
            // at the error forward instead of reaching the servlet.
            LOG.error("Error executing action :" + e.getMessage(), e);
            return mapping.findForward(FORWARD_ERROR);
        }
    }
    
    /**
     * Package-private abstract hook, so only classes in this package can supply it; BaseViewAction
     * and BaseUpdateAction do.
     */
    abstract ActionForward executeImpl(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response);
    
    public static String getValueFromRequest(HttpServletRequest request, String key) {
        // With no default, an absent value yields null.
        return getValueFromRequest(request, key, null);
    }
    
    /**
     * Retrieves the paremeter from the request. It uses the order listed below.
     * 1. request attribute
     * 2. non-empty request parameter
     * 3. first value of the decoded (multipart) parameters
     * 4. request attribute, otherwise the default value
     * 
     * @param request
     * @param key
     * @return value
     */
    @SuppressWarnings("unchecked")
    public static String getValueFromRequest(HttpServletRequest request, String key, String defaultVal) {
        
        // Request attributes win over parameters, so code earlier in the request can override what
        // the client sent; BaseUpdateAction sets $form_state this way.
        Object obj = request.getAttribute(key);
        
        if (obj != null){
            return obj.toString();
        }
        
        String value = request.getParameter(key);
        // An empty parameter is not accepted here and falls through to the decoded map.
        if (value != null && !"".equals(value)) {
            return value;
        }

        // For a plain request this is getParameterMap, so a parameter sent empty comes back as ""
        // below rather than the default. Example: ?x= gives "", while a missing x gives
        // defaultVal.
        Map map = decodeParameters(request);
        
        obj = map.get(key);
        
        // File parts decode to a FileItem, not an array, so they are skipped and never returned as
        // strings.
        if (obj != null && obj instanceof Object[])
        {
            Object[] objs = (Object[]) obj;
            
            if (objs.length > 0) {
                value = objs[0].toString();
                
                return value;
            }
            
        }
        // Last step: the attribute if present, otherwise defaultVal.
        obj = request.getAttribute(key);
        
        if (obj != null) {
            value = obj.toString();
        }
        else {
            value = defaultVal;
        }
        
        return value;
    }
    
    /**
     * Grants access to every request; override to restrict.
     */
    protected boolean canAccess(ActionMapping mapping, HttpServletRequest request) {
        return true;
    }

    protected String generateToken(HttpServletRequest request) {
        
        // Any call fails with AbstractMethodError; tokens are stored through saveToken, which goes
        // to the shared processor.
        throw new AbstractMethodError("do not call generate token.");
    }

    protected boolean isTokenValid(HttpServletRequest request) {
        // Checks the token without clearing it, so the same token stays valid for a later request.
        return _token.isTokenValid(request, false);
    }
    
    protected boolean isTokenValid(HttpServletRequest request, boolean reset) {
        // With reset true the token is cleared once checked, so a second submission of it fails;
        // BaseUpdateAction calls it this way.
        return _token.isTokenValid(request, reset);
    }
    
    protected void resetToken(HttpServletRequest request) {
        _token.resetToken(request);
    }

    protected void saveToken(HttpServletRequest request) {
        _token.saveToken(request);
    }
    
    
}

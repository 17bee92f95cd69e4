package com.torneno.asl3.web;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is used to prevents Double Submit for processing for an Action. After you extend this class, you need to change 
 * your JSPs. The forms must submit the request parameters "$form_state" (prepare, validate or save),
 * "$token" and "$override_tokens", and "$ws" for the current wizard step when validating.
 */
public abstract class BaseUpdateAction extends BaseViewAction {
    
    public static final String REQUEST_TOKEN_OVERRIDE = "$override_tokens";//property name for token override value
    public static final String REQUEST_FORM_STATE = "$form_state";//property name for current state of the page
    public static final String REQUEST_TOKEN = "$token";//property name for token that will force double submit check. 
    public static final String REQUEST_RECOVERED = "$recovered";//this property name indicates that form values were recoved from recovery point
    
    //available form states, passed in the REQUEST_FORM_STATE property
    public static final String STATE_PREPARE = "prepare";
    public static final String STATE_SAVE = "save";
    public static final String STATE_VALIDATE = "validate";
    
    //forward name to redirect to when custom cancel action fires
    public static final String FORWARD_CANCEL = "cancel";
    public static final String FORWARD_PREPARE = "prepare";
    public static final String FORWARD_INVALID_TOKEN = "invalid_token";
    
    private static final Logger LOG = Logger.getLogger(BaseUpdateAction.class);
    
    //used as indicator that request was already processed. for cases 
    //when one action update can call another one
    private static final String CURRENT_TOKEN_KEY = BaseUpdateAction.class.getName() + ".CURRENT_TOKEN_KEY"; 
    private static final String UPDATE_PROCESSED_FOR_REQUEST = BaseUpdateAction.class.getName() + ".UPDATE_PROCESSED_FOR_REQUEST"; 

    private static final String FORM_KEY = BaseUpdateAction.class.getName() + ".FORM_KEY"; 
    private static final String FORWARD_KEY = BaseUpdateAction.class.getName() + ".FORWARD_KEY";
    private static final String ERRORS_KEY = BaseUpdateAction.class.getName() + ".ERRORS_KEY";
    
    protected ActionErrors beforeValidate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, String currentStep) {
        // Do nothing by default
        return null;
    }
    
    /**
     * This is Validate method
     * @param mapping
     * @param form
     * @param request
     * @param currentStep
     * @return ActionErrors
     */
    protected ActionErrors validate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, String currentStep) {
        // Do nothing by default
        return null;
    }
    
    protected ActionErrors afterValidate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, String currentStep) {
        // Do nothing by default
        return null;
    }
    
    protected ActionForward prepare(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward(FORWARD_PREPARE);
    }
    
    protected ActionForward beforePrepare(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response) {
        // Do nothing by default
        return null;
    }
    
    protected ActionForward afterPrepare(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response, ActionForward defaultForward) {
        // Do nothing by default
        return null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.torneno.asl3.web.BaseAction#execute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    ActionForward executeImpl(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        
        String state = getValueFromRequest(request, REQUEST_FORM_STATE, STATE_PREPARE);
        
        
        if (STATE_VALIDATE.equals(state)) {
            String currentStep = getValueFromRequest(request, "$ws", null);
            ActionErrors errors = processValidate(mapping, form, request, currentStep);
            return wizardValidationError(mapping, form, request, errors, currentStep);
        } else if (STATE_PREPARE.equals(state)) {
            return processPrepare(mapping, form, request, response);
        } else if (STATE_SAVE.equals(state) == false) {
            LOG.error("Invalid state for guarded action " + state);
            return mapping.findForward(FORWARD_ERROR);
        }
        
        //rollback state
        request.setAttribute(REQUEST_FORM_STATE, STATE_PREPARE);
        
        HttpSession session = request.getSession();
        
        synchronized (session.getId()) {
            String requestToken = getValueFromRequest(request, REQUEST_TOKEN);
            
            //get current token from session info
            String currentToken = (String) session.getAttribute(CURRENT_TOKEN_KEY);

            //get override from request. 
            boolean overrideTokens = "true".equals(getValueFromRequest(request, REQUEST_TOKEN_OVERRIDE));
            
            //if request was not processed yet
            if (request.getAttribute(UPDATE_PROCESSED_FOR_REQUEST) == null) {
                    
                if ( currentToken != null && currentToken.equals(requestToken)
                    && !overrideTokens) {
                    
                    //let try to recover if havent tired already.
                    if (request.getAttribute(REQUEST_RECOVERED) == null) {
                        
                        //indicate that most recent request was already recovered
                        request.setAttribute(REQUEST_RECOVERED, Boolean.TRUE);
                        
                        LOG.error("recover from double submit. " + request.getServletPath());
                    
                        return recover(mapping, form, request, response);
                    }
                    
                    LOG.error("Cannot recover from update action more than one time during request.");
                    return handleInvalidToken(mapping, form, request, response);
                }
                
                if (!isTokenValid(request, true) && !overrideTokens) {
                    return handleInvalidToken(mapping, form, request, response);
                }
            }
            
            //notify subsequent requests that double submit recovery is not needed
            request.setAttribute(UPDATE_PROCESSED_FOR_REQUEST, Boolean.TRUE);
            //clear saved data. will copy current request as current finishes execution
            session.removeAttribute(FORM_KEY);
            session.removeAttribute(FORWARD_KEY);
            session.removeAttribute(ERRORS_KEY);
            //set new keys that will be checked for double submit
            session.setAttribute(CURRENT_TOKEN_KEY, requestToken);
            
        
            ActionErrors errors = processValidate(mapping, form, request, null);
        
            if (errors != null && errors.size() > 0) {
                //show the errors on the prepared page
                saveErrors(request, errors);
                return processPrepare(mapping, form, request, response);
            }
        
            //executes main method and sets up vars to forward to. 
            ActionForward next = null;
            
            ActionForward bmvReturn = beforeMain(mapping, form, request, response);
            
            ActionForward fwd = main(mapping, form, request, response);
            
            ActionForward amvReturn = afterMain(mapping, form, request, response, fwd);
            
            //clearing all interim output values
            getOutputMap(request).clear();
            
            if (amvReturn != null) {
                next = amvReturn; 
            } else if (fwd != null) {
                next = fwd;
            } else {
                next = bmvReturn;
            }
            
            //copy current form to session for recovery 
            session.setAttribute(FORM_KEY, form);
            //copy current forward to session to forward it on recovery
            session.setAttribute(FORWARD_KEY, next);
            //copy errors that needs to be shown to the user on recovery.
            session.setAttribute(ERRORS_KEY, request.getAttribute(Globals.ERROR_KEY));
            return next;
        }
    }
    
    private ActionForward wizardValidationError(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, ActionErrors errors, String currentStep) {
        ArrayList properties = new ArrayList();
        Iterator iter = errors.properties();
        while (iter.hasNext())
        {
            properties.add(iter.next());
        }

        request.setAttribute("properties", properties);

        saveErrors(request, errors);
        
        //this flag will stop replacing form elements values wtih new
        //values fromt the request on unmarshalling
        request.setAttribute("$replace", Boolean.FALSE);

        return mapping.findForward("wizard_validation");
    }
    
    private ActionErrors processValidate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, String currentStep) {

        ActionErrors errors = new ActionErrors();

        ActionErrors bmvErrors = beforeValidate(mapping, form, request, currentStep);
        ActionErrors vErrors = validate(mapping, form, request, currentStep);
        ActionErrors amvErrors = afterValidate(mapping, form, request, currentStep);
        
        errors.add(bmvErrors);
        errors.add(vErrors);
        errors.add(amvErrors);

        getOutputMap(request).clear();

        return errors;
    }
    
    private ActionForward processPrepare(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        ActionForward next = null;
        
        ActionForward bmpReturn = beforePrepare(mapping, form, request, response);

        ActionForward fwd = prepare(mapping, form, request, response);

        ActionForward ampReturn = afterPrepare(mapping, form, request, response, fwd);

        //clearing output map from any intermediate results.
        getOutputMap(request).clear();

        if (ampReturn != null) {
            next = ampReturn;
        }
        else if (fwd != null) {
            next = fwd;
        }
        else {
            next = bmpReturn;
        }
        
        return next;
    }
    
    /**
     * Tries to recover form attributes to the stage of the save operation
     * occurred. Forwards to the previous forward.
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     */
    @SuppressWarnings("rawtypes")
    private ActionForward recover(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
    
        HttpSession session = request.getSession();
        //retrieves last saved form
        form = (ActionForm)session.getAttribute(FORM_KEY);

        if ("request".equals(mapping.getScope())) {
            request.setAttribute(mapping.getAttribute(), form);
        } else {
            
            try {
                if (form != null && mapping.getAttribute() != null) {
                    session.setAttribute(mapping.getAttribute(), BeanUtils.cloneBean(form));
                }
            } catch (Exception e) {
                LOG.error("Error cloning bean", e);
            }
        }
        //retrieves last entered errors   
        ActionErrors errors = (ActionErrors)session.getAttribute(ERRORS_KEY);
        //save old errors in request if any.
        if (errors != null) {
            saveErrors(request, errors);
        }
        
        //retrieves last forward
        return (ActionForward)session.getAttribute(FORWARD_KEY);
    }
    
    /**
     * Handles invalid token in a double submit situation.
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     */
    protected ActionForward handleInvalidToken(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        ActionForward forward = mapping.findForward(FORWARD_INVALID_TOKEN);
        if (forward == null) {
            forward = mapping.findForward(FORWARD_ERROR);
        }

        return forward;
    }
}

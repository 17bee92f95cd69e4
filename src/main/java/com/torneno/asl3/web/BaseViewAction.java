/*
 * Runs three hooks for each request, beforeMain, main and afterMain, and picks one forward from
 * their results. The hooks can pass values to each other through a per-request output map that is
 * emptied once the chain finishes, so nothing added there survives to the view. BaseUpdateAction
 * reuses the same map and hook order on its save path.
 */
package com.torneno.asl3.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for view actions. Runs beforeMain, main and afterMain and keeps
 * intermediate output values for the current request.
 *
 * @deprecated
 */
@Deprecated 
public abstract class BaseViewAction extends BaseAction {
    
    private static final String REQEST_ATTR_OUTPUTS = BaseViewAction.class.getName() + ".outputs";

    /**
     * Package-private and created lazily: the first call in a request stores a new HashMap as an
     * attribute, and later calls in the same request return that same map.
     */
    Map getOutputMap(HttpServletRequest request) {
        Map outputs = (Map)request.getAttribute(REQEST_ATTR_OUTPUTS);
        
        if (outputs == null)
        {
            outputs = new HashMap();
            request.setAttribute(REQEST_ATTR_OUTPUTS, outputs);
        }
        
        return outputs;
    }
    
    protected final void addOutput(HttpServletRequest request, String key, Object val) {
        Map outputs = getOutputMap(request);
        
        outputs.put(key, val);
    }
    
    protected final Object getOutputValue(HttpServletRequest request, String key) {
        
        Map outputs = getOutputMap(request);
        
        return outputs.get(key);
    }
    
    public abstract ActionForward main(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response);
    
    public ActionForward beforeMain(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response) {
        // Do nothing by default
        return null;
    }
    
    public ActionForward afterMain(ActionMapping mapping, ActionForm form, 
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
        ActionForward next = null;
        
        ActionForward bmvReturn = beforeMain(mapping, form, request, response);

        ActionForward fwd = main(mapping, form, request, response);

        // afterMain receives main's forward so it can inspect or replace it.
        ActionForward amvReturn = afterMain(mapping, form, request, response, fwd);

        //clearing output map from any intermediate results.
        getOutputMap(request).clear();

        // Precedence is afterMain, then main, then beforeMain. Example: beforeMain returns A while
        // main and afterMain return null, so A is used; if all three return null, null is
        // returned.
        if (amvReturn != null) {
            next = amvReturn;
        }
        else if (fwd != null) {
            next = fwd;
        }
        else {
            next = bmvReturn;
        }
        
        return next;
    }
}

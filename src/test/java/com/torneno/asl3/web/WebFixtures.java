/*
 * Supplies the two Struts actions that the test configuration maps, used by FrontControllerTest
 * and MessagesTest. ViewAction is steered by request parameters and passes a value from beforeMain
 * to main through action outputs. UpdateAction saves a token when it prepares, requires a name
 * when it validates, and counts each run of main in a static counter.
 */
package com.torneno.asl3.web;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Actions that the test struts-config.xml maps.
 */
@SuppressWarnings("deprecation")
public final class WebFixtures {

  private WebFixtures() {
  }

  /** Refuses a request with "deny", throws for "fail", and leaves the forward to beforeMain for "quiet". */
  public static class ViewAction extends BaseViewAction {
    @Override
    protected boolean canAccess(final ActionMapping mapping, final HttpServletRequest request) {
      // Any deny parameter refuses access, even an empty one, because only its presence is
      // checked.
      return request.getParameter("deny") == null;
    }

    @Override
    public ActionForward beforeMain(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response) {
      // Stores greeting so that main can read it with getOutputValue.
      addOutput(request, "greeting", "hello");
      // FrontControllerTest expects this forward, /before.jsp, when main returns null.
      return mapping.findForward("before");
    }

    @Override
    public ActionForward main(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response) {
      // Only the presence of fail is checked; the exception propagates out of main.
      if (request.getParameter("fail") != null) {
        throw new IllegalStateException("failed");
      }
      request.setAttribute("seen", getOutputValue(request, "greeting"));
      return (request.getParameter("quiet") == null) ? mapping.findForward(FORWARD_SUCCESS) : null;
    }
  }

  /** Saves a token when it prepares; a name is required; records the wizard step; counts the saves it runs. */
  public static class UpdateAction extends BaseUpdateAction {
    /**
     * Static, so it counts across every test in the JVM. Tests therefore read it first and compare
     * differences, not absolute values.
     */
    static final AtomicInteger SAVES = new AtomicInteger();

    @Override
    protected ActionForward prepare(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response) {
      // The token is saved before the parent prepare runs, so each prepared form adds one token to
      // the session set.
      saveToken(request);
      return super.prepare(mapping, form, request, response);
    }

    @Override
    protected ActionErrors validate(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
        final String currentStep) {
      // Records the step the action received, so a test can check it.
      request.setAttribute("step", currentStep);
      final ActionErrors errors = new ActionErrors();
      // A missing name and an empty name both fail, because the default is the empty string.
      if (getValueFromRequest(request, "name", "").isEmpty()) {
        errors.add("name", new ActionError("name.required"));
      }
      return errors;
    }

    @Override
    public ActionForward main(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response) {
      // incrementAndGet keeps the count exact even when requests run on several threads.
      SAVES.incrementAndGet();
      return mapping.findForward(FORWARD_SUCCESS);
    }
  }
}

/*
 * Drives the Struts front controller through mock servlet objects. A controller initialized once
 * per class from /WEB-INF/struts-config.xml serves each request, and the tests then read the
 * forwarded path and the request attributes. The requests of one test share a session, so tokens
 * saved by earlier requests stay in the session set for later ones. The tests cover the service
 * list of a mapping, the view action's forwards for denied, failing and quiet requests, update
 * actions chosen by $form_state, and the token rule under which a save runs once and a repeat is
 * recovered.
 */
package com.torneno.asl3.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.asl3.web.struts11.connect.ServiceActionMapping;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.config.ModuleConfig;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class FrontControllerTest {

  /**
   * Static, so the controller and every test share one servlet context, which resolves resource
   * paths against classpath:webapp.
   */
  private static final MockServletContext CONTEXT = new MockServletContext("classpath:webapp");
  /**
   * One controller serves the whole class; start() must initialize it before any test calls
   * service.
   */
  private static final FrontController CONTROLLER = new FrontController();

  /**
   * run or runMultipart sets this to the latest request, so tests can read its attributes after
   * the call.
   */
  private MockHttpServletRequest request;
  /**
   * JUnit builds a new instance for each test method, so each test gets a fresh session and token
   * set, shared by all requests within that test.
   */
  private final MockHttpSession session = new MockHttpSession(CONTEXT);

  @BeforeClass
  public static void start() throws Exception {
    // The servlet is named "action", and its config init parameter points Struts at the test
    // struts-config.xml.
    final MockServletConfig config = new MockServletConfig(CONTEXT, "action");
    config.addInitParameter("config", "/WEB-INF/struts-config.xml");
    CONTROLLER.init(config);
  }

  /** Runs a request for path with the given parameter name/value pairs; gives the forwarded path. */
  private String run(final String path, final String... parameters) throws Exception {
    request = new MockHttpServletRequest(CONTEXT, "POST", path);
    // Parameters are read in name/value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException on the last name. For example, ("deny", "1") adds deny=1.
    for (int i = 0; i < parameters.length; i += 2) {
      request.addParameter(parameters[i], parameters[i + 1]);
    }
    return service(path);
  }

  /** Runs a multipart/form-data post of the given name/value pairs, as a page with a file upload sends it. */
  private String runMultipart(final String path, final String... parameters) throws Exception {
    request = new MockHttpServletRequest(CONTEXT, "POST", path);
    final StringBuilder body = new StringBuilder();
    for (int i = 0; i < parameters.length; i += 2) {
      // Each pair becomes one form-data part, delimited by the boundary XyZ declared in the
      // content type. For example, ("name", "ann") adds --XyZ, a Content-Disposition header for
      // name, a blank line and ann.
      body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(parameters[i]).append("\"\r\n\r\n")
          .append(parameters[i + 1]).append("\r\n");
    }
    request.setContentType("multipart/form-data; boundary=XyZ");
    // The closing --XyZ-- delimiter ends the body, and ISO-8859-1 writes one byte per char.
    request.setContent(body.append("--XyZ--\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    return service(path);
  }

  private String service(final String path) throws Exception {
    // The servlet path of a MockHttpServletRequest is empty unless set, and it carries the action
    // path that the controller maps.
    request.setServletPath(path);
    request.setSession(session);
    final MockHttpServletResponse response = new MockHttpServletResponse();
    CONTROLLER.service(request, response);
    // This is null when the controller did not forward, so an assertEquals against a path then
    // fails.
    return response.getForwardedUrl();
  }

  /**
   * Finds the token that one /update.do request added by comparing the session token set before
   * and after it; that request must forward to /form.jsp. Exactly one new token is expected; if
   * there is none, next() throws NoSuchElementException.
   */
  private String prepareToken() throws Exception {
    // A copy is taken because tokens() can return the live session set, which the request below
    // changes.
    final Set<?> before = new HashSet<Object>(tokens());
    assertEquals("/form.jsp", run("/update.do"));
    final Set<?> after = new HashSet<Object>(tokens());
    after.removeAll(before);
    return (String) after.iterator().next();
  }

  private Set<?> tokens() {
    // Before any token is saved the attribute is absent, so an empty set is returned.
    final Object tokens = session.getAttribute(MultipleTokenProcessor.SESSION_TOKEN_SET_KEY);
    return (tokens == null) ? Collections.emptySet() : (Set<?>) tokens;
  }

  @Test
  public void theControllerRunsAServiceActionMappingAndForwards() throws Exception {
    assertEquals("/view.jsp", run("/view.do"));
    final ModuleConfig module = (ModuleConfig) CONTEXT.getAttribute(Globals.MODULE_KEY);
    // The mapping for /view is a ServiceActionMapping, whose service list the config gives as a
    // and b.
    assertArrayEquals(new String[] {"a", "b"}, ((ServiceActionMapping) module.findActionConfig("/view")).getServiceList());
  }

  @Test
  public void viewActionsRunTheirStepsWithRequestOutputs() throws Exception {
    assertEquals("/view.jsp", run("/view.do"));
    assertEquals("hello", request.getAttribute("seen"));
    // The outputs map is expected to be empty once the request ends, even though beforeMain added
    // greeting and main read it as hello.
    assertTrue(((Map<?, ?>) request.getAttribute(BaseViewAction.class.getName() + ".outputs")).isEmpty());
    // quiet makes main return null, and the expected forward is then /before.jsp.
    assertEquals("/before.jsp", run("/view.do", "quiet", "1"));
    // With deny, canAccess refuses the request. /view.do is expected at /denied.jsp, while
    // /view-plain.do is expected at /error.jsp, so the two mappings handle a refusal differently.
    assertEquals("/denied.jsp", run("/view.do", "deny", "1"));
    assertEquals("/error.jsp", run("/view-plain.do", "deny", "1"));
    // An exception thrown by main is expected to end at /error.jsp.
    assertEquals("/error.jsp", run("/view.do", "fail", "1"));
  }

  @Test
  public void updateActionsGoByFormState() throws Exception {
    // The validate state with wizard step 1 and no name runs validate with step "1". That gives
    // one error, the properties list [name] and the /wizard.jsp forward.
    assertEquals("/wizard.jsp", run("/update.do", "$form_state", "validate", "$ws", "1"));
    assertEquals("1", request.getAttribute("step"));
    assertEquals(Arrays.asList("name"), request.getAttribute("properties"));
    assertEquals(1, ((ActionErrors) request.getAttribute(Globals.ERROR_KEY)).size());

    // A save with a valid token but no name fails validation and returns to /form.jsp with one
    // error on the name property.
    assertEquals("/form.jsp", run("/update.do", "$form_state", "save", "$token", prepareToken()));
    assertEquals(1, ((ActionErrors) request.getAttribute(Globals.ERROR_KEY)).size("name"));

    // A delete request without a token is expected at /error.jsp.
    assertEquals("/error.jsp", run("/update.do", "$form_state", "delete"));
  }

  @Test
  public void aTokenRunsTheSaveOnceAndARepeatRecoversIt() throws Exception {
    // Both tokens are prepared before any save, so both are in the session set at once.
    final String first = prepareToken();
    final String second = prepareToken();
    final int saves = WebFixtures.UpdateAction.SAVES.get();
    assertEquals("/saved.jsp", run("/update.do", "$form_state", "save", "$token", first, "name", "ann"));
    // The repeat with the spent token still forwards to /saved.jsp and is flagged as recovered,
    // and SAVES shows that main ran only once.
    assertEquals("/saved.jsp", run("/update.do", "$form_state", "save", "$token", first, "name", "ann"));
    assertEquals(Boolean.TRUE, request.getAttribute(BaseUpdateAction.REQUEST_RECOVERED));
    assertEquals(saves + 1, WebFixtures.UpdateAction.SAVES.get());

    // The second token still works after the first was spent. A token that was never saved goes to
    // /invalid.jsp, unless $override_tokens=true lets the save run anyway, which makes three saves
    // in all.
    assertEquals("/saved.jsp", run("/update.do", "$form_state", "save", "$token", second, "name", "ann"));
    assertEquals("/invalid.jsp", run("/update.do", "$form_state", "save", "$token", "forged", "name", "ann"));
    assertEquals("/saved.jsp", run("/update.do", "$form_state", "save", "$token", "forged", "name", "ann",
        "$override_tokens", "true"));
    assertEquals(saves + 3, WebFixtures.UpdateAction.SAVES.get());
  }

  @Test
  public void aMultipartSaveReadsItsTokenAndOverride() throws Exception {
    final String token = prepareToken();
    final int saves = WebFixtures.UpdateAction.SAVES.get();
    // This is the same once-then-recover sequence as the plain post, but the token and the
    // override must be read from the multipart body, because the request has no ordinary
    // parameters.
    assertEquals("/saved.jsp", runMultipart("/update.do", "$form_state", "save", "$token", token, "name", "ann"));
    assertEquals("/saved.jsp", runMultipart("/update.do", "$form_state", "save", "$token", token, "name", "ann"));
    assertEquals(Boolean.TRUE, request.getAttribute(BaseUpdateAction.REQUEST_RECOVERED));
    assertEquals(saves + 1, WebFixtures.UpdateAction.SAVES.get());
    assertEquals("/saved.jsp", runMultipart("/update.do", "$form_state", "save", "$token", "forged", "name", "ann",
        "$override_tokens", "true"));
    assertEquals(saves + 2, WebFixtures.UpdateAction.SAVES.get());
  }
}

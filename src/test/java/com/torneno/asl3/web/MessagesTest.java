/*
 * Checks that the view action's error and message helpers store Struts ActionErrors and
 * ActionMessages in the request. Beside each collection they keep a map from every message object
 * to the name of its resource bundle. This holds whether the helpers create the collections
 * themselves or add to collections that were already saved without bundle maps.
 */
package com.torneno.asl3.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Map;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class MessagesTest {

  /** asl-web.xml maps com.torneno.asl3.* to WebResources after a pattern that does not match. */
  @Test
  public void errorsAndMessagesKeepTheActionsBundleFromAslWebXml() {
    final WebFixtures.ViewAction action = new WebFixtures.ViewAction();
    final MockHttpServletRequest request = new MockHttpServletRequest();

    action.addError(request, "error.key");
    // The first entry of the error collection is the ActionMessage created from the key.
    final Object error = ((ActionErrors) request.getAttribute(Globals.ERROR_KEY)).get().next();
    assertEquals("error.key", ((ActionMessage) error).getKey());
    // The bundle map under ERROR_BUNDLES is keyed by the message object itself, not by its key
    // string.
    assertEquals("WebResources", ((Map<?, ?>) request.getAttribute(MessagingUtil.ERROR_BUNDLES)).get(error));

    final ActionMessage message = new ActionMessage("message.key");
    action.addMessage(request, "field", message);
    final ActionMessage other = new ActionMessage("other.key");
    final ActionMessages saved = new ActionMessages();
    saved.add("field", other);
    // saveMessages with an explicit bundle adds to the messages already saved, so field ends up
    // with two entries, each mapped to its own bundle.
    action.saveMessages(request, saved, "OtherResources");
    final ActionMessages messages = (ActionMessages) request.getAttribute(Globals.MESSAGE_KEY);
    assertEquals(2, messages.size("field"));
    final Map<?, ?> bundles = (Map<?, ?>) request.getAttribute(MessagingUtil.MESSAGE_BUNDLES);
    assertEquals("WebResources", bundles.get(message));
    assertEquals("OtherResources", bundles.get(other));

    action.addError(request, new Exception("broken"));
    // An exception passed to addError is expected to record its message text in a list under
    // APPLICATION_EXCEPTION_MESSAGES.
    assertEquals(Arrays.asList("broken"), request.getAttribute(MessagingUtil.APPLICATION_EXCEPTION_MESSAGES));
    // String lies outside every mapped package, so it gets no bundle.
    assertNull(WebConfig.getInstance().getBundle(String.class));
    // The first message under field is still the one added first, so saveMessages appended rather
    // than replaced.
    assertSame(message, messages.get("field").next());
  }

  /** Struts itself saves errors and messages without the bundles that this package keeps beside them. */
  @Test
  public void addingToErrorsAndMessagesThatStrutsSavedKeepsTheBundles() {
    final WebFixtures.ViewAction action = new WebFixtures.ViewAction();
    final MockHttpServletRequest request = new MockHttpServletRequest();
    // These empty collections are set without any bundle maps beside them.
    request.setAttribute(Globals.ERROR_KEY, new ActionErrors());
    request.setAttribute(Globals.MESSAGE_KEY, new ActionMessages());

    action.addError(request, "error.key");
    final Object error = ((ActionErrors) request.getAttribute(Globals.ERROR_KEY)).get().next();
    // Even though the collections already exist, the helpers are expected to create the missing
    // bundle map.
    assertEquals("WebResources", ((Map<?, ?>) request.getAttribute(MessagingUtil.ERROR_BUNDLES)).get(error));
    final ActionMessage message = new ActionMessage("message.key");
    action.addMessage(request, message);
    // The message map gets its bundle the same way as the error map.
    assertEquals("WebResources", ((Map<?, ?>) request.getAttribute(MessagingUtil.MESSAGE_BUNDLES)).get(message));
  }
}

/*
 * Checks how BaseAction reads request values. A request attribute wins over a parameter, a
 * parameter wins over values decoded from a multipart body, and the default comes last. A
 * multipart body is decoded into a map that holds String arrays for fields and FileItems for
 * uploads. The token processor reads its token from that decoded body.
 */
package com.torneno.asl3.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestValuesTest {

  @Test
  public void aValueComesFromTheAttributeThenTheParameterThenTheDecodedValuesThenTheDefault() {
    final MockHttpServletRequest request = new MockHttpServletRequest();
    request.addParameter("key", "parameter");
    request.addParameter("empty", "");
    request.setAttribute("key", "attribute");
    // The attribute hides the parameter of the same name.
    assertEquals("attribute", BaseAction.getValueFromRequest(request, "key"));
    request.removeAttribute("key");
    assertEquals("parameter", BaseAction.getValueFromRequest(request, "key"));
    // An empty parameter counts as present, so the default is not used.
    assertEquals("", BaseAction.getValueFromRequest(request, "empty", "default"));
    assertEquals("default", BaseAction.getValueFromRequest(request, "absent", "default"));
  }

  @Test
  public void aMultipartRequestDecodesToFieldValuesAndFileItems() throws Exception {
    final String body = "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nann\r\n"
        + "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nbob\r\n"
        + "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nfile body\r\n--XyZ--\r\n";
    final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload.do");
    request.setContentType("multipart/form-data; boundary=XyZ");
    // The mock request has no parameters, so every value must come from the body.
    request.setContent(body.getBytes(StandardCharsets.ISO_8859_1));

    final Map<?, ?> parameters = BaseAction.decodeParameters(request);
    // A repeated field keeps all its values, in order, as a String array, while the part with a
    // filename becomes a FileItem.
    assertArrayEquals(new String[] {"ann", "bob"}, (String[]) parameters.get("name"));
    assertEquals("file body", ((FileItem) parameters.get("upload")).getString());
    // The second call returns the same map, so decoding is kept per request and the body is not
    // read a second time.
    assertSame(parameters, BaseAction.decodeParameters(request));
    // The single-value lookup yields the first of the repeated values.
    assertEquals("ann", BaseAction.getValueFromRequest(request, "name"));
  }

  @Test
  public void resetTokenRemovesTheTokenOfAMultipartPost() {
    final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload.do");
    request.setContentType("multipart/form-data; boundary=XyZ");
    request.setContent("--XyZ\r\nContent-Disposition: form-data; name=\"$token\"\r\n\r\nt1\r\n--XyZ--\r\n"
        .getBytes(StandardCharsets.ISO_8859_1));
    // Set.of is copied into a HashSet, so the session holds a mutable set.
    request.getSession().setAttribute(MultipleTokenProcessor.SESSION_TOKEN_SET_KEY, new HashSet<>(Set.of("t1")));
    assertTrue(MultipleTokenProcessor.getInstance().isTokenValid(request));
    MultipleTokenProcessor.getInstance().resetToken(request);
    // After the reset, the t1 in the same body is no longer valid.
    assertFalse(MultipleTokenProcessor.getInstance().isTokenValid(request));
  }
}

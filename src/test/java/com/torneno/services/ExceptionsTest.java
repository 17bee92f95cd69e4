/*
 * Checks the exception types of the service layer. Service exceptions from both packages replace
 * their message once a request is attached. ApplicationException follows Throwable's rule of a
 * single cause and looks up string parameters. SimpleKougarCredentials packs its identity into a
 * fixed payload array.
 */
package com.torneno.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.torneno.asl3.servicefw.connect.ApplicationException;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.services.exceptions.UnsupportedServiceException;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;

public class ExceptionsTest {

  @Test
  public void serviceExceptionsOfBothPackagesTellTheRequestOnce() throws Exception {
    final Method echo = ServiceFixtures.Echo.class.getMethod("echo", String.class);
    // The expected text names the method with its argument in brackets, then the class, and ends
    // at the colon and space, so the original message "failed" is not kept.
    final String told = "failed while processing <echo[x]> in <" + ServiceFixtures.Echo.class + ">: ";
    // Both classes are checked through the connect package's type, so the services exception must
    // be assignable to it.
    for (final com.torneno.asl3.servicefw.connect.ServiceException e : new com.torneno.asl3.servicefw.connect.ServiceException[] {
        new com.torneno.asl3.servicefw.connect.ServiceException("failed"), new ServiceException("failed")}) {
      assertEquals("failed", e.getMessage());
      e.setRequest(echo, new Object[] {"x"});
      assertEquals(told, e.getMessage());
    }
    // The message and the class are joined by " - ".
    assertEquals("not found - class java.lang.String",
        new UnsupportedServiceException("not found", String.class).getMessage());
  }

  @Test
  public void applicationExceptionTakesOneCauseAndStringParameters() {
    final Exception cause = new Exception("root");
    assertSame(cause, new ApplicationException("rule", cause).getCause());
    // The constructor already sets the cause, so a second initCause throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> new ApplicationException(cause).initCause(cause));

    final ApplicationException e = new ApplicationException("rule");
    // An exception cannot be its own cause, and this is refused while no cause is set yet.
    assertThrows(IllegalArgumentException.class, () -> e.initCause(e));
    e.initCause(cause);
    assertSame(cause, e.getCause());
    assertThrows(IllegalStateException.class, () -> e.initCause(cause));

    assertNull(e.getParameter("limit"));
    e.setErrorKeyValueMap(Map.of("limit", "10"));
    assertEquals("10", e.getParameter("limit"));
    // A null key yields null rather than throwing.
    assertNull(e.getParameter(null));
  }

  @Test
  public void simpleKougarCredentialsCarryTheIdentityInTheirPayload() {
    final SimpleKougarCredentials credentials = new SimpleKougarCredentials("ann");
    assertEquals("ann", credentials.getIdentity());
    assertArrayEquals(new Object[] {"ann", null, null, Integer.MIN_VALUE, "Default"}, (Object[]) credentials.getPayload());
  }
}

/*
 * Exercises a ServiceManager built once for the class from services.xml. The tests acquire
 * services by name and by interface, and check the proxy that puts the caller context's
 * authorization interceptor in front of a service. They cover failures for unknown names and bad
 * properties, context-sensitive services, wildcard services expanded over a connection manager's
 * servers, restriction to one managed service, and the manager's naming listings. RecordingContext
 * serves as the caller context throughout.
 */
package com.torneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torneno.example.ExampleServiceContext;
import com.torneno.kougar.driver.ConnectionConfiguration;
import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.kougar.driver.Servers;
import com.torneno.kougar.driver.ipc.IpcConnectionConfiguration;
import com.torneno.services.ServiceFixtures.Contextual;
import com.torneno.services.ServiceFixtures.Echo;
import com.torneno.services.ServiceFixtures.Shared;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.services.exceptions.UnsupportedServiceException;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.Binding;
import javax.naming.NameClassPair;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class ServiceManagerTest {

  private static ServiceManager manager;

  /** A caller's context whose interceptor records each call it lets through. */
  static class RecordingContext extends ExampleServiceContext {
    /**
     * Each entry reads "resourceType Interface.method", e.g. "java-service Echo.echo" for a call
     * through the echo proxy.
     */
    final List<String> calls = new ArrayList<String>();

    RecordingContext(final String user) {
      super(user);
    }

    @Override
    public MethodInterceptor getAuthorizationInterceptor(final String resourceType, final Class<?> serviceInterface) {
      // A new interceptor for each request, but all of them write to this context's one calls
      // list.
      return invocation -> {
        calls.add(resourceType + " " + serviceInterface.getSimpleName() + "." + invocation.getMethod().getName());
        return invocation.proceed();
      };
    }
  }

  @BeforeClass
  public static void configure() throws Exception {
    // Built once and shared by every test in the class rather than rebuilt per test.
    manager = ServiceManagerConfigurator.create(ServiceManagerConfiguratorTest.path("services.xml"), false);
  }

  @Test
  public void acquireBuildsASingletonBehindTheContextsInterceptor() {
    final RecordingContext sc = new RecordingContext("ann");
    final Echo echo = (Echo) manager.acquire("echo", sc);
    assertTrue(Proxy.isProxyClass(echo.getClass()));
    assertEquals(">abab!", echo.echo("ab"));
    assertEquals(Arrays.asList("java-service Echo.echo"), sc.calls);
    // The same name and context give back the same proxy. The IllegalArgumentException from
    // EchoImpl reaches the caller through the proxy with its message intact.
    assertSame(echo, manager.acquire("echo", sc));
    final IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> echo.echo(null));
    assertEquals("nothing to echo", thrown.getMessage());
  }

  @Test
  public void acquireBuildsByStaticAndByInstanceFactoryMethods() {
    final RecordingContext sc = new RecordingContext("ann");
    assertEquals("static:x", ((Echo) manager.acquire("static-echo", sc)).echo("x"));
    assertEquals("factory:x", ((Echo) manager.acquire("factory-echo", sc)).echo("x"));
  }

  @Test
  public void acquireFailsForAnUnknownNameOrAPropertyWithNoSetter() throws Exception {
    assertThrows(UnsupportedServiceException.class, () -> manager.acquire("nope", new RecordingContext("ann")));

    final ServiceConfiguration config = new ServiceConfiguration();
    config.setName("broken");
    config.setClassName(ServiceFixtures.ContextualImpl.class.getName());
    final ServiceProperty property = new ServiceProperty();
    property.setName("missing");
    property.setValue("x");
    config.getProperties().add(property);
    // Builds a manager straight from one configuration whose property "missing" matches no setter
    // on ContextualImpl. The loop walks the cause chain for the message naming that property,
    // which may sit on a wrapped cause. String.valueOf turns a null message into "null" so that
    // contains doesn't throw.
    final ServiceManager broken = new ServiceManager(Collections.singletonList(config));
    Throwable cause = assertThrows(ServiceException.class, () -> broken.acquire("broken", new RecordingContext("ann")));
    while (cause != null && !String.valueOf(cause.getMessage()).contains("Unable to set property <missing>")) {
      cause = cause.getCause();
    }
    assertTrue(cause != null);
  }

  @Test
  public void contextSensitiveServicesGetTheContextThatHasAnIdentity() {
    final RecordingContext sc = new RecordingContext("ann");
    final Contextual contextual = (Contextual) manager.acquire("contextual", sc);
    // The service holds the caller's own context, and that context hands the acquired instance
    // back by name.
    assertSame(sc, contextual.context());
    assertSame(contextual, sc.getService("contextual"));
    assertSame(sc, ((Shared) manager.acquire("shared", sc)).context());
    // A context with a null user fails for both the per-context and the singleton service.
    assertThrows(ServiceException.class, () -> manager.acquire("contextual", new RecordingContext(null)));
    assertThrows(ServiceException.class, () -> manager.acquire("shared", new RecordingContext(null)));
  }

  @Test
  public void acquireByInterfaceConfiguresTheSingletonWithTheProvider() {
    final RecordingContext sc = new RecordingContext("bob");
    // The singleton is configured with a provider that returns sc, so context() gives sc back
    // through that provider.
    final Shared shared = manager.acquire(Shared.class, new ServiceContextProviderStaticImpl(sc), sc);
    assertSame(sc, shared.context());
  }

  @Test
  public void wildcardServicesExpandOverTheMultipleConnections() throws Exception {
    // Of the multi connection's four servers, two have the "db-" base with distinct names, one has
    // a name equal to its base and one has another base. The expected names show that only db-1
    // and db-2 yield pool services, while engine- keeps its own name.
    final List<IpcConnectionConfiguration> ipcs = Arrays.asList(new IpcConnectionConfiguration("db-", "db-1"),
        new IpcConnectionConfiguration("db-", "db-2"), new IpcConnectionConfiguration("db-", "db-"),
        new IpcConnectionConfiguration("other-", "other-3"));
    final ConnectionManager connections = new ConnectionManager(Map.of(
        "multi", new KougarConnection(true, new ConnectionConfiguration(new Servers(ipcs))),
        "single", new KougarConnection(false, new ConnectionConfiguration(new Servers(
            Arrays.asList(new IpcConnectionConfiguration("db-", "db-9")))))));
    final ServiceManager pools = ServiceManagerConfigurator.create("com/torneno/services/managed.xml", true, connections);
    assertEquals(new TreeSet<String>(Arrays.asList("engine-", "pool-1", "pool-2")),
        ServiceManagerConfiguratorTest.names(pools));
    final RecordingContext sc = new RecordingContext("ann");
    assertEquals("p:xdb-1", ((Echo) pools.acquire("pool-1", sc)).echo("x"));
    assertEquals("p:xdb-2", ((Echo) pools.acquire("pool-2", sc)).echo("x"));
  }

  @Test
  public void restrictReRegistersTheManagedServicesUnderZero() throws Exception {
    // Built without a connection manager. Restricting to "other" returns false; "engine" returns
    // true and leaves only engine-0 registered.
    final ServiceManager restricted = ServiceManagerConfigurator.create("com/torneno/services/managed.xml", true);
    assertFalse(restricted.restrictServiceManager("other"));
    assertTrue(restricted.restrictServiceManager("engine"));
    assertEquals(new TreeSet<String>(Arrays.asList("engine-0")), ServiceManagerConfiguratorTest.names(restricted));
    assertEquals("e:xdb0", ((Echo) restricted.acquire("engine-0", new RecordingContext("ann"))).echo("x"));
  }

  @Test
  public void theManagerListsAndHoldsItsServices() throws Exception {
    // Five matches the five names that services.xml yields in the configurator test.
    assertEquals(5, manager.getNumServices());
    final TreeSet<String> listed = new TreeSet<String>();
    for (final NameClassPair pair : Collections.list(manager.list())) {
      listed.add(pair.getName());
      assertEquals(ServiceInfo.class.getName(), pair.getClassName());
    }
    assertEquals(ServiceManagerConfiguratorTest.names(manager), listed);
    for (final Binding binding : Collections.list(manager.listBindings())) {
      assertEquals(binding.getName(), ((ServiceInfo) binding.getObject()).getConfig().getName());
    }
    assertEquals(ServiceFixtures.EchoImpl.class.getName(), manager.getServiceInfo("echo").getConfig().getClassName());
    assertThrows(UnsupportedServiceException.class, () -> manager.getServiceInfo("nope"));

    // The primary manager is static, so setting it here is seen by later code in the same JVM.
    ServiceManager.setPrimaryServiceManager(manager);
    assertSame(manager, ServiceManager.getPrimaryServiceManager());
    // A one-element array, because the lambda can't assign to a local; release runs the callback,
    // which sets it.
    final boolean[] released = new boolean[1];
    manager.release(() -> released[0] = true);
    assertTrue(released[0]);
  }
}

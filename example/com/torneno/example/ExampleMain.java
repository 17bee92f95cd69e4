package com.torneno.example;

import com.torneno.services.ServiceManager;
import com.torneno.services.ServiceManagerConfigurator;

/**
 * Configures a ServiceManager from the services file named by the first argument, acquires the
 * greeters through the example's ServiceContext and prints what they answer.
 */
@SuppressWarnings("deprecation")
public final class ExampleMain {

  private ExampleMain() {
  }

  public static void main(final String[] args) throws Exception {
    final ServiceManager manager = ServiceManagerConfigurator.create(args[0], false);
    final ExampleServiceContext context = new ExampleServiceContext("example-user");
    for (final String name : new String[] {"greeter", "polite-greeter"}) {
      final Greeter greeter = (Greeter) manager.acquire(name, context);
      System.out.println(greeter.greet("World"));
    }
  }
}

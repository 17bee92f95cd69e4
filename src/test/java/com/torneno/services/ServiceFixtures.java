/*
 * Supplies small services for the test configurations: Echo implementations built directly, by a
 * static factory method or by a singleton's instance factory method, plus two context-aware
 * services. ContextualImpl keeps the context passed to setServiceContext. SharedImpl keeps the
 * provider given at configuration and asks it for the context on each call.
 */
package com.torneno.services;

import com.torneno.services.spring.ServiceContextProvider;

/**
 * Services that the test documents configure.
 */
public final class ServiceFixtures {

  private ServiceFixtures() {
  }

  public interface Echo {
    String echo(String text);
  }

  public static class EchoImpl implements Echo {
    private final String prefix;
    /**
     * Times defaults to one repeat and suffix to empty, so each constructor leaves the value it
     * doesn't take at its default; setSuffix can change the suffix later.
     */
    private int times = 1;
    private String suffix = "";

    public EchoImpl(final String prefix, final int times) {
      this.prefix = prefix;
      this.times = times;
    }

    public EchoImpl(final String prefix, final String suffix) {
      this.prefix = prefix;
      this.suffix = suffix;
    }

    public void setSuffix(final String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String echo(final String text) {
      if (text == null) {
        throw new IllegalArgumentException("nothing to echo");
      }
      // e.g. prefix "p", times 2, suffix "!" and text "ab" give "pabab!"; a times of 0 drops the
      // text, and a negative times makes String.repeat throw IllegalArgumentException.
      return prefix + text.repeat(times) + suffix;
    }
  }

  /** Reached by its static factory method. */
  public static class StaticEchoFactory {
    /**
     * times is unboxed to int for the constructor, so a null Integer throws NullPointerException.
     */
    public static Echo create(final String prefix, final Integer times) {
      return new EchoImpl(prefix, times);
    }
  }

  /** Reached by its instance factory method; its constructor is private. */
  public static class SingletonEchoFactory {
    private static final SingletonEchoFactory INSTANCE = new SingletonEchoFactory();

    private SingletonEchoFactory() {
    }

    public static SingletonEchoFactory getInstance() {
      return INSTANCE;
    }

    public Echo getService() {
      // Each call builds a new EchoImpl with one repeat and no suffix, so echo("x") returns
      // "factory:x".
      return new EchoImpl("factory:", 1);
    }
  }

  public interface Contextual extends ContextSensitiveService {
    ServiceContext context();
  }

  public static class ContextualImpl implements Contextual {
    private ServiceContext serviceContext;

    @Override
    public void setServiceContext(final ServiceContext serviceContext) {
      this.serviceContext = serviceContext;
    }

    @Override
    public ServiceContext context() {
      return serviceContext;
    }
  }

  public interface Shared extends ContextSensitiveSingletonService {
    ServiceContext context();
  }

  public static class SharedImpl implements Shared {
    private ServiceContextProvider contextProvider;

    @Override
    public void configureContextSensitiveSingletonService(final ServiceContextProvider contextProvider,
        final AuthorizationInterceptorProvider interceptorProvider) {
      this.contextProvider = contextProvider;
    }

    @Override
    public ServiceContext context() {
      // Throws NullPointerException if called before the service is configured.
      return contextProvider.getServiceContext();
    }
  }
}

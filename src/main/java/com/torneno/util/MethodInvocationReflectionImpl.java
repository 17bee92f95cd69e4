package com.torneno.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

/**
 * A method invocation on a target object that proceeds by reflection. An exception thrown by the
 * target method leaves proceed() as itself.
 */
public class MethodInvocationReflectionImpl implements MethodInvocation {

  private final Object target;
  private final Method method;
  private final Object[] args;

  public MethodInvocationReflectionImpl(final Object target, final Method method, final Object[] args) {
    this.target = target;
    this.method = method;
    this.args = args;
  }

  @Override
  public Method getMethod() {
    return method;
  }

  @Override
  public Object[] getArguments() {
    return args;
  }

  @Override
  public Object getThis() {
    return target;
  }

  @Override
  public AccessibleObject getStaticPart() {
    return method;
  }

  @Override
  public Object proceed() throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (final InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
}

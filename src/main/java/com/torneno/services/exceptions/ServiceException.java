package com.torneno.services.exceptions;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "The parent is deperecated.")
public class ServiceException extends com.torneno.asl3.servicefw.connect.ServiceException {

  private Method method;
  private List parameters;

  public ServiceException() {
  }

  public ServiceException(final String message) {
    super(message);
  }

  public ServiceException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ServiceException(final Throwable cause) {
    super(cause);
  }

  @Override
  public void setRequest(final Method requestMethod, final Object[] requestParameters) {
    this.method = requestMethod;
    // Arrays.asList wraps the array without copying it. A null array throws NullPointerException.
    this.parameters = Arrays.asList(requestParameters);
  }

  @Override
  public String getMessage() {
    // The base getMessage already appends getCustomMessage, which this class overrides. When no
    // request has been recorded, the custom part is empty and the base message is returned unchanged.
    return super.getMessage();
  }

  @Override
  protected String getCustomMessage() {
    // Example: method getUser with parameters {42} gives " while processing <getUser[42]> in
    // <class com.x.Users>: ".
    return (this.method == null) ? "" : (" while processing <" + this.method.getName()
        + this.parameters + "> in <" + this.method.getDeclaringClass() + ">: ");
  }
}

package com.torneno.example;

/**
 * The example's service: built with a greeting, given its punctuation as a property.
 */
public class GreeterImpl implements Greeter {

  private final String greeting;
  private String punctuation = ".";

  public GreeterImpl(final String greeting) {
    this.greeting = greeting;
  }

  public void setPunctuation(final String punctuation) {
    this.punctuation = punctuation;
  }

  @Override
  public String greet(final String name) {
    return greeting + ", " + name + punctuation;
  }
}

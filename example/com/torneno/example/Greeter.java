package com.torneno.example;

/**
 * The example's service interface.
 */
public interface Greeter {

  String greet(String name);
}

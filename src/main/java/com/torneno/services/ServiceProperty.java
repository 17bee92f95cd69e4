package com.torneno.services;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A bean property set on a service after it is built: a parameter (type and value) with the name of
 * the property.
 */
@Deprecated
public class ServiceProperty extends ServiceParameter {

  private String name;

  public void setName(String name) {
    this.name = name;
  }

  @XmlAttribute
  public String getName() {
    return this.name;
  }

}

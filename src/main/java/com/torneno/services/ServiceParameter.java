/*
 * Holds a type string and a value string that JAXB binds as XML attributes through the annotated
 * getters, and can be cloned.
 */
package com.torneno.services;

import javax.xml.bind.annotation.XmlAttribute;

@Deprecated
public class ServiceParameter implements Cloneable {

  private String type;
  private String value;

  public void setType(String type) {
    this.type = type;
  }

  @XmlAttribute
  public String getType() {
    return this.type;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @XmlAttribute
  public String getValue() {
    return this.value;
  }

  /**
   * Object.clone copies both fields by reference, which is harmless because strings cannot change.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}

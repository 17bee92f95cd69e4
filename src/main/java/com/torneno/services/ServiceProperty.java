package com.torneno.services;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A bean property set on a service after it is built: name, type key and value.
 */
@Deprecated
public class ServiceProperty implements Cloneable {

  private String name;
  private String type;
  private String value;

  public void setName(String name) {
    this.name = name;
  }

  @XmlAttribute
  public String getName() {
    return this.name;
  }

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
   * Shallow copy. All fields are immutable strings, so the copy shares them.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}

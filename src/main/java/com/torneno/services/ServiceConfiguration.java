package com.torneno.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data container for service configuration data, bound through JAXB.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ServiceConfiguration implements Cloneable {
  public static final String DEFAULT_FACTORY_METHOD_NAME = "getService";

  private String name;
  private String interfaceName;
  private String className;
  private String factoryName;
  /**
   * Defaults to getService, so a configuration that names only a factory still has a method to
   * call.
   */
  private String factoryMethodName = DEFAULT_FACTORY_METHOD_NAME;
  /**
   * The lists start empty, but the setters can replace them with null or with a caller's own list,
   * which is stored without copying.
   */
  private List<ServiceParameter> parameters = new ArrayList<>();
  private List<ServiceProperty> properties = new ArrayList<>();
  private boolean singleton = false;

  public void setName(String name) {
    this.name = name;
  }

  /** Name by which the service will be registered */
  @XmlAttribute
  public String getName() {
    return name;
  }

  /** Interface implemented by the service; may be null */
  @XmlAttribute(name = "interface")
  public String getInterfaceName() {
    return interfaceName;
  }

  public void setInterfaceName(final String interfaceName) {
    this.interfaceName = interfaceName;
  }

  public void setClassName(String serviceClass) {
    this.className = serviceClass;
  }

  /** Fully qualified name of the class that implements the service */
  @XmlAttribute(name="class")
  public String getClassName() {
    return className;
  }

  public void setFactoryName(final String factory) {
    this.factoryName = factory;
  }

  /** Name of the factory used to produce the service; may be null */
  @XmlAttribute(name="factory")
  public String getFactoryName() {
    return factoryName;
  }

  public void setFactoryMethodName(final String factoryMethodName) {
    this.factoryMethodName = factoryMethodName;
  }

  /** Name of the factory method which should be called to produce the object */
  @XmlAttribute(name="factoryMethod")
  public String getFactoryMethodName() {
    return factoryMethodName;
  }

  public void setServiceParameters(final List<ServiceParameter> parameters) {
    this.parameters = parameters;
  }

  /** Parameters used to provide construction or runtime configuration properties to the service */
  @XmlElementWrapper(name="params")
  @XmlElement(name="param")
  public List<ServiceParameter> getParameters() {
    return parameters;
  }

  public void setProperties(final List<ServiceProperty> properties) {
    this.properties = properties;
  }

  /** Properties to be set on the service after construction */
  @XmlElementWrapper(name="properties")
  @XmlElement(name="property")
  public List<ServiceProperty> getProperties() {
    return properties;
  }

  public void setSingleton(final boolean singleton) {
    this.singleton = singleton;
  }
  
  /** Whether the service is a singleton */
  @XmlAttribute(name="singleton")
  public boolean getSingleton() {
    return this.singleton;
  }

  /**
   * Root element of a document holding repeated service elements.
   */
  @XmlRootElement(name = "services")
  public static class ServiceConfigurations {
    @XmlElement(name = "service")
    public List<ServiceConfiguration> serviceConfigurations = new ArrayList<>();
  }

  @Override
  public ServiceConfiguration clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly. Both lists are then rebuilt with cloned elements, so
    // the copy shares no parameter or property objects with this one.
    final ServiceConfiguration copy = (ServiceConfiguration) super.clone();
    // A null list stays null in the copy instead of becoming empty.
    if (this.parameters == null) {
      copy.parameters = null;
    } else {
      copy.parameters = new ArrayList<>(parameters.size());
      for (ServiceParameter parameter : parameters) {
        copy.parameters.add((ServiceParameter) parameter.clone());
      }
    }

    if (this.properties == null) {
      copy.properties = null;
    } else {
      copy.properties = new ArrayList<>(properties.size());
      for (final ServiceProperty property : this.properties) {
        copy.properties.add((ServiceProperty) property.clone());
      }
    }

    return copy;
  }

  @Override
  public String toString() {
    // Interface name, parameters, properties and the singleton flag are left out of this text.
    final StringBuilder builder = new StringBuilder();
    builder.append(ServiceConfiguration.class.getSimpleName())
        .append("[")
        .append("name=").append(name)
        .append(", className=").append(className)
        .append(", factoryName=").append(factoryName)
        .append(", factoryMethodName=").append(factoryMethodName)
        .append("]");
    return builder.toString();
  }
}

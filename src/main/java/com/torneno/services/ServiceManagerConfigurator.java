package com.torneno.services;

import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.util.ClassLoaderUtils;
import com.torneno.util.DOMUtils;
import com.torneno.util.JAXBUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class manages the creation of a ServiceManager. It can be used for the
 * creation of new ServiceManagers (with the create() methods) or to update an
 * existing ServiceManager (with the update() method).
 */
@Deprecated
public class ServiceManagerConfigurator {

  private static final Logger LOG = Logger.getLogger(ServiceManagerConfigurator.class);

  private static final String XSD_LOCATION =
      "/com/torneno/services/services.xsd";
  
  /**
   * Names of files already read by this configurator. Seeing one again yields an empty list, so
   * repeated or circular includes are read only once.
   */
  private final Set<String> includedFiles = new HashSet<String>();
  /**
   * Same rule for classpath resources. Each create or update call builds a new configurator, so
   * both sets start empty per call.
   */
  private final Set<String> includedResources = new HashSet<String>();
  
  /**
   * Use ServiceManagerConfigurator.create()
   */
  private ServiceManagerConfigurator() {
    
  }

  /**
   * Creates a ServiceManager configured based on information contained in the
   * specified file.
   * 
   * @param filename Name of the file containing the configuration. 
   * 
   * @return The constructed ServiceManager.
   * @throws SAXException In case of problem parsing XML document
   * @throws IOException Reading problem
   * @throws ClassNotFoundException Service class
   */
  public static ServiceManager create(String filename, boolean useClasspath)
      throws SAXException, IOException, ClassNotFoundException {
    ServiceManagerConfigurator smc = new ServiceManagerConfigurator();
    List<ServiceConfiguration> configs = smc.createConfigurations(filename, useClasspath, null);
    return new ServiceManager(configs);
  }

  /**
   * Creates a ServiceManager configured based on information contained in the
   * specified file.
   * 
   * @param filename Name of the file containing the configuration. 
   * 
   * @return The constructed ServiceManager.
   * @throws SAXException In case of problem parsing XML document
   * @throws IOException Reading problem
   * @throws ClassNotFoundException Service class
   */
  public static ServiceManager create(String filename, boolean useClasspath, ConnectionManager connectionManager)
      throws SAXException, IOException, ClassNotFoundException {
    ServiceManagerConfigurator smc = new ServiceManagerConfigurator();
    List<ServiceConfiguration> configs = smc.createConfigurations(filename, useClasspath, null);
    return new ServiceManager(configs, connectionManager);
  }
  
  /**
   * Updates the existing ServiceManager sm based on information contained in<br/>
   * the specified file.
   * 
   * @throws SAXException In case of problem parsing XML document
   * @throws IOException Reading problem
   * @throws ClassNotFoundException Service class
   * 
   * @param sm The ServiceManager to update.
   * @param filename Name of the file containing the configuration. 
   */
  public static void update(ServiceManager sm, String filename, boolean useClasspath)
      throws ClassNotFoundException, SAXException, IOException {
    ServiceManagerConfigurator smc = new ServiceManagerConfigurator();
    List<ServiceConfiguration> configs = smc.createConfigurations(filename, useClasspath, null);
    sm.update(configs);
  }

  /**
   * Creates a list of ServiceConfiguration instances based on the xml 
   * contained within filename.
   * 
   * @throws SAXException In case of problem parsing XML document
   * @throws IOException Reading problem
   * @return the list of created ServiceConfiguration instances
   */
  private List<ServiceConfiguration> createConfigurations(String filename, boolean useClasspath, String contextDirectory)
      throws IOException, SAXException {
    // A missing file or resource yields null, which the include step treats as "not found". An
    // already-read name yields an empty list.
    InputStream is = null;
    try {
      if (useClasspath) {
        // The name alone is tried first. The include's directory is prefixed only when that lookup
        // finds nothing.
        if (!includedResources.contains(filename)) {
          is = ClassLoaderUtils.loadResourceFromClasspath(filename);
          if (is == null) {
            // The name it was opened (or already read) under is carried on, for its own includes and
            // the read set. A name that could not be opened keeps the form the caller wrote.
            String contextName = contextDirectory + filename;
            if (!includedResources.contains(contextName)) {
              is = ClassLoaderUtils.loadResourceFromClasspath(contextName);
            }
            if (is != null || includedResources.contains(contextName)) {
              filename = contextName;
            }
          }
          // A resource that was not found is not recorded, so the handler below reports it missing.
          if (is != null) {
            includedResources.add(filename);
          }
        }
      } else {
        // A name is recorded whether or not it could be opened, so a missing file is not retried
        // within one call.
        if (!includedFiles.contains(filename)) {
          try {
            is = new FileInputStream(filename);
          } catch (FileNotFoundException e) {
            String contextName = contextDirectory + filename;
            if (!includedFiles.contains(contextName)) {
              is = new FileInputStream(contextName);
            }
            filename = contextName;
          }
        }
        includedFiles.add(filename);
      }
      // Thrown on purpose so that the handler below turns an unfound resource into null and a
      // repeated name into an empty list.
      if (is == null) {
        throw new NullPointerException("inputStream is null");
      }
      is.available();
      return createConfigurations(is, filename);
    } catch (FileNotFoundException e) {
      LOG.warn("Unable to load configuration file " + filename);
      return null;
    } catch (NullPointerException e) {
      // Only the throw above is handled here: one from reading an opened document is passed on.
      if (is != null) {
        throw e;
      }
      LOG.warn("Unable to load configuration resource " + filename);
      if (useClasspath && !includedResources.contains(filename)) {
        return null;
      }
      return Collections.emptyList();
    } finally {
      // The stream is closed even when parsing fails. It is still null when nothing was opened.
      IOUtils.closeQuietly(is);
    }
  }

  private List<ServiceConfiguration> createConfigurations(InputStream stream, String filename)
      throws IOException, SAXException {
    // The document is validated against the services schema before any element is read.
    Document doc = DOMUtils.parseDOM3Document(stream, XSD_LOCATION);
    Node servicesNode = doc.getDocumentElement();
    // This file's own services come first, then each include's services in document order, nested
    // includes depth-first.
    Node[] includeNodes = DOMUtils.getAllChildrenByName(servicesNode, "include");
    List<ServiceConfiguration> configs = new ArrayList<ServiceConfiguration>();
    
    // Append to the configs any processed services.
    configs.addAll(((ServiceConfiguration.ServiceConfigurations) JAXBUtils
        .unmarshalWithXsd(servicesNode, ServiceConfiguration.ServiceConfigurations.class, XSD_LOCATION))
            .serviceConfigurations);

    for (Node include : includeNodes) {
      configs.addAll(createConfigurationFromInclude(include, filename));
    }

    return configs;
  }
  
  private List<ServiceConfiguration> createConfigurationFromInclude(Node includeNode, String contextFilename) throws SAXException, IOException {
    // Directory of the including file, used to resolve relative include names. For example,
    // "conf/services.xml" gives "conf/".
    int lastSlash = -1;
    String contextDirectory = null;
    if (contextFilename != null) {
      // A backslash is looked for only when the name has no forward slash.
      lastSlash = contextFilename.lastIndexOf("/");
      if (lastSlash == -1) {
        lastSlash = contextFilename.lastIndexOf("\\");
      }
      contextDirectory = contextFilename;
      if (lastSlash != -1) {
        contextDirectory = contextFilename.substring(0, lastSlash + 1);
      }
    }
 
    // An include is required unless it says required="false".
    boolean required = DOMUtils.findAttributeBoolean(includeNode, "required", true);
    String filename = DOMUtils.findAttribute(includeNode, "file");
    String resourceName = DOMUtils.findAttribute(includeNode, "resource");
  
    List<ServiceConfiguration> configs = null;
    // When both attributes are present, "file" wins and "resource" is ignored.
    if (filename != null) {
      configs = createConfigurations(filename, false, contextDirectory);
    } else if (resourceName != null) {
      configs = createConfigurations(resourceName, true, contextDirectory);
    } else {
      throw new IllegalArgumentException("No resource or file specified for include element.");
    }
    
    // Only a null result counts as missing. An empty list from an already-read name passes.
    if (required && configs == null) {
      throw new IllegalArgumentException("Unable to find file or resource for [" + DOMUtils.nodeToStringSafe(includeNode) + "]");
    }

    // An optional include that could not be found contributes nothing.
    if (configs == null) {
      return Collections.emptyList();
    }
    
    return configs;
  }
}

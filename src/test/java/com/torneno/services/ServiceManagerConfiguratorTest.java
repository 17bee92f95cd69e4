package com.torneno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class ServiceManagerConfiguratorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static String path(final String resource) throws Exception {
    return new File(ServiceManagerConfiguratorTest.class.getResource(resource).toURI()).getPath();
  }

  static Set<String> names(final ServiceManager manager) {
    return new TreeSet<String>(Arrays.asList(manager.getServiceNames()));
  }

  private String write(final String services) throws Exception {
    final File file = folder.newFile();
    Files.writeString(file.toPath(), "<services>" + services + "</services>");
    return file.getPath();
  }

  /** services.xml includes included.xml by its folder (which includes itself and a resource) and an absent optional file. */
  @Test
  public void createReadsAFileAndItsNestedIncludesOnce() throws Exception {
    final ServiceManager manager = ServiceManagerConfigurator.create(path("services.xml"), false);
    assertEquals(new TreeSet<String>(Arrays.asList("contextual", "echo", "factory-echo", "shared", "static-echo")),
        names(manager));
  }

  @Test
  public void createReadsAClasspathResource() throws Exception {
    final ServiceManager manager = ServiceManagerConfigurator.create("com/torneno/services/contextual.xml", true);
    assertEquals(new TreeSet<String>(Arrays.asList("contextual", "factory-echo", "shared")), names(manager));
  }

  @Test
  public void aDocumentThatBreaksTheSchemaOrMissesARequiredIncludeFails() throws Exception {
    assertThrows(SAXException.class, () -> ServiceManagerConfigurator.create(write("<service/>"), false));
    assertThrows(IllegalArgumentException.class,
        () -> ServiceManagerConfigurator.create(write("<include file='nowhere.xml'/>"), false));
  }

  @Test
  public void updateMergesIntoTheExistingManager() throws Exception {
    final ServiceManager manager = ServiceManagerConfigurator.create(
        write("<service name='extra' class='com.torneno.services.ServiceFixtures$ContextualImpl'/>"), false);
    ServiceManagerConfigurator.update(manager, "com/torneno/services/contextual.xml", true);
    assertEquals(new TreeSet<String>(Arrays.asList("contextual", "extra", "factory-echo", "shared")), names(manager));
  }
}

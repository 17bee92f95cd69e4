/*
 * Tests how ServiceManagerConfigurator reads service documents into a ServiceManager. It reads
 * from a file path or a classpath resource, chosen by the boolean argument, and follows nested
 * include elements. It rejects documents that break the schema or miss a required include, and it
 * merges a further document into an existing manager. Helpers write small documents into a
 * per-test temporary folder and compare service names as sorted sets.
 */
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

  /**
   * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so written
   * files never outlive a test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static String path(final String resource) throws Exception {
    // Turns the resource URL into a file-system path so it can be passed as a file; a missing
    // resource makes getResource return null and this call fail.
    return new File(ServiceManagerConfiguratorTest.class.getResource(resource).toURI()).getPath();
  }

  static Set<String> names(final ServiceManager manager) {
    // A sorted set, so the assertions don't depend on the order of the returned names.
    return new TreeSet<String>(Arrays.asList(manager.getServiceNames()));
  }

  private String write(final String services) throws Exception {
    return write(folder.newFile(), services);
  }

  private String write(final File file, final String services) throws Exception {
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

  /** Each level's relative includes resolve from its own folder, and a file is read once under its opened name. */
  @Test
  public void nestedIncludesResolveFromTheIncludingFilesFolder() throws Exception {
    final String service = "<service name='%s' class='com.torneno.services.ServiceFixtures$%s'/>";
    final String chain = write(folder.newFile("a.xml"), String.format(service, "a", "ContextualImpl")
        + "<include file='b.xml'/>");
    write(folder.newFile("b.xml"), String.format(service, "b", "ContextualImpl") + "<include file='c.xml'/>");
    write(folder.newFile("c.xml"), String.format(service, "c", "ContextualImpl"));
    assertEquals(new TreeSet<String>(Arrays.asList("a", "b", "c")), names(ServiceManagerConfigurator.create(chain, false)));

    // self.xml defines dup as ContextualImpl, then includes peer.xml, which redefines dup as
    // SharedImpl, then includes itself. The expected SharedImpl shows that the later definition
    // replaces the earlier one and that the self include doesn't reapply self.xml's own entry.
    final String self = write(folder.newFile("self.xml"), String.format(service, "dup", "ContextualImpl")
        + "<include file='peer.xml'/><include file='self.xml'/>");
    write(folder.newFile("peer.xml"), String.format(service, "dup", "SharedImpl"));
    assertEquals(ServiceFixtures.SharedImpl.class,
        ServiceManagerConfigurator.create(self, false).getServiceInfo("dup").getServiceClass());

    final File a = folder.newFolder("A");
    final File b = folder.newFolder("B");
    final String include = "<include file='%s'/>";
    write(new File(a, "common.xml"), String.format(service, "ca", "ContextualImpl"));
    write(new File(b, "common.xml"), String.format(service, "cb", "ContextualImpl"));
    // both.xml includes A/main.xml and B/main.xml by the full paths that write returns. Each of
    // these includes "common.xml", which resolves in its own folder, so finding both ca and cb
    // shows the two same-named files are read as different files.
    final String both = write(folder.newFile("both.xml"),
        String.format(include, write(new File(a, "main.xml"), String.format(include, "common.xml")))
        + String.format(include, write(new File(b, "main.xml"), String.format(include, "common.xml"))));
    assertEquals(new TreeSet<String>(Arrays.asList("ca", "cb")), names(ServiceManagerConfigurator.create(both, false)));
  }

  @Test
  public void createReadsAClasspathResource() throws Exception {
    final ServiceManager manager = ServiceManagerConfigurator.create("com/torneno/services/contextual.xml", true);
    assertEquals(new TreeSet<String>(Arrays.asList("contextual", "factory-echo", "shared")), names(manager));
  }

  @Test
  public void aDocumentThatBreaksTheSchemaOrMissesARequiredIncludeFails() throws Exception {
    // A service element without its attributes fails schema validation with SAXException, while an
    // include naming an absent file or resource fails with IllegalArgumentException.
    assertThrows(SAXException.class, () -> ServiceManagerConfigurator.create(write("<service/>"), false));
    assertThrows(IllegalArgumentException.class,
        () -> ServiceManagerConfigurator.create(write("<include file='nowhere.xml'/>"), false));
    assertThrows(IllegalArgumentException.class,
        () -> ServiceManagerConfigurator.create(write("<include resource='nowhere.xml'/>"), false));
  }

  @Test
  public void updateMergesIntoTheExistingManager() throws Exception {
    final ServiceManager manager = ServiceManagerConfigurator.create(
        write("<service name='extra' class='com.torneno.services.ServiceFixtures$ContextualImpl'/>"), false);
    ServiceManagerConfigurator.update(manager, "com/torneno/services/contextual.xml", true);
    assertEquals(new TreeSet<String>(Arrays.asList("contextual", "extra", "factory-echo", "shared")), names(manager));
  }
}

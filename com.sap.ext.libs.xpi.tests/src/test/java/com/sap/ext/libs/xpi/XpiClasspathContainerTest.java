/*
 * Resolves the plugin's classpath containers through JDT, each on a fresh Java project, and checks
 * their library entries. Jars must lie under DesigntimeAPIs in the bundle that owns them. Javadoc
 * must point into the javadoc bundle's doc.zip when that bundle is installed. Descriptions must
 * match messages.properties. Tests that remove a bundle reinstall it in finally, so tests that run
 * afterwards still see the normal platform.
 */
package com.sap.ext.libs.xpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class XpiClasspathContainerTest {

    /**
     * Bundle whose doc.zip becomes the javadoc location of this plugin's jars; one test uninstalls
     * it.
     */
    private static final String JAVADOC_BUNDLE = "com.sap.xpi.ext";
    /**
     * Bundle that supplies the logging API jar; without it the mapping container resolves empty
     * and an error is logged.
     */
    private static final String LOGGING_BUNDLE = "com.sap.ext.libs.jee5";
    /**
     * Expected adapter jars, in container order, because assertAdapterJars compares them index by
     * index.
     */
    private static final String[] ADAPTER_JARS = { "com.sap.aii.af.cpa.svc.filter.jar",
            "com.sap.aii.af.ifc.filter.jar", "com.sap.aii.af.lib.filter.jar", "com.sap.aii.af.svc.filter.jar",
            "com.sap.aii.sec.lib.filter.jar" };

    /**
     * Static counter that names projects xpi0, xpi1 and so on, so that no two resolutions in one
     * run share a workspace project.
     */
    private static int projectCount;

    @Test
    public void mappingContainerHoldsMappingJarsAndLoggingApi() throws Exception {
        IPath path = XpiClasspathContainerInitializer.XPI_MAPPING_PATH;
        IClasspathContainer container = resolve(path);
        assertEquals(IClasspathContainer.K_APPLICATION, container.getKind());
        assertEquals(path, container.getPath());
        IClasspathEntry[] entries = container.getClasspathEntries();
        // Two mapping jars from this plugin that carry javadoc, then the logging jar from the
        // other bundle, which carries none.
        assertEquals(3, entries.length);
        Bundle plugin = Activator.getInstance().getBundle();
        String javadoc = javadocLocation();
        assertLibrary(entries[0], plugin, "com.sap.aii.mapping.api.filter.jar", javadoc);
        assertLibrary(entries[1], plugin, "com.sap.xi.mapping.tool.lib.filter.jar", javadoc);
        assertLibrary(entries[2], Platform.getBundle(LOGGING_BUNDLE), "sap.com~tc~logging~java~api.jar", null);
    }

    @Test
    public void adapterContainerHoldsAdapterJars() throws Exception {
        assertAdapterJars(resolve(XpiClasspathContainerInitializer.XPI_ADAPTER_PATH), javadocLocation());
    }

    @Test
    public void unknownLibraryGivesEmptyContainerAndBareIdStaysUnbound() throws Exception {
        IPath bareId = new Path(XpiClasspathContainerInitializer.XPI_CONTAINER_ID);
        // This path differs from the mapping path only by case, and the test expects it to be
        // treated as unknown: a container is still bound, but it has no entries.
        IClasspathContainer unknown = resolve(bareId.append("Mapping"));
        assertTrue(unknown instanceof XpiClasspathContainer);
        assertEquals(0, unknown.getClasspathEntries().length);
        // JDT stands in its own failure container for a path that the initializer leaves unbound.
        assertFalse(resolve(bareId) instanceof XpiClasspathContainer);
    }

    @Test
    public void withoutJavadocBundleEntriesHaveNoJavadoc() throws Exception {
        // The bundle is gone while the adapter container resolves, so every entry must come back
        // with no extra attributes.
        String location = uninstall(JAVADOC_BUNDLE);
        try {
            assertAdapterJars(resolve(XpiClasspathContainerInitializer.XPI_ADAPTER_PATH), null);
        } finally {
            reinstall(location);
        }
    }

    @Test
    public void withoutLoggingBundleMappingIsEmptyAndLoggedWhileAdapterResolves() throws Exception {
        List<IStatus> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> {
            // The filter drops entries from other plugins, for example ones caused by the
            // uninstall itself.
            if ("com.sap.ext.libs.xpi".equals(status.getPlugin())) {
                logged.add(status);
            }
        };
        // The listener is added after the uninstall, so only the logging done during resolution is
        // counted.
        String location = uninstall(LOGGING_BUNDLE);
        Platform.addLogListener(listener);
        try {
            assertEquals(0, resolve(XpiClasspathContainerInitializer.XPI_MAPPING_PATH).getClasspathEntries().length);
            // The adapter container does not need the logging bundle, so one failed container
            // leaves the other intact.
            assertAdapterJars(resolve(XpiClasspathContainerInitializer.XPI_ADAPTER_PATH), javadocLocation());
        } finally {
            Platform.removeLogListener(listener);
            reinstall(location);
        }
        assertEquals(1, logged.size());
        assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
        // The message names the full container path that failed.
        assertEquals("Error initializing container:com.sap.ext.libs.xpi.classpathContainer/mapping",
                logged.get(0).getMessage());
        assertNotNull(logged.get(0).getException());
    }

    @Test
    public void containerNamesComeFromMessagesProperties() throws Exception {
        Properties texts = new Properties();
        // The raw file is loaded so that the expected text does not depend on the NLS loading
        // being tested.
        try (InputStream in = Messages.class.getResourceAsStream("messages.properties")) {
            texts.load(in);
        }
        ClasspathContainerInitializer initializer = JavaCore
                .getClasspathContainerInitializer(XpiClasspathContainerInitializer.XPI_CONTAINER_ID);
        String[][] names = { { "mapping", "XpiInitializer_XPI_mapping_libs" },
                { "adapter", "XpiInitializer_XPI_adapter_libs" }, { "other", "XpiInitializer_XPI_unconfigured" } };
        for (String[] name : names) {
            IPath path = new Path(XpiClasspathContainerInitializer.XPI_CONTAINER_ID).append(name[0]);
            String description = initializer.getDescription(path, null);
            // Eclipse NLS puts this prefix in place of text for a key it cannot find.
            assertFalse(description.startsWith("NLS missing message"));
            assertEquals(texts.getProperty(name[1]), description);
            // The resolved container must report the same text that the initializer gives for its
            // path.
            assertEquals(description, resolve(path).getDescription());
        }
    }

    /** Resolves the container through JDT for a new Java project whose raw classpath names it. */
    private static IClasspathContainer resolve(IPath containerPath) throws Exception {
        // A new project per call, so JDT cannot reuse a container it bound earlier for the same
        // project and path.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("xpi" + projectCount++);
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        IJavaProject javaProject = JavaCore.create(project);
        // The raw classpath holds only the container entry; the output folder is the project's
        // bin.
        javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newContainerEntry(containerPath) },
                project.getFullPath().append("bin"), null);
        // Asking JDT for the container runs the registered initializer for this project.
        return JavaCore.getClasspathContainer(containerPath, javaProject);
    }

    /** Takes the bundle away and returns the location that puts it back. */
    private static String uninstall(String symbolicName) throws Exception {
        Bundle bundle = Platform.getBundle(symbolicName);
        // A "reference:" location installs the bundle from its existing files, without copying
        // them, so reinstall restores the same contents.
        String location = "reference:" + FileLocator.getBundleFile(bundle).toURI();
        bundle.uninstall();
        return location;
    }

    private static void reinstall(String location) throws Exception {
        // Installs through this plugin's bundle context and starts the bundle so that it is usable
        // again.
        Activator.getInstance().getBundle().getBundleContext().installBundle(location).start();
    }

    private static String javadocLocation() throws IOException {
        // Assumes the bundle is unpacked as a directory; the next assertion fails when doc.zip is
        // not a plain file inside it.
        File docZip = new File(FileLocator.getBundleFile(Platform.getBundle(JAVADOC_BUNDLE)), "doc.zip");
        assertTrue(docZip.isFile());
        // The value is a jar URL into the archive root, for example jar:file:/dir/doc.zip!/.
        return "jar:file:" + docZip + "!/";
    }

    private static void assertAdapterJars(IClasspathContainer container, String javadoc) throws IOException {
        IClasspathEntry[] entries = container.getClasspathEntries();
        assertEquals(ADAPTER_JARS.length, entries.length);
        for (int i = 0; i < entries.length; i++) {
            assertLibrary(entries[i], Activator.getInstance().getBundle(), ADAPTER_JARS[i], javadoc);
        }
    }

    private static void assertLibrary(IClasspathEntry entry, Bundle bundle, String jar, String javadoc)
            throws IOException {
        assertEquals(IClasspathEntry.CPE_LIBRARY, entry.getEntryKind());
        File file = entry.getPath().toFile();
        // The expected path is built from the owning bundle's location, so it only matches if the
        // jar was taken from that bundle.
        assertEquals(new File(FileLocator.getBundleFile(bundle), "DesigntimeAPIs/" + jar), file);
        assertTrue(file.isFile());
        IClasspathAttribute[] attributes = entry.getExtraAttributes();
        // A null javadoc means the entry carries no extra attributes at all, not an empty javadoc
        // attribute.
        assertEquals(javadoc == null ? 0 : 1, attributes.length);
        if (javadoc != null) {
            assertEquals(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, attributes[0].getName());
            assertEquals(javadoc, attributes[0].getValue());
        }
    }
}

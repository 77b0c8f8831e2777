package com.sap.ext.libs.xpi;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;

/**
 * Initializes the classpath container which references the JARs with the
 * Designtime APIs for developing mapping functions and adapters.
 * 
 */
public class XpiClasspathContainerInitializer extends ClasspathContainerInitializer {

    /** Descriptive ID for the Classpath Container */
    public final static String XPI_CONTAINER_ID = "com.sap.ext.libs.xpi.classpathContainer";

    /** XPI Designtime mapping library */
    public final static String XPI_MAPPING = "mapping";

    /** XPI Designtime adapter library */
    public final static String XPI_ADAPTER = "adapter";

    /**
     * Full path is "com.sap.ext.libs.xpi.classpathContainer/mapping". Incoming container paths are
     * matched against it with equals.
     */
    public final static IPath XPI_MAPPING_PATH = new Path(XPI_CONTAINER_ID).append(XPI_MAPPING);

    public final static IPath XPI_ADAPTER_PATH = new Path(XPI_CONTAINER_ID).append(XPI_ADAPTER);

    /** Name of directory in bundle containing the jars */
    private final static String DESIGNTIME_API_DIR = "DesigntimeAPIs";

    /** ID of the bundle providing the javadoc for the XPI libraries */
    private final static String XPI_JAVADOC_PLUGIN = "com.sap.xpi.ext";

    /** ID of the bundle providing the logging API library */
    private final static String EXT_LIBS_JEE5_PLUGIN = "com.sap.ext.libs.jee5";

    /**
     * Creates the classpath container for given container path and project.
     * 
     * @param containerPath
     *            to identify the classpath container instance.
     * @param project
     *            of the classpath container.
     */
    @Override
    public void initialize(IPath containerPath, IJavaProject project) throws CoreException {
        // Paths that do not have exactly two segments or carry another first segment are skipped,
        // so no container is set for them.
        if (isValidXpiContainerPath(containerPath)) {
            // A two-segment XPI path with an unknown second segment still gets a container, just
            // one without entries.
            IClasspathContainer cpContainer = createContainer(containerPath);
            JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project },
                    new IClasspathContainer[] { cpContainer }, null);
        }
    }

    /**
     * Creates Classpath Container
     * 
     * @param containerPath
     *            the path of the classpath container
     * @return the container; without entries if they could not be resolved
     */
    static XpiClasspathContainer createContainer(IPath containerPath) {
        ArrayList<IClasspathEntry> cpEntryArray = new ArrayList<IClasspathEntry>();

        try {
            Bundle myBundle = Activator.getInstance().getBundle();
            Bundle xpiJavaDocBundle = Platform.getBundle(XPI_JAVADOC_PLUGIN);
            Bundle extLibsJee5Bundle = Platform.getBundle(EXT_LIBS_JEE5_PLUGIN);
            // An empty access rule array places no restrictions on the library's types.
            IAccessRule[] accessRules = {};
            IClasspathAttribute[] xpiJavaDocAttributes = {};

            // The javadoc bundle is optional. Without it, the library entries carry no javadoc
            // location attribute.
            if (xpiJavaDocBundle != null) {
                IPath xpiJavaDocPath = entry2Path(xpiJavaDocBundle, "/doc.zip");
                // This points at the root of the zip archive, e.g.
                // "jar:file:/plugins/com.sap.xpi.ext/doc.zip!/".
                String xpiJavaDocLocation = "jar:file:" + xpiJavaDocPath.toOSString() + "!/";
                xpiJavaDocAttributes = new IClasspathAttribute[] { JavaCore.newClasspathAttribute(
                        IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME, xpiJavaDocLocation) };
            }

            // Add the libs needed for the Classpath container
            if (XPI_MAPPING_PATH.equals(containerPath)) {
                cpEntryArray.add(JavaCore.newLibraryEntry(entry2Path(myBundle, DESIGNTIME_API_DIR
                        + "/com.sap.aii.mapping.api.filter.jar"), null, null, accessRules, xpiJavaDocAttributes, false));
                cpEntryArray.add(JavaCore.newLibraryEntry(entry2Path(myBundle, DESIGNTIME_API_DIR
                        + "/com.sap.xi.mapping.tool.lib.filter.jar"), null, null, accessRules, xpiJavaDocAttributes,
                        false));
                // The logging API comes from another bundle and gets neither javadoc nor access
                // rules. If that bundle is absent, entry2Path dereferences null and the whole
                // container ends up empty.
                cpEntryArray.add(JavaCore.newLibraryEntry(
                        entry2Path(extLibsJee5Bundle, DESIGNTIME_API_DIR + "/sap.com~tc~logging~java~api.jar"), null,
                        null));
            } else if (XPI_ADAPTER_PATH.equals(containerPath)) {
                cpEntryArray.add(JavaCore.newLibraryEntry(entry2Path(myBundle, DESIGNTIME_API_DIR
                        + "/com.sap.aii.af.cpa.svc.filter.jar"), null, null, accessRules, xpiJavaDocAttributes, false));
                cpEntryArray.add(JavaCore.newLibraryEntry(entry2Path(myBundle, DESIGNTIME_API_DIR
                        + "/com.sap.aii.af.ifc.filter.jar"), null, null, accessRules, xpiJavaDocAttributes, false));
                cpEntryArray.add(JavaCore.newLibraryEntry(entry2Path(myBundle, DESIGNTIME_API_DIR
                        + "/com.sap.aii.af.lib.filter.jar"), null, null, accessRules, xpiJavaDocAttributes, false));
                cpEntryArray.add(JavaCore.newLibraryEntry(entry2Path(myBundle, DESIGNTIME_API_DIR
                        + "/com.sap.aii.af.svc.filter.jar"), null, null, accessRules, xpiJavaDocAttributes, false));
                cpEntryArray.add(JavaCore.newLibraryEntry(entry2Path(myBundle, DESIGNTIME_API_DIR
                        + "/com.sap.aii.sec.lib.filter.jar"), null, null, accessRules, xpiJavaDocAttributes, false));
            }
        } catch (Exception e) {
            // Clearing makes the result all or nothing: one unresolved jar drops every entry
            // rather than leaving a partial classpath.
            cpEntryArray.clear();
            Activator.log(IStatus.ERROR, "Error initializing container:" + containerPath, e);
        }
        // A container is always returned, even after a failure, so initialize never passes null to
        // setClasspathContainer.
        return new XpiClasspathContainer(containerPath, cpEntryArray.toArray(new IClasspathEntry[0]));
    }

    /**
     * Convert the given plug-in relative path to an absolute path
     * 
     * @param bundle
     *            the bundle containing the entry
     * @param entry
     *            the plug-in relative path of the entry
     * @return a corresponding absolute path to the entry
     * @throws IOException
     */
    private static IPath entry2Path(Bundle bundle, String entry) throws IOException {
        URL url = bundle.getEntry(entry);
        // Turns the bundle-internal entry URL into a file: URL. Its path part then becomes the
        // returned IPath.
        url = FileLocator.resolve(url);
        return new Path(url.getPath());
    }

    /**
     * Validates if container path matches the container ID.
     * 
     * @param path
     *            the classpath container path to validate.
     * @return true if matches, else false.
     */
    private boolean isValidXpiContainerPath(IPath path) {
        // For example, "com.sap.ext.libs.xpi.classpathContainer/adapter" passes, while the bare
        // container ID with one segment does not.
        return (path != null && path.segmentCount() == 2 && XPI_CONTAINER_ID.equals(path.segment(0)));
    }

    /**
     * Returns a human readable name of the container instance for display.
     * 
     * @param containerPath
     *            the path of the classpath container.
     * @param project
     *            the java project of the classpath container.
     * @return the name.
     */
    @Override
    public String getDescription(IPath containerPath, IJavaProject project) {
        // The project is ignored because the name depends only on the container path.
        return getDescription(containerPath);
    }

    static String getDescription(IPath containerPath) {
        if (XPI_MAPPING_PATH.equals(containerPath)) {
            return Messages.XpiInitializer_XPI_mapping_libs;
        } else if (XPI_ADAPTER_PATH.equals(containerPath)) {
            return Messages.XpiInitializer_XPI_adapter_libs;
        } else {
            return Messages.XpiInitializer_XPI_unconfigured;
        }
    }
}

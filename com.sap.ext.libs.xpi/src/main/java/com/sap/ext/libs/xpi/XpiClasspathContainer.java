package com.sap.ext.libs.xpi;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * Eclipse Classpath container for the XPI designtime libraries
 */
public class XpiClasspathContainer implements IClasspathContainer {

    private IPath containerPath;

    private IClasspathEntry[] classpathEntries;

    /**
     * Create classpath container with given list of classpath entries
     * 
     * @param containerPath
     *            path identifying this classpath container
     * @param classpathEntries
     *            list of IClasspathEntries
     */
    public XpiClasspathContainer(IPath containerPath, IClasspathEntry[] classpathEntries) {
        this.containerPath = containerPath;
        // The array is kept and returned as given, not copied. An empty array yields a container
        // with no libraries.
        this.classpathEntries = classpathEntries;
    }

    /**
     * Returns the list of classpath entries for this classpath container
     * 
     * @return an array of entries which defines the elements of this classpath
     *         container.
     * @see org.eclipse.jdt.core.IClasspathContainer#getClasspathEntries()
     */
    @Override
    public IClasspathEntry[] getClasspathEntries() {
        return this.classpathEntries;
    }

    /**
     * Returns a readable description of the classpath container
     * 
     * @return string description of classpath container
     * @see org.eclipse.jdt.core.IClasspathContainer#getDescription()
     */
    @Override
    public String getDescription() {
        // The description depends only on the path, so an unrecognised path shows the unconfigured
        // message.
        return XpiClasspathContainerInitializer.getDescription(this.containerPath);
    }

    /**
     * Returns the classpath container kind.
     * 
     * @return container kind
     * @see org.eclipse.jdt.core.IClasspathContainer#getKind()
     */
    @Override
    public int getKind() {
        // K_APPLICATION marks these as application libraries, not as a system or default JRE
        // library.
        return K_APPLICATION;
    }

    /**
     * Returns the classpath container path.
     * 
     * @return container path
     * @see org.eclipse.jdt.core.IClasspathContainer#getPath()
     */
    @Override
    public IPath getPath() {
        return this.containerPath;
    }
}

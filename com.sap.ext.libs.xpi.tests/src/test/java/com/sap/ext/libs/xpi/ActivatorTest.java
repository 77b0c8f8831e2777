/*
 * Checks, inside a running OSGi framework, that the activator singleton belongs to the plugin's
 * active bundle and that Activator.log reaches the platform log. The log is read through a
 * listener that is registered only around the two log calls, and each captured status is checked
 * for the plugin id, severity, message and cause.
 */
package com.sap.ext.libs.xpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ActivatorTest {

    @Test
    public void frameworkStartsPluginAndItLogsToPlatformLog() {
        Bundle bundle = FrameworkUtil.getBundle(Activator.class);
        // Identity check: the singleton must hold the very Bundle object that the framework
        // resolves for the Activator class.
        assertSame(bundle, Activator.getInstance().getBundle());
        assertEquals(Bundle.ACTIVE, bundle.getState());

        List<IStatus> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        Throwable cause = new IllegalStateException("cause");
        try {
            Activator.log(IStatus.ERROR, "plain entry");
            Activator.log(IStatus.WARNING, "entry with cause", cause);
        } finally {
            // Removed in finally so the listener never collects entries from later tests, even
            // when a log call throws.
            Platform.removeLogListener(listener);
        }
        assertEquals(2, logged.size());
        assertEntry(logged.get(0), IStatus.ERROR, "plain entry", null);
        assertEntry(logged.get(1), IStatus.WARNING, "entry with cause", cause);
    }

    /**
     * The cause is compared by identity, so passing null requires a status that carries no
     * exception at all.
     */
    static void assertEntry(IStatus status, int severity, String message, Throwable cause) {
        assertEquals("com.sap.ext.libs.xpi", status.getPlugin());
        assertEquals(severity, status.getSeverity());
        assertEquals(message, status.getMessage());
        assertSame(cause, status.getException());
    }
}

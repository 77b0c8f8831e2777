/*
 * Keeps the plug-in instance the runtime creates and offers static helpers that log status entries
 * tagged with the bundle's symbolic name.
 */
package com.sap.ext.libs.xpi;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * The activator class controls the plug-in lifecycle
 */
public class Activator extends Plugin {

    private static Activator instance;
    
    public Activator() {
    	// The static log helpers read this field, so calling them before construction throws a
    	// NullPointerException.
    	instance = this;
    }

    public static Activator getInstance() {
    	return instance;
    }
    
    public static void log(int severity, String message) {
        getInstance().getLog().log(new Status(severity, getInstance().getBundle().getSymbolicName(), message));
    }

    public static void log(int severity, String message, Throwable t) {
        getInstance().getLog().log(new Status(severity, getInstance().getBundle().getSymbolicName(), message, t));
    }
}

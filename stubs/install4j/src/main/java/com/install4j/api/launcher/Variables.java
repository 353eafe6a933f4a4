/*
 * Stand-in for the installer runtime API, which no registry serves and which only an installed
 * copy of the agent has. Installer variables are taken from system properties, see the README.
 */
package com.install4j.api.launcher;

public class Variables {

    /** The value of the system property of the same name, or null. */
    public static Object getInstallerVariable(String name) {
        return System.getProperty(name);
    }
}

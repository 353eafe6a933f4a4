/*
 * Stand-in for the installer runtime API, which no registry serves and which only an installed
 * copy of the agent has. An update counts as scheduled when the system property
 * install4j.updateScheduled is true; running it is only logged.
 */
package com.install4j.api.update;

import com.install4j.api.launcher.ApplicationLauncher;

import java.util.List;

public class UpdateChecker {

    public static boolean isUpdateScheduled() {
        return Boolean.getBoolean("install4j.updateScheduled");
    }

    public static boolean executeScheduledUpdate(List<String> arguments, boolean restart, ApplicationLauncher.Callback callback) {
        System.out.println("Installer stand-in: scheduled update run with " + arguments);
        return true;
    }
}

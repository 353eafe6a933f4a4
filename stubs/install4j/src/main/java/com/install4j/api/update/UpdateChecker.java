/*
 * Stand-in for the installer runtime API, which no registry serves and which only an installed
 * copy of the agent has. Installer variables, launchable applications and the scheduled update
 * are taken from system properties, see the README.
 */
package com.install4j.api.update;

import com.install4j.api.launcher.ApplicationLauncher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateChecker {

    private static File scheduledUpdate() {
        String path = System.getProperty("install4j.scheduledUpdate");
        return path == null ? null : new File(path);
    }

    /** True when the updater left an installer at the path in install4j.scheduledUpdate. */
    public static boolean isUpdateScheduled() {
        File installer = scheduledUpdate();
        return installer != null && installer.isFile();
    }

    /** Runs the scheduled installer with the arguments; true when it was started. */
    public static boolean executeScheduledUpdate(List<String> arguments, boolean restart, ApplicationLauncher.Callback callback) {
        if (!isUpdateScheduled()) {
            return false;
        }
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(scheduledUpdate().getAbsolutePath());
        commandLine.addAll(arguments);
        try {
            new ProcessBuilder(commandLine).inheritIO().start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

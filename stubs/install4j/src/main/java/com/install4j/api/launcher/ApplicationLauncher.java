/*
 * Stand-in for the installer runtime API, which no registry serves and which only an installed
 * copy of the agent has. Installer variables, launchable applications and the scheduled update
 * are taken from system properties, see the README.
 */
package com.install4j.api.launcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationLauncher {

    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    /**
     * Starts the command that the system property install4j.application.&lt;id&gt; holds, with the
     * arguments after it, and tells the callback its exit value.
     */
    public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) throws IOException {
        String command = System.getProperty("install4j.application." + id);
        if (command == null) {
            throw new IOException("Application " + id + " is not installed");
        }
        List<String> commandLine = new ArrayList<String>(Arrays.asList(command.split(" ")));
        commandLine.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(commandLine).inheritIO().start();
        Thread waiter = new Thread(() -> {
            try {
                callback.exited(process.waitFor());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        waiter.start();
        if (blocking) {
            try {
                waiter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

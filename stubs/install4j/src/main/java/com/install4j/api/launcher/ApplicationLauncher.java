/*
 * Stand-in for the installer runtime API, which no registry serves and which only an installed
 * copy of the agent has. Nothing outside is launched: the launch is logged and reported to the
 * callback as a normal exit.
 */
package com.install4j.api.launcher;

import java.util.Arrays;

public class ApplicationLauncher {

    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) {
        System.out.println("Installer stand-in: application " + id + " launched with " + Arrays.toString(arguments));
        callback.exited(0);
    }
}

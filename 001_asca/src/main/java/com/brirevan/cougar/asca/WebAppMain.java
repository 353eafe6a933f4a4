/*
 * Starts or stops an embedded Jetty server on port 9001 that serves the webapp directory. main
 * takes the command as its first argument. The static app field keeps one instance, so a later
 * "stop" call in the same JVM stops the server that the "start" call created.
 */
package com.brirevan.cougar.asca;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public class WebAppMain {

	private static Logger log = LoggerFactory.getLogger(WebAppMain.class);

	private static WebAppMain app;
	private Server server;

	public WebAppMain() {
	}

	public void run() throws Exception {
		log.debug("Start server");
		startJetty();
	}

	public static void main(String[] args) throws Exception {

		// Done first so that System.out and System.err output, including the SSL debug output
		// enabled below, goes to the SLF4J log.
		SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();

		if (log.isDebugEnabled()) {
			log.debug("Environment: {}", System.getenv());
			log.debug("Properties: {}", System.getProperties());
		}

		if (app == null) {
			app = new WebAppMain();
		}

		// With no argument the mode is start; a value other than start or stop does nothing.
		String mode = args.length > 0 ? args[0] : "start";

		log.debug("Executing command: {}", mode);

		try {
			if (app != null) {
				if ("stop".equals(mode)) {
					log.debug("Stopping server");
					app.stopJetty();
				}

				if ("start".equals(mode)) {
					log.debug("Starting server");
					// The SSL debug switch is driven by logging configuration: enabling debug for
					// this logger name turns on javax.net.debug for the whole JVM.
					if (LoggerFactory.getLogger("asca.javax.net.debug").isDebugEnabled()) {
						log.info("Setting javax.net.debug: all");
						System.setProperty("javax.net.debug", "all");
					}
					app.startJetty();
				}
			}
		} catch (Exception e) {
			// Failures are logged and rethrown, so the caller (including LinuxMain) sees that the
			// server did not start.
			log.error("Error when starting app!", e);
			throw e;
		}
	}

	private void stopJetty() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private void startJetty() throws Exception, InterruptedException {

		// This is a relative path, resolved against the process working directory.
		String webappDirLocation = "webapp";

		WebAppContext root = new WebAppContext();

		root.setContextPath("/");
		root.setDescriptor(webappDirLocation + "/WEB-INF/web.xml");
		root.setResourceBase(webappDirLocation);
		// Class loading is parent-first, so classes on the launcher's classpath win over copies
		// under WEB-INF/lib.
		root.setParentLoaderPriority(true);

		// Each start creates a new Server and overwrites the field, so stop reaches only the
		// latest one.
		server = new Server(9001);
		server.setHandler(root);
		server.start();
	}
}

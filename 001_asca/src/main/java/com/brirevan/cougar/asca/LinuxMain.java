/*
 * Adapts the Commons Daemon lifecycle to the web server. start and stop each call WebAppMain.main
 * with a one-word command. WebAppMain keeps its instance in a static field, so stop reaches the
 * server that start created. init and destroy only log.
 */
package com.brirevan.cougar.asca;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxMain implements Daemon {
	
	private static Logger log = LoggerFactory.getLogger(LinuxMain.class);
	
	public LinuxMain() {	
	}
	
		
	@Override
	public void destroy() {
		log.debug("Inside destroy");
		
	}

	@Override
		public void init(DaemonContext context) throws DaemonInitException, Exception {
			 log.debug("Init: {}", context);
		}

	@Override
	public void start() throws Exception {
		log.debug("Starting daemon");
		String[] args={"start"};
		WebAppMain.main(args);
	}

	@Override
	public void stop() throws Exception {
		log.debug("Stopping daemon");
		String[] args={"stop"};
		WebAppMain.main(args);
	}

}

/*
 * Application-wide window behaviour: while a signing runs the main window does not close, so no
 * batch is left half uploaded; afterwards closing exits again.
 */
package com.brirevan.cougar.utils.form16signer.service;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class AppService {

	private final JFrame frame;

	public AppService(JFrame frame) {
		this.frame = frame;
	}

	public void preventClosing() {
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	public void enableClosing() {
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}
}

/*
 * Builds the main window as a CardLayout with two cards, a login card and an application card,
 * both given the services and config map passed in. The login card is added first, so CardLayout
 * shows it at start. When login succeeds, its callback switches to the application card and calls
 * load on the application panel. Closing the window exits the JVM, which runs the shutdown hook
 * registered in Main.
 */
package com.brirevan.cougar.utils.form16signer.app;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.service.AppService;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.brirevan.cougar.utils.form16signer.service.KeyStoreService;
import com.brirevan.cougar.utils.form16signer.service.PDFService;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.IOException;
import java.util.Map;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppFrame extends JFrame {

	private static final long serialVersionUID = -8068078201512684647L;
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final String PANEL_LOGIN = "login";
	private static final String PANEL_APP = "application";

	private HttpService httpService;
	private KeyStoreService keyStoreService;
	private PDFService pdfService;
	private JsonService jsonService;
	private AppService appService;
	private CardLayout layoutManager;
	private LoginPanel loginPanel;
	private ApplicationPanel appPanel;

	public AppFrame(HttpService httpService, KeyStoreService keyStoreService, PDFService pdfService, JsonService jsonService, final Map<String, Object> config) throws HeadlessException {
		super("");
		logger.debug("Creating application frame...");
		appService = new AppService(this);
		this.httpService = httpService;
		this.keyStoreService = keyStoreService;
		this.pdfService = pdfService;
		this.jsonService = jsonService;
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container pane = getContentPane();
		layoutManager = new CardLayout();
		pane.setLayout(layoutManager);
		logger.debug("Adding login panel...");
		// Login must be added before the app panel because CardLayout shows the first card added;
		// the callback reads appPanel only when it fires, by which time construction has assigned
		// it.
		addLoginPanel(pane, config);
		logger.debug("Adding app panel...");
		addAppPanel(pane, config);
		// A missing or unreadable icon aborts frame construction with an ApplicationException.
		try {
			setIconImage(Utils.getImage("images/icons/icon-16.ico"));
		}
		catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	protected void addAppPanel(Container pane, Map<String, Object> config) {
		appPanel = new ApplicationPanel(httpService, keyStoreService, pdfService, appService, jsonService, config);
		pane.add(appPanel, PANEL_APP);		
	}

	protected void addLoginPanel(final Container pane, Map<String, Object> config) {
		// Runs after LoginPanel has logged in and passed the version check; it shows the app card
		// first and then calls load on it.
		loginPanel = new LoginPanel(this, httpService, config, new Callback<Object>() {
			@Override
			public void handle(Object event) {
				logger.info("Changing to signer panel...");
				layoutManager.show(pane, PANEL_APP);
				appPanel.load();
			}
		});
		pane.add(loginPanel, PANEL_LOGIN);
	}

}

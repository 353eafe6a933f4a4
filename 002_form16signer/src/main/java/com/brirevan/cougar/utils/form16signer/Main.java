/*
 * Starts the desktop signer. main takes the version from the first argument and hands off to the
 * Swing event thread. There, createAndShowGUI loads a JSON config map from the user's data folder,
 * builds the HTTP, JSON, key store and PDF services, and shows the centred main frame. The same
 * config map is passed to the frame and its screens, and a shutdown hook writes it back to disk,
 * so whatever they store in it is saved when the JVM exits.
 */
package com.brirevan.cougar.utils.form16signer;

import com.brirevan.cougar.utils.form16signer.app.AppFrame;
import com.brirevan.cougar.utils.form16signer.model.HttpProxy;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.brirevan.cougar.utils.form16signer.service.KeyStoreService;
import com.brirevan.cougar.utils.form16signer.service.PDFService;
import com.brirevan.cougar.utils.form16signer.swing.SwingUtils;

import java.awt.Dimension;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) throws Exception {
		// The look and feel is set before any Swing component is built, so every window uses it;
		// turning swing.boldMetal off makes Metal use plain rather than bold fonts.
		UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		// The version argument is required; without it the program stops before any window
		// appears.
		if (args.length < 1) {
			throw new IllegalArgumentException("Command arguments must in format: Main <version>");
		}
		final String version = args[0];
		// The GUI is built on the event dispatch thread; any failure there is logged and reported
		// in an error dialog with no parent.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					createAndShowGUI(version);
				}
				catch(Exception e) {
					logger.error(e.toString(), e);
					SwingUtils.showError(null, "There was an error while initializing the GUI.");
				}
			}
		});
	}

	/**
	 * The config is loaded and stamped with the version before HttpService and AppFrame receive
	 * it, since both take the same map. If building the frame throws, the finally block still
	 * closes the splash and the exception reaches the runnable in main, so the frame is never
	 * shown and no shutdown hook is registered.
	 */
	private static void createAndShowGUI(String version) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		final JsonService jsonService = new JsonService();
		final Map<String, Object> config = getAppConfig(jsonService);
		config.put("version", version);
		final HttpService httpService = new HttpService(jsonService, new HttpProxy(config, true));
		final KeyStoreService ksService = new KeyStoreService();
		final PDFService pdfService = new PDFService(ksService);
		SplashScreen splash = SplashScreen.getSplashScreen();
		JFrame frame = null;
		try {
			// Create and set up the window.
			frame = new AppFrame(httpService, ksService, pdfService, jsonService, config);
			frame.setPreferredSize(new Dimension(730, 480));
			frame.setResizable(false);
			frame.setTitle("GreytHR Form16 Digital Signer "+version);
			// centering the frame
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the frame on the screen: for a 1366x768 screen, x = (1366 - 730) / 2 = 318
			// and y = (768 - 480) / 2 = 144.
			int x = (int) ((dimension.getWidth() - frame.getPreferredSize().getWidth()) / 2);
			int y = (int) ((dimension.getHeight() - frame.getPreferredSize().getHeight()) / 2);
			frame.setLocation(x, y);
			// Display the window.
			logger.debug("Displaying the application...");
			frame.pack();
		}
		finally {
			if (splash != null) {
				splash.close();
			}
		}
		frame.setVisible(true);
		// At exit the HTTP service is closed first and the config saved second; each step has its
		// own catch, so a failure while closing still lets the config be written.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					httpService.close();
				}
				catch (IOException e) {
					logger.error(e.toString(), e);
				}
				try {
					saveConfig(jsonService, config);
				}
				catch (Exception e) {
					logger.error(e.toString(), e);
				}
			}
		});
	}

	/**
	 * Returns an empty map when the file is missing or blank and the parsed JSON object otherwise;
	 * if reading or parsing throws an IOException, it logs the error and returns an empty map.
	 */
	private static Map<String, Object> getAppConfig(JsonService jsonService) {
		File file = getConfigFile();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String content = file.exists() ? FileUtils.readFileToString(file) : null;
			map = StringUtils.isBlank(content) ? new HashMap<String, Object>() : jsonService.readValue(content, Map.class);
		}
		catch (IOException e) {
			logger.error(e.toString(), e);
		}
		return map;
	}

	private static void saveConfig(JsonService jsonService, Map<String, Object> config) throws IOException {
		String json = jsonService.writeValueAsString(config);
		FileUtils.writeStringToFile(getConfigFile(), json);
	}

	/**
	 * Uses APPDATA and falls back to USERPROFILE when APPDATA is blank; the GreytHRSigner folder
	 * is created if absent, so saveConfig has a parent directory to write into.
	 */
	private static File getConfigFile() {
		String dataPath = System.getenv("APPDATA");
		if (StringUtils.isBlank(dataPath)) {
			dataPath = System.getenv("USERPROFILE");
		}
		File dir = new File(dataPath + "/GreytHRSigner");
		dir.mkdirs();
		return new File(dir, "config.ini");
	}

}

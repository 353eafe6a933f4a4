/*
 * Draws the login screen over a background image and collects the domain, user name and password.
 * Pressing Enter in any field or clicking Login runs the same handler. The handler checks each
 * field in turn, logs in through HttpService and compares the server's minimum version with the
 * version in the shared config. On success it records the domain and user name in that config and
 * then calls the callback given by the frame. A proxy icon in the top-right corner opens the modal
 * ProxyDialog on the same HttpService and config.
 */
package com.brirevan.cougar.utils.form16signer.app;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.Version;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.swing.SwingUtils;
import com.brirevan.cougar.utils.form16signer.swing.component.FlatActionIcon;
import com.brirevan.cougar.utils.form16signer.swing.layout.SpringUtilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.prompt.PromptSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginPanel extends JPanel {

	private static final long serialVersionUID = 1182701855616592854L;
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	private JFrame frame;
	private HttpService httpService;
	/**
	 * Shared with Main and the frame; values written here are persisted by Main's shutdown hook.
	 */
	private Map<String, Object> config;
	/**
	 * Invoked with null after a successful login; when it is null, nothing follows the login.
	 */
	private Callback<Object> loginCallback;
	private JTextField txtDomain;
	private JTextField txtUserName;
	private JPasswordField txtPassword;

	public LoginPanel(JFrame frame, HttpService httpService, Map<String, Object> config, Callback<Object> loginCallback) {
		logger.debug("creating login panel...");
		this.frame = frame;
		this.httpService = httpService;
		this.config = config;
		this.loginCallback = loginCallback;
		setLayout(new FlowLayout());
		JPanel center = new JPanel();
		Utils.setFullPanelSize(center);
		SpringLayout clayout = new SpringLayout();
		center.setLayout(clayout);
		Utils.setTransparentBg(center);
		add(center);
		JPanel body = new JPanel();
		body.setPreferredSize(new Dimension(310, 100));
		Utils.setTransparentBg(body);
		center.add(body);
		// Places the form block 130 px from the left and 185 px from the top of the centre panel,
		// over the background image drawn at the panel's origin.
		clayout.putConstraint(SpringLayout.WEST, body, 130, SpringLayout.WEST, center);
		clayout.putConstraint(SpringLayout.NORTH, body, 185, SpringLayout.NORTH, center);
		SpringLayout layout = new SpringLayout();
		body.setLayout(layout);

		ActionListener loginHandler = new LoginClickListener(this);
		JLabel lblDomain = new JLabel("Domain Name: ");
		txtDomain = new JTextField(15);
		// Prefilled from the last successful login, if there was one; the password field is never
		// prefilled because the password is never put into config.
		txtDomain.setText((String) config.get("domain-name"));
		txtDomain.addActionListener(loginHandler);
		PromptSupport.setPrompt("Example: abc.hrportal.example", txtDomain);		
		lblDomain.setLabelFor(txtDomain);
		lblDomain.setForeground(Color.WHITE);
		lblDomain.setHorizontalAlignment(SwingConstants.RIGHT);
		body.add(lblDomain);
		body.add(txtDomain);
		
		JLabel lblUserName = new JLabel("User Name: ");
		txtUserName = new JTextField(15);
		txtUserName.setText((String) config.get("user-name"));
		txtUserName.addActionListener(loginHandler);		
		lblUserName.setLabelFor(txtUserName);
		lblUserName.setForeground(Color.WHITE);
		lblUserName.setHorizontalAlignment(SwingConstants.RIGHT);
		body.add(lblUserName);
		body.add(txtUserName);

		JLabel lblPassword = new JLabel("Password: ");		
		txtPassword = new JPasswordField(15);
		txtPassword.addActionListener(loginHandler);
		lblPassword.setLabelFor(txtPassword);
		lblPassword.setForeground(Color.WHITE);
		lblPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		body.add(lblPassword);
		body.add(txtPassword);

		// Arranges the six components into 3 rows of label/field pairs, with 6 px initial offsets
		// and 6 px gaps.
		SpringUtilities.makeCompactGrid(body, 3, 2, 6, 6, 6, 6);

		JButton btnLogin = new JButton("Login");
		btnLogin.addActionListener(loginHandler);
		center.add(btnLogin);
		// The button's right edge sits 8 px inside the form's right edge, directly below the form.
		clayout.putConstraint(SpringLayout.EAST, btnLogin, -8, SpringLayout.EAST, body);
		clayout.putConstraint(SpringLayout.NORTH, btnLogin, 0, SpringLayout.SOUTH, body);
		
		try {
			FlatActionIcon btnProxy = new FlatActionIcon("images/icons/proxy.png");
			btnProxy.addActionListener(new ProxySetupListener());
			center.add(btnProxy);
			// Pinned to the top-right corner of the centre panel; a missing icon image makes
			// construction fail with an ApplicationException.
			clayout.putConstraint(SpringLayout.EAST, btnProxy, 0, SpringLayout.EAST, center);
			clayout.putConstraint(SpringLayout.NORTH, btnProxy, 0, SpringLayout.NORTH, center);
			btnProxy.setToolTipText("Set connection proxy");
			btnProxy.setPreferredSize(new Dimension(25, 25));
			btnProxy.setOpaque(false);
			btnProxy.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}
		catch (IOException e) {
			throw new ApplicationException(e);
		}
		SwingUtils.addBottomPanels(center, -16, -6);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		try {
			// The image is requested on every repaint and drawn unscaled at the top-left corner; a
			// load failure is thrown out of painting as an ApplicationException.
			BufferedImage backgroundImage = Utils.getImage("images/login-bg.png");
			g.drawImage(backgroundImage, 0, 0, this);
		}
		catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	private class LoginClickListener implements ActionListener {
		private JPanel panel;
		public LoginClickListener(JPanel panel) {
			this.panel = panel;
		}
		/**
		 * Validation stops at the first blank field, checked in the order domain, user name,
		 * password; it shows an error and moves focus to that field. isBlank also rejects
		 * whitespace-only input such as "   ".
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			logger.debug("Login clicked");
			String domain = txtDomain.getText();
			if (StringUtils.isBlank(domain)) {
				SwingUtils.showError(panel, "Domain Name cannot be blank");
				txtDomain.requestFocus();
				return;
			}
			String userName = txtUserName.getText();
			if (StringUtils.isBlank(userName)) {
				SwingUtils.showError(panel, "User Name cannot be blank");
				txtUserName.requestFocus();
				return;
			}
			String password = String.valueOf(txtPassword.getPassword());
			if (StringUtils.isBlank(password)) {
				SwingUtils.showError(panel, "Password cannot be blank");
				txtPassword.requestFocus();
				return;
			}
			try {
				// The base URL must be set before login, and the minimum version is fetched only
				// after login returns. Any exception from these calls ends in an error dialog and
				// leaves the panel on screen.
				httpService.setBaseURL(domain);
				httpService.login(userName, password);
				Version minimum = httpService.getMinimumVersion();
				// This version comes from the command-line argument that Main put into config.
				Version current = new Version(String.valueOf(config.get("version")));
				// When the server reports a minimum and its allowed check on the current version
				// returns true, the user sees the error and the process exits at once; System.exit
				// still runs Main's shutdown hook.
				if (minimum != null && minimum.allowed(current)) {
					logger.debug("Sorry, your version is unsupported, Please download the latest. Current Version: {}, minimum version required: {}", current.get(), minimum.get());
					JOptionPane.showConfirmDialog(null, "Sorry, your version is unsupported, Please download the latest.", "Version Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
				// These are stored only after the version check, so an exit there leaves the
				// previous values in config.
				config.put("domain-name", domain);
				config.put("user-name", userName);
				if (loginCallback != null) {
					loginCallback.handle(null);
				}
			}
			catch (ApplicationException ex) {
				// An ApplicationException carries its own message for the user; any other failure
				// gets a generic one.
				logger.error(ex.getMessage(), ex);
				SwingUtils.showError(panel, ex.getUserMessage());
			}
			catch(Exception ex) {
				logger.error(ex.toString(), ex);
				SwingUtils.showError(panel, "Unknown error while attempting to login...");
			}
		}
	}

	private class ProxySetupListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is modal, so setVisible blocks here until the dialog is saved or closed.
			JDialog dialog = new ProxyDialog(frame, httpService, config);
			dialog.setVisible(true);
		}
	}

}

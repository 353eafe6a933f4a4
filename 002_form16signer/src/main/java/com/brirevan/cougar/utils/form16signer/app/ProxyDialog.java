/*
 * Provides a modal dialog for editing the connection proxy held in the shared config map. Its
 * fields are prefilled from the proxy-* keys, with the stored password decrypted first. Save, or
 * Enter in any field, either stores all four values and gives HttpService a new HttpProxy built
 * from the map, or, when the host is blank, removes the keys and clears the proxy. The password is
 * encrypted before it is stored. The static main opens the dialog on its own with empty maps.
 */
package com.brirevan.cougar.utils.form16signer.app;

import com.brirevan.cougar.utils.form16signer.misc.EncryptionUtils;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.HttpProxy;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.brirevan.cougar.utils.form16signer.swing.SwingUtils;
import com.brirevan.cougar.utils.form16signer.swing.layout.SpringUtilities;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyDialog extends JDialog {

	private static final long serialVersionUID = 55446390875583420L;

	private Logger logger = LoggerFactory.getLogger(getClass());

	private HttpService httpService;
	private Map<String, Object> config;
	private JTextField txtHost;
	private JTextField txtPort;
	private JTextField txtUserName;
	private JPasswordField txtPassword;

	public ProxyDialog(JFrame frame, HttpService httpService, Map<String, Object> config) {
		super(frame);
		this.httpService = httpService;
		this.config = config;

		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		// Gives the dialog a fixed 288 x 180 size; because it is modal, the code that opens it
		// waits until it is disposed.
		setSize(new Dimension(288, 180));
		setModal(true);
		setLocationRelativeTo(frame);
		setTitle("Connection Proxy Configuration");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel body = new JPanel();
		Utils.setTransparentBg(body);
		add(body);
		layout.putConstraint(SpringLayout.WEST, body, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, body, 0, SpringLayout.NORTH, this);
		SpringLayout bdlayout = new SpringLayout();
		body.setLayout(bdlayout);

		ActionListener saveHandler = new SaveListener(body);
		txtHost = new JTextField(15);
		addField(body, "Proxy Host: ", txtHost, (String) config.get("proxy-host"), saveHandler);
		
		// Grouping is turned off so a port such as 8080 appears as 8080 rather than 8,080.
		NumberFormat portFormat = NumberFormat.getIntegerInstance();
		portFormat.setGroupingUsed(false);
		portFormat.setMaximumFractionDigits(0);
		txtPort = new JFormattedTextField(portFormat);
		// Read back as an Integer because Save stores the port as a boxed int.
		Integer port = (Integer) config.get("proxy-port");
		addField(body, "Proxy Port: ", txtPort, port == null ? null : port.toString(), saveHandler);
		
		txtUserName = new JTextField(15);
		addField(body, "User Name: ", txtUserName, (String) config.get("proxy-user"), saveHandler);

		txtPassword = new JPasswordField(15);
		// The password is kept encrypted in config and decrypted only to fill this field.
		addField(body, "Password: ", txtPassword, EncryptionUtils.getInstance().decrypt((String) config.get("proxy-password")), saveHandler);

		// Arranges the eight components into 4 rows of label/field pairs, with 6 px offsets and
		// gaps.
		SpringUtilities.makeCompactGrid(body, 4, 2, 6, 6, 6, 6);

		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(saveHandler);
		add(btnSave);
		layout.putConstraint(SpringLayout.EAST, btnSave, -8, SpringLayout.EAST, body);
		layout.putConstraint(SpringLayout.NORTH, btnSave, 0, SpringLayout.SOUTH, body);
	}

	/**
	 * Links a label to its field, sets the field's initial text and hooks Enter in the field to
	 * the save handler.
	 */
	private void addField(JPanel container, String label, JTextField field, String value, ActionListener handler) {
		JLabel lbl = new JLabel(label);
		field.setText(value);
		field.addActionListener(handler);
		lbl.setLabelFor(field);
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		container.add(lbl);
		container.add(field);
	}

	private class SaveListener implements ActionListener {
		private JPanel panel;
		public SaveListener(JPanel panel) {
			this.panel = panel;
		}
		/**
		 * A blank host means no proxy, so all four keys are dropped and the proxy is cleared.
		 * Otherwise port, user name and password are required, checked in that order, with focus
		 * moved to the first blank one.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			logger.debug("Login clicked");
			String host = txtHost.getText();
			if (StringUtils.isNotBlank(host)) {
				String strPort = txtPort.getText();
				if (StringUtils.isBlank(strPort)) {
					SwingUtils.showError(panel, "Port cannot be blank");
					txtPort.requestFocus();
					return;
				}
				// NumberUtils.toInt returns 0 for text that does not parse, so a port that is not
				// a number is stored as 0.
				int port = NumberUtils.toInt(strPort);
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
				config.put("proxy-host", host);
				config.put("proxy-port", port);
				config.put("proxy-user", userName);
				config.put("proxy-password", EncryptionUtils.getInstance().encrypt(password));
				// The HttpProxy is built from the same map after the four keys are written, so it
				// gets the values just entered.
				ProxyDialog.this.httpService.setProxy(new HttpProxy(config, true));
			}
			else {
				config.remove("proxy-host");
				config.remove("proxy-port");
				config.remove("proxy-user");
				config.remove("proxy-password");
				ProxyDialog.this.httpService.setProxy(null);
			}
			// Validation failures return before this point, which leaves the dialog open for
			// correction.
			ProxyDialog.this.setVisible(false);
			ProxyDialog.this.dispose();
		}
	}

	/**
	 * Opens the dialog outside the application, with a blank frame, a service whose proxy is built
	 * from an empty map, and an empty config.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		HttpProxy proxy = new HttpProxy(new HashMap<String, Object>(), false);
		HttpService httpService = new HttpService(new JsonService(), proxy);
		JDialog d = new ProxyDialog(frame, httpService, new HashMap<String, Object>());
		d.setVisible(true);
	}

}

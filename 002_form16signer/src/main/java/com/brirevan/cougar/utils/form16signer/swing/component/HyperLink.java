/*
 * Clickable label styled as white, left-aligned, transparent text with a hand cursor, which opens
 * its URI in the system browser when triggered. The URI constructors delay styling until the URI
 * is stored, because initialize attaches the opener only when a URI is present. A blank string
 * therefore gives a plain styled label with no action.
 */
package com.brirevan.cougar.utils.form16signer.swing.component;

import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperLink extends FlatActionLabel {
	
	private static final long serialVersionUID = -2892910428442929321L;
	
	private URI uri;
	
	public HyperLink(String text, String uri) {
		this(text, false);
		
		try {
			this.uri = StringUtils.isBlank(uri) ? null : new URI(uri);
		} catch (URISyntaxException e) {
			throw new ApplicationException(e);
		}
		
		initialize();
	}
	
	public HyperLink(String text, URI uri) {
		this(text, false);
		this.uri = uri;
		initialize();
	}
	
	public HyperLink(String text) {
		this(text, true);
	}
	
	private HyperLink(String text, boolean init) {
		super(text);
		if(init) {
			initialize();
		}
	}

	private void initialize() {
		setForeground(Color.WHITE);
		setHorizontalAlignment(SwingConstants.LEFT);
		setOpaque(false);
        setBackground(Color.WHITE);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        if(uri != null) {
        	addActionListener(new OpenUrlAction());
        }
	}

	class OpenUrlAction implements ActionListener {
		
		private Logger logger = LoggerFactory.getLogger(getClass());

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without desktop support a click does nothing; a failed browser launch is only logged
			// and never shown to the user.
			if (Desktop.isDesktopSupported()) {
	            try {
	                Desktop.getDesktop().browse(uri);
	            } catch (IOException ex) {
	                logger.error(ex.getMessage(), ex);
	            }
	        }
		}
	}
}

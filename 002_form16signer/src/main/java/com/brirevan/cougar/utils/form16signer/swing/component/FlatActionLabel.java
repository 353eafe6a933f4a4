/*
 * A label that acts like a flat button: a mouse click fires its action listeners, with
 * getCommand as the action command (the label's text unless a subclass says otherwise).
 */
package com.brirevan.cougar.utils.form16signer.swing.component;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public class FlatActionLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public FlatActionLabel(Icon icon) {
		super(icon);
		init();
	}

	public FlatActionLabel(String text) {
		super(text);
		init();
	}

	private void init() {
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				ActionEvent event = new ActionEvent(FlatActionLabel.this, ActionEvent.ACTION_PERFORMED, getCommand());
				for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
					listener.actionPerformed(event);
				}
			}
		});
	}

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}

	protected String getCommand() {
		return getText();
	}
}

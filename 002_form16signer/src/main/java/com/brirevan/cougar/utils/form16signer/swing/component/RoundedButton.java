/*
 * A button painted as a filled rounded rectangle in its background colour, with an optional
 * rounded outline in its foreground colour.
 */
package com.brirevan.cougar.utils.form16signer.swing.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

public class RoundedButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final int radius;
	private boolean border = true;

	public RoundedButton(String text, int radius) {
		super(text);
		this.radius = radius;
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorderPainted(false);
	}

	public void setBorder(boolean border) {
		this.border = border;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getModel().isPressed() ? getBackground().darker() : getBackground());
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
		if (border) {
			g2.setColor(getForeground());
			g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
		}
		g2.dispose();
		super.paintComponent(g);
	}
}

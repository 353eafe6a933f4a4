/*
 * Static helpers shared by the Swing screens. They show error dialogs that pair a log entry with a
 * message for the user, build the About and Help link labels, place those links in the bottom
 * corner of a SpringLayout container, and scroll a table cell into view.
 */
package com.brirevan.cougar.utils.form16signer.swing;

import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.swing.component.HyperLink;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SpringLayout;

import org.slf4j.Logger;

public class SwingUtils {
	
	public static void showError(Component panel, String message) {
		JOptionPane.showMessageDialog(panel, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Each throwable is logged with its stack trace first. Only an ApplicationException shows its
	 * own user message; any other kind shows the fixed support text instead.
	 */
	public static void logException(Logger logger, Component panel, Throwable ex) {
		logger.error(ex.getMessage(), ex);
		if(ex instanceof ApplicationException) {
			showError(panel, ((ApplicationException)ex).getUserMessage());
		} else {
			showError(panel, "Unknown error occurred while processing the request, kindly contact the support team for assistance.");
		}
	}
	
	public static void logException(Logger logger, Exception ex) {
		// Passing a null parent makes JOptionPane center the dialog on its default frame.
		logException(logger, null, ex);
	}

	public static JLabel createHelpLink() {
		return new HyperLink("Help", "http://docs.vendor.example/display/help/Form+16+FAQ");
	}

	public static JLabel createAboutLink() {
		return new HyperLink("About", "https://www.vendor.example/company/about-us/");
	}

	public static void addBottomPanels(JPanel container, int rm, int bm) {
		// The container must already use SpringLayout, or this cast throws ClassCastException. rm
		// and bm are offsets from the right and bottom edges, so negative values pull the links
		// inward.
		SpringLayout layout = (SpringLayout) container.getLayout();
		
		JLabel lnkAbout = createAboutLink();
		container.add(lnkAbout);
		layout.putConstraint(SpringLayout.EAST, lnkAbout, rm, SpringLayout.EAST, container);
		layout.putConstraint(SpringLayout.SOUTH, lnkAbout, bm, SpringLayout.SOUTH, container);
		Utils.setTransparentBg(lnkAbout);
		
		// Help is chained to About: its right edge sits 5 pixels left of About and their bottoms
		// align, so the two move as a pair.
		JLabel lnkHelp = createHelpLink();
		container.add(lnkHelp);
		layout.putConstraint(SpringLayout.EAST, lnkHelp, -5, SpringLayout.WEST, lnkAbout);
		layout.putConstraint(SpringLayout.SOUTH, lnkHelp, 0, SpringLayout.SOUTH, lnkAbout);
		Utils.setTransparentBg(lnkHelp);
	}
	
	public static void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
		
		// Only a table whose parent is a viewport, as in a scroll pane, can scroll; otherwise this
		// does nothing.
		if(!(table.getParent() instanceof JViewport)) {
			return;
		}
		
		JViewport viewport = (JViewport) table.getParent();

        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
        Point pt = viewport.getViewPosition();
        // Shifts the cell rectangle by the viewport's current view position into the viewport's
        // coordinates before asking the viewport to scroll to it.
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        viewport.scrollRectToVisible(rect);
    }
}

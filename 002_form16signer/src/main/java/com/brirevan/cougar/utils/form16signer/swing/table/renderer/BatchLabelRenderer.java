/*
 * Renders the batch title column as a panel with the batch name in large dark text and the
 * employee count beneath it. One panel instance is reused for every cell, so each call resets its
 * background, border and labels from the current row before returning it.
 */
package com.brirevan.cougar.utils.form16signer.swing.table.renderer;

import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.table.Title;
import com.brirevan.cougar.utils.form16signer.swing.table.BatchModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class BatchLabelRenderer implements TableCellRenderer {

	private LabelPanel panel = new LabelPanel();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		BatchModel model = (BatchModel) table.getModel();
		Color rowColor = model.getRowColor(row);

		// Background priority is the model's row color, then the selection color, then white. A
		// focused editable cell then takes the focus colors over any of these.
		if (rowColor != null) {
			panel.setBackground(rowColor);
		} else if (isSelected) {
			panel.setBackground(UIManager.getColor("Table.selectionBackground"));
		} else {
			panel.setBackground(Color.WHITE);
		}

		if (hasFocus) {
			panel.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));

			if (table.isCellEditable(row, column)) {
				panel.setForeground(UIManager.getColor("Table.focusCellForeground"));
				panel.setBackground(UIManager.getColor("Table.focusCellBackground"));
			}
		} else {
			panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}

		Title title = (Title) value;
		panel.update(title);
		// Each paint sets this row to 60 pixels tall.
		table.setRowHeight(row, 60);

		return panel;
	}

	private static class LabelPanel extends JPanel {

		private static final long serialVersionUID = 4410337238146242695L;

		private JLabel lblTitle;
		private JLabel lblCount;

		public LabelPanel() {
			setOpaque(true);

			JPanel panel = new JPanel();
			Utils.setTransparentBg(panel);
			// The inner panel is transparent so the outer panel's row background shows through.
			// SpringLayout places the title 15 pixels in from the left and the count just under
			// it.
			panel.setPreferredSize(new Dimension(320, 90));
			add(panel);

			SpringLayout layout = new SpringLayout();
			panel.setLayout(layout);

			lblTitle = new JLabel();
			lblTitle.setForeground(Color.RED);
			Font labelFont = lblTitle.getFont();
			lblTitle.setFont(new Font(labelFont.getName(), labelFont.getStyle(), 20));
			lblTitle.setForeground(new Color(2, 28, 60));
			panel.add(lblTitle);
			layout.putConstraint(SpringLayout.NORTH, lblTitle, 3, SpringLayout.NORTH, panel);
			layout.putConstraint(SpringLayout.WEST, lblTitle, 15, SpringLayout.WEST, panel);

			lblCount = new JLabel();
			lblCount.setForeground(new Color(218, 133, 80));
			panel.add(lblCount);
			layout.putConstraint(SpringLayout.NORTH, lblCount, -2, SpringLayout.SOUTH, lblTitle);
			layout.putConstraint(SpringLayout.WEST, lblCount, 0, SpringLayout.WEST, lblTitle);
		}

		public void update(Title title) {
			lblTitle.setText(title == null ? "" : title.getTitle());
			// A null title blanks both labels; otherwise a count of 25 reads "25 Employees".
			lblCount.setText(title == null ? "" : title.getEmployeeCount() + " Employees");
		}
	}
}

/*
 * Renders one stage column of the batch table (download, sign or upload) as a full-cell progress
 * bar with an icon label on top. The stage decides which of the record's statuses is read and
 * which idle icon is shown. The row's record comes from the model, and the cell value supplies the
 * percentage. One component serves every cell of its column, so each call sets the bar value,
 * icon, text and label visibility afresh.
 */
package com.brirevan.cougar.utils.form16signer.swing.table.renderer;

import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.table.Record;
import com.brirevan.cougar.utils.form16signer.swing.table.BatchModel;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringUtils;

public class ProgressCellRender extends JPanel implements TableCellRenderer {

	private static final long serialVersionUID = -7143031110245952053L;

	public static enum Type {
		/**
		 * SIGNIN has no icon or status mapping here, so a renderer of that type has no content
		 * label and always shows an empty bar.
		 */
		DOWNLOAD, SIGN, UPLOAD, SIGNIN;
	}

	private BatchModel model;

	private Type type;

	private JProgressBar pbar;
	private JLabel lblCellContent;

	public ProgressCellRender(BatchModel model, Type type) {
		this.model = model;
		this.type = type;

		setBorder(BorderFactory.createEmptyBorder());
		Utils.setTransparentBg(this);

		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		addImage(layout);
		addBar(layout);
	}

	private void addBar(SpringLayout layout) {
		pbar = new JProgressBar();
		// JProgressBar's default range is 0 to 100, so the value set later is a percentage. The
		// light green fill matches the row color the model uses for active rows.
		pbar.setForeground(new Color(222, 247, 231));
		pbar.setBorder(BorderFactory.createEmptyBorder());
		pbar.setBorderPainted(false);
		Utils.setTransparentBg(pbar);
		add(pbar);

		layout.putConstraint(SpringLayout.WEST, pbar, 0, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, pbar, 0, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.EAST, pbar, 0, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.SOUTH, pbar, 0, SpringLayout.SOUTH, this);
	}

	private void addImage(SpringLayout layout) {
		try {
			String image = getImage();

			if (image != null) {
				lblCellContent = new JLabel(new ImageIcon(Utils.getImage(image)));
				add(lblCellContent);

				layout.putConstraint(SpringLayout.WEST, lblCellContent, 20, SpringLayout.WEST, this);
				layout.putConstraint(SpringLayout.NORTH, lblCellContent, 15, SpringLayout.NORTH, this);
			}
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		try {
			int progress = 0;
			String iconPath = null;

			Record record = model.getRecord(row);
			Record.Status status = getStatus(record);

			// With no status, the label shows the idle stage icon. PROCESSING shows the stage icon
			// with text such as "43 %" for a Float value of 42.6, after rounding. COMPLETED shows
			// the check icon and a full bar, and ERROR shows the error icon with an empty bar.
			if (lblCellContent != null) {
				boolean processing = Record.Status.PROCESSING.equals(status);

				if (status == null) {
					iconPath = getImage();
				} else if (processing) {
					// A value that is neither Float nor Integer leaves progress at 0.
					if (value instanceof Float) {
						progress = Math.round((Float) value);
					} else if (value instanceof Integer) {
						progress = (Integer) value;
					}
				} else if (Record.Status.COMPLETED.equals(status)) {
					iconPath = "images/icons/checked.png";
					progress = 100;
				} else if (Record.Status.ERROR.equals(status)) {
					iconPath = "images/icons/error.png";
				}

				boolean iconPresent = StringUtils.isNotBlank(iconPath);
				if (iconPresent) {
					lblCellContent.setIcon(new ImageIcon(Utils.getImage(iconPath)));
					lblCellContent.setText(null);
				} else if (processing) {
					lblCellContent.setText(String.valueOf(progress) + " %");
					lblCellContent.setIcon(new ImageIcon(Utils.getImage(getImage())));
				}

				// Any other status sets neither icon nor text, so the label is hidden.
				lblCellContent.setVisible(iconPresent || processing);
			}

			pbar.setValue(progress);
			return this;
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	private Record.Status getStatus(Record record) {
		switch (type) {
		case DOWNLOAD:
			return record.getDownloadStatus();

		case SIGN:
			return record.getSignStatus();

		case UPLOAD:
			return record.getUploadStatus();
		default:
			break;
		}

		return null;
	}

	private String getImage() {
		switch (type) {
		case DOWNLOAD:
			return "images/icons/cloud-download.png";

		case SIGN:
			return "images/icons/sign.png";

		case UPLOAD:
			return "images/icons/cloud-upload.png";
		default:
			break;
		}

		return null;
	}
}

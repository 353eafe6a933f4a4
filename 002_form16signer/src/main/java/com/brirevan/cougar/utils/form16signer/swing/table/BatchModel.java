/*
 * Table model holding the batches shown in a five-column table: title, download, sign and upload
 * progress, and an action button label. Rows keep insertion order in a list, while a map keyed by
 * record id lets callers update a record's progress and per-segment status without knowing its
 * row. A separate model-wide status, one of the STATUS constants, is reset by clearRecords. Row
 * colors and the editable cell are derived from each record's own status.
 */
package com.brirevan.cougar.utils.form16signer.swing.table;

import com.brirevan.cougar.utils.form16signer.model.table.Record;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchModel extends AbstractTableModel {

	private static final long serialVersionUID = -1382048003541923545L;

	public static final int STATUS_DEFAULT = 0;
	
	public static final int STATUS_SIGNING = 1;
	
	public static final int STATUS_COMPLETED = 2;
	
	public static final int STATUS_EXCEPTION = 3;

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Each column entry maps "alias" and "title"; only the title is read here, as the header text.
	 */
	private List<Map<String, Object>> columns = new ArrayList<>();

	private List<Record> records = new ArrayList<>();
	
	private Map<Integer, Record> recordMap = new HashMap<>();

	private int status = STATUS_DEFAULT;

	public BatchModel() {
		addColumn("title", "AVAILABLE FORM16 BATCHES");
		addColumn("download", "DOWNLOAD");
		addColumn("sign", "SIGN");
		addColumn("upload", "UPLOAD");
		addColumn("sign", "");
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void addRecord(Map<String, Object> map) {
		logger.info("Adding record: " + map);
		
		Record record = new Record(map);
		records.add(record);
		// A later record with the same id replaces the earlier one in the map while both stay as
		// rows, so the id-based setters reach only the newest.
		recordMap.put(record.getId(), record);
		
		int row = records.size() - 1;
		fireTableRowsInserted(row, row);
	}
	
	public void addRecords(List<Map<String, Object>> records) {
		
		int start = this.records.size();
		
		for (Map<String, Object> map : records) {
			logger.info("Adding record: " + map);
			
			Record record = new Record(map);
			this.records.add(record);
			recordMap.put(record.getId(), record);
		}
		
		// One insertion event covers the whole batch; for example, 3 existing rows plus 2 new ones
		// fire rows 3 to 4.
		fireTableRowsInserted(start, this.records.size() - 1);
	}

	public void clearRecords() {
		logger.info("Clearing batches...");
		int size = records.size();
		setStatus(STATUS_DEFAULT);

		if (size > 0) {
			records.clear();
			recordMap.clear();
			
			fireTableRowsDeleted(0, size - 1);
		}
	}

	private void addColumn(String alias, String title) {
		Map<String, Object> map = new HashMap<>();
		map.put("alias", alias);
		map.put("title", title);
		columns.add(map);
	}

	public Record getRecord(int index) {
		return records.get(index);
	}

	@Override
	public int getRowCount() {
		return this.records.size();
	}

	@Override
	public int getColumnCount() {
		return this.columns.size();
	}

	@Override
	public String getColumnName(int column) {
		return (String) columns.get(column).get("title");
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Record record = records.get(rowIndex);

		// These column indexes must match the addColumn order in the constructor.
		switch (columnIndex) {
		case 0:
			return record.getTitle();
		case 1:
			return record.getDownload();
		case 2:
			return record.getSign();
		case 3:
			return record.getUpload();
		case 4:
			return record.getButtonLabel();
		}

		return null;
	}

	/**
	 * The id-based setters ignore unknown ids and fire no table event, so the table shows new
	 * values only after it repaints.
	 */
	public void setDownload(Integer id, Float value) {
		Record r = recordMap.get(id);
		if (r != null) {
			r.setDownload(value);
		}
	}

	public void setSign(Integer id, Float value) {
		Record r = recordMap.get(id);
		if (r != null) {
			r.setSign(value);
		}
	}

	public void setUpload(Integer id, Float value) {
		Record r = recordMap.get(id);
		if (r != null) {
			r.setUpload(value);
		}
	}

	public void setStatus(Integer id, Integer segmentId, Record.Status status) {
		Record r = recordMap.get(id);
		if (r != null) {
			r.setStatus(segmentId, status);
		}
	}

	public void setDownloadStatus(Integer id, Integer segmentId, Record.Status status) {
		Record r = recordMap.get(id);
		if (r != null) {
			r.setDownloadStatus(segmentId, status);
		}
	}

	public void setSignStatus(Integer id, Integer segmentId, Record.Status status) {
		Record r = recordMap.get(id);
		if (r != null) {
			r.setSignStatus(segmentId, status);
		}
	}

	public void setUploadStatus(Integer id, Integer segmentId, Record.Status status) {
		Record r = recordMap.get(id);
		if (r != null) {
			r.setUploadStatus(segmentId, status);
		}
	}

	public Color getRowColor(int row) {
		Record record = records.get(row);
		// A light green background marks rows whose overall status is PROCESSING or COMPLETED;
		// null tells renderers to use their own default.
		if (record.getStatus() == Record.Status.PROCESSING || record.getStatus() == Record.Status.COMPLETED) {
			return new Color(222, 247, 231);
		}

		return null;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		Record record = getRecord(rowIndex);
		// Only the button column is editable, and only while the record has no sign status; once
		// signing has any status, the cell stops accepting edits.
		return columnIndex == 4 && record.getSignStatus() == null;
	}

	public void removeRecord(int index) {
		recordMap.remove(this.records.remove(index).getId());
		fireTableRowsDeleted(index, index);
	}

	public List<Record> getRecords() {
		return records;
	}

}

/*
 * Tracks one batch, split into numbered segments, through download, sign and upload phases. The
 * constructor makes one Segment per entry of the sub-batch list. The add methods turn each
 * segment's percentage into its share of the record total. The status setters update a segment and
 * then derive the record-level status from the counts of finished segments. The mutators that
 * touch segments are synchronized on the record, so concurrent segment reports update the totals
 * one at a time.
 */
package com.brirevan.cougar.utils.form16signer.model.table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class Record {

	public static enum Status {
		LOADED, PROCESSING, COMPLETED, ERROR
	};

	private Integer id;
	private Integer year;
	private Title title;
	/**
	 * Record-level percentages are the running sum of each segment's share, kept by the add
	 * methods.
	 */
	private volatile Float download = 0.0f;
	private volatile Float sign = 0.0f;
	private volatile Float upload = 0.0f;
	private Status status;
	private Status downloadStatus;
	private Status signStatus;
	private Status uploadStatus;
	private String buttonLabel;
	/**
	 * Used as the divisor in the add methods and as the target count in the status setters, so it
	 * must equal the number of segments.
	 */
	private int subBatchCount;
	private List<String> subBatchList;
	private Map<Integer, Segment> segments = new HashMap<>();
	
	public String getButtonLabel() {
		return buttonLabel;
	}

	public void setButtonLabel(String buttonLabel) {
		this.buttonLabel = buttonLabel;
	}

	public Record(Integer id, Integer year, Title title, Float download, Float sign, Float upload, String buttonLabel, List<String> subBatchList) {
		this.id = id;
		this.year = year;
		this.title = title;
		this.setDownload(download);
		this.setSign(sign);
		this.setUpload(upload);
		this.status = Status.LOADED;
		this.buttonLabel = buttonLabel;
		// With a null list, the count is zero and no segments exist, so no segment id can be
		// looked up later.
		this.subBatchCount = subBatchList != null ? subBatchList.size() : 0;
		this.subBatchList = subBatchList;
		if(subBatchList != null) {
			for(String subBatch: subBatchList) {
				 // A non-numeric entry throws NumberFormatException. Duplicate entries collapse
				 // into one map entry while still adding to subBatchCount.
				 Integer segmentId = Integer.valueOf(subBatch);
				 segments.put(segmentId, new Segment(segmentId));
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Record(Map<String, Object> map) {
		// The map values must already be of the cast types. Missing progress values become 0
		// through the setters, and the button label always starts as "Sign".
		this((Integer) map.get("id"), (Integer) map.get("year"), new Title(map), (Float) map.get("download"),
				(Float) map.get("sign"), (Float) map.get("upload"), "Sign", (List<String>) map.get("subbatchlist"));
	}
	
	
	public synchronized Integer getId() {
		return id;
	}

	public synchronized void setId(Integer id) {
		this.id = id;
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public Float getDownload() {
		return download;
	}

	public void setDownload(Float download) {
		this.download = download == null ? 0.0f : download;
	}

	public Float getSign() {
		return sign;
	}

	public void setSign(Float sign) {
		this.sign = sign == null ? 0.0f : sign;
	}

	public Float getUpload() {
		return upload;
	}

	public void setUpload(Float upload) {
		this.upload = upload == null ? 0.0f : upload;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * PROCESSING is copied to the record at once. For COMPLETED or ERROR, once every segment is
	 * finished, it becomes ERROR if any segment failed, else COMPLETED. For example, three
	 * segments with two COMPLETED and one ERROR give ERROR.
	 */
	public synchronized void setStatus(Integer segmentId, Status status) {
		Segment segment = segments.get(segmentId);
		segment.setStatus(status);
		if (Status.PROCESSING.equals(status)) {
			this.status = status;
		} else if (Status.COMPLETED.equals(status) || Status.ERROR.equals(status)) {
			Map<Status, Integer> counter = getCounter(Segment::getStatus);
			int completed = counter.get(Status.COMPLETED);
			int error = counter.get(Status.ERROR);
			if ((completed + error) == subBatchCount) {
				this.status = error == 0 ? Status.COMPLETED : Status.ERROR;
			}
		}
	}
	
	
	public Status getDownloadStatus() {
		return downloadStatus;
	}

	/**
	 * PROCESSING is copied through directly. A finishing status is applied only when the completed
	 * and failed counts of the segments' download statuses reach subBatchCount.
	 */
	public synchronized void setDownloadStatus(Integer segmentId, Status downloadStatus) {
		Segment segment = segments.get(segmentId);
		segment.setDownloadStatus(downloadStatus);
		if (Status.PROCESSING.equals(downloadStatus)) {
			this.downloadStatus = downloadStatus;
		} else if (Status.COMPLETED.equals(downloadStatus) || Status.ERROR.equals(downloadStatus)) {
			Map<Status, Integer> counter = getCounter(Segment::getDownloadStatus);
			int completed = counter.get(Status.COMPLETED);
			int error = counter.get(Status.ERROR);
			if ((completed + error) == subBatchCount) {
				this.downloadStatus = error == 0 ? Status.COMPLETED : Status.ERROR;
			}
		}
	}

	public Status getSignStatus() {
		return signStatus;
	}

	/**
	 * Follows the same rule as setDownloadStatus, for the sign phase.
	 */
	public synchronized void setSignStatus(Integer segmentId, Status signStatus) {
		Segment segment = segments.get(segmentId);
		segment.setSignStatus(signStatus);
		if (Status.PROCESSING.equals(signStatus)) {
			this.signStatus = signStatus;
		} else if (Status.COMPLETED.equals(signStatus) || Status.ERROR.equals(signStatus)) {
			Map<Status, Integer> counter = getCounter(Segment::getSignStatus);
			int completed = counter.get(Status.COMPLETED);
			int error = counter.get(Status.ERROR);
			if ((completed + error) == subBatchCount) {
				this.signStatus = error == 0 ? Status.COMPLETED : Status.ERROR;
			}
		}
	}

	public Status getUploadStatus() {
		return uploadStatus;
	}

	/**
	 * Follows the same rule as setDownloadStatus, for the upload phase.
	 */
	public synchronized void setUploadStatus(Integer segmentId, Status uploadStatus) {
		Segment segment = segments.get(segmentId);
		segment.setUploadStatus(uploadStatus);
		if (Status.PROCESSING.equals(uploadStatus)) {
			this.uploadStatus = uploadStatus;
		} else if (Status.COMPLETED.equals(uploadStatus) || Status.ERROR.equals(uploadStatus)) {
			Map<Status, Integer> counter = getCounter(Segment::getUploadStatus);
			int completed = counter.get(Status.COMPLETED);
			int error = counter.get(Status.ERROR);
			if ((completed + error) == subBatchCount) {
				this.uploadStatus = error == 0 ? Status.COMPLETED : Status.ERROR;
			}
		}
	}

	public int getSubBatchCount() {
		return subBatchCount;
	}

	/**
	 * Changing this does not change the segments map, so the two must be kept in step.
	 */
	public void setSubBatchCount(int subBatchCount) {
		this.subBatchCount = subBatchCount;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	
	/**
	 * Each segment contributes its percentage divided by the segment count, and the record total
	 * swaps the segment's old share for the new one, so repeated reports do not pile up. For
	 * example, with 4 segments, a report of 50 gives a share of 12.5; if the old share was 10, the
	 * total rises by 2.5.
	 */
	public synchronized void addDownload(Integer segmentId, Float download) {
		Segment segment = segments.get(segmentId);
		float total = download / subBatchCount;
		this.download += (total - segment.getDownload());
		segment.setDownload(total);
	}
	
	/**
	 * Works like addDownload, for signing progress.
	 */
	public synchronized void addSign(Integer segmentId, Float sign) {
		Segment segment = segments.get(segmentId);
		float total = sign / subBatchCount;
		this.sign += (total - segment.getSign());
		segment.setSign(total);
	}
	
	/**
	 * Works like addDownload, for upload progress.
	 */
	public synchronized void addUpload(Integer segmentId, Float upload) {
		Segment segment = segments.get(segmentId);
		float total = upload / subBatchCount;
		this.upload += (total - segment.getUpload());
		segment.setUpload(total);
	}

	public List<String> getSubBatchList() {
		return subBatchList;
	}
	public Map<Integer, Segment> getSegments() {
		return segments;
	}

	/**
	 * subBatchCount is not recalculated here.
	 */
	public void setSegments(Map<Integer, Segment> segments) {
		this.segments = segments;
	}
	
	// Counts the segments by the given status of each; a phase not yet begun counts under null.
	private Map<Status, Integer> getCounter(Function<Segment, Status> statusOf) {
		// Every status starts at 0 so that callers unboxing counter.get for COMPLETED or ERROR
		// never receive null.
		Map<Status, Integer> counter = new HashMap<Status, Integer>();
		for(Status st: Status.values()) {
			counter.put(st, 0);
		}
		for(Segment seg: getSegments().values()) {
			counter.merge(statusOf.apply(seg), 1, Integer::sum);
		}
		return counter;
	}
}

/*
 * One sub-batch of a batch row: its share of the download, sign and upload progress and the
 * status of each phase. A new segment is LOADED.
 */
package com.brirevan.cougar.utils.form16signer.model.table;

import com.brirevan.cougar.utils.form16signer.model.table.Record.Status;

public class Segment {

	private final Integer id;
	private float download;
	private float sign;
	private float upload;
	private Status status = Status.LOADED;
	private Status downloadStatus;
	private Status signStatus;
	private Status uploadStatus;

	public Segment(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public float getDownload() {
		return download;
	}

	public void setDownload(float download) {
		this.download = download;
	}

	public float getSign() {
		return sign;
	}

	public void setSign(float sign) {
		this.sign = sign;
	}

	public float getUpload() {
		return upload;
	}

	public void setUpload(float upload) {
		this.upload = upload;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(Status downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public Status getSignStatus() {
		return signStatus;
	}

	public void setSignStatus(Status signStatus) {
		this.signStatus = signStatus;
	}

	public Status getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(Status uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
}

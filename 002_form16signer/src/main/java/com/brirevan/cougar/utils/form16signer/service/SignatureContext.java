/*
 * What one signing run writes into each PDF: the document information, the reason, location and
 * date of the signature, who signs it, where the visible signature goes, and the password the
 * file is encrypted with, when there is one.
 */
package com.brirevan.cougar.utils.form16signer.service;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class SignatureContext {

	private String author;
	private String creator;
	private String designation;
	private String location;
	private String reason;
	private String subject;
	private String title;
	private String signer;
	private Date date;
	private boolean defaultAppearance;
	private boolean partASignatureAppearance;
	private float llx;
	private float lly;
	private float width;
	private float height;
	/** The page of the fallback box; -1 is the last page. */
	private int page;
	private String password;

	/**
	 * A file is encrypted when a password is given for it.
	 */
	public boolean encryptFile() {
		return StringUtils.isNotEmpty(password);
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSigner() {
		return signer;
	}

	public void setSigner(String signer) {
		this.signer = signer;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isDefaultAppearance() {
		return defaultAppearance;
	}

	public void setDefaultAppearance(boolean defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
	}

	public boolean isPartASignatureAppearance() {
		return partASignatureAppearance;
	}

	public void setPartASignatureAppearance(boolean partASignatureAppearance) {
		this.partASignatureAppearance = partASignatureAppearance;
	}

	public float getLlx() {
		return llx;
	}

	public void setLlx(float llx) {
		this.llx = llx;
	}

	public float getLly() {
		return lly;
	}

	public void setLly(float lly) {
		this.lly = lly;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toStringExclude(this, "password");
	}
}

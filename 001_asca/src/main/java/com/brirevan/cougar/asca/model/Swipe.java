/*
 * JPA entity for one row of the SWIPE table. It is mapped through its getters, because the Id
 * annotation sits on getId. Each swipe carries an MD5 over employeeId, inOutIndicator, swipeDate
 * and doorName, stored in a unique column and looked up by the swipe.withMD5 named query.
 */
package com.brirevan.cougar.asca.model;

import com.brirevan.cougar.asca.utils.Utils;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@NamedQueries({ @NamedQuery(name = "swipe.withMD5", query = "from Swipe where swipeMD5 = :swipeMD5") })
@Entity
@Table(name = "SWIPE")
public class Swipe {

	private int id;
	private Date swipeDate;
	private String employeeId;
	private String employeeName;
	private String accessId;
	private String doorName;
	private String inOutIndicator;
	private String swipeMD5;

	@Id
	@GeneratedValue
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getSwipeDate() {
		return swipeDate;
	}

	public void setSwipeDate(Date swipeDate) {
		this.swipeDate = swipeDate;
	}

	@Column(length = 50)
	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	@Column(length = 150)
	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	@Column(length = 50)
	public String getAccessId() {
		return accessId;
	}

	public void setAccessId(String accessId) {
		this.accessId = accessId;
	}

	@Column(length = 200)
	public String getDoorName() {
		return doorName;
	}

	public void setDoorName(String doorName) {
		this.doorName = doorName;
	}

	@Column(length = 50)
	public String getInOutIndicator() {
		return inOutIndicator;
	}

	public void setInOutIndicator(String inOutIndicator) {
		this.inOutIndicator = inOutIndicator;
	}

	@Column(unique = true)
	public String getSwipeMD5() {
		return swipeMD5;
	}

	public void setSwipeMD5(String swipeMD5) {
		this.swipeMD5 = swipeMD5;
	}

	// Reads the four fields once and stores the hash, so call it after they are set; a later
	// setter call does not update the hash. A null swipeDate throws NullPointerException, and null
	// strings join as "null". Date.toString uses the JVM's default time zone, so the same instant
	// hashes differently under another zone.
	public void calcMD5() {
		this.swipeMD5 = Utils.md5(this.employeeId + this.inOutIndicator + this.swipeDate.toString() + this.doorName);
	}

	@Override
	public String toString() {
		// Prints every field through reflection, including the hash.
		return ReflectionToStringBuilder.toString(this);
	}

}

/*
 * Represents one saved property record: identifiers, name and timestamps as text, Boolean flags
 * (Active, Email, Push, SMS and three frequency flags), lists of notes and notification methods,
 * and the nested PropertyInfo details. It is a plain holder, and each field has a matching getter
 * and setter that pass values through without checks or copies.
 */
package com.lorranix.android.json;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Root;

/**
 * All fields start null. There is no serialVersionUID, so adding, removing or retyping a field
 * breaks reading earlier serialized copies.
 * Also an entry of the XML "saveddata" block, where unknown elements are skipped.
 */
@Root(strict = false)
public class SavedProperty implements Serializable {


	
	/**
	 * Boolean wrappers allow true, false or null and are null until set; unboxing a null one, as
	 * in if (p.getActive()), throws NullPointerException.
	 */
	protected Boolean Active;
	/**
	 * CreatedAt and ModifiedAt are kept as raw text; no date parsing or ordering check is made.
	 */
	protected String CreatedAt;
	protected Boolean Email;
	/**
	 * The three frequency flags are independent, and the class accepts any combination, including
	 * all true or all null.
	 */
	protected Boolean FrequencyDaily;
	protected Boolean FrequencyInstant;
	protected Boolean FrequencyWeekly;
	protected String Id;
	protected String ModifiedAt;
	protected String Name;
	/**
	 * Notes and NotificationMethod hold the caller's list objects, so the getters hand back the
	 * same lists and edits through them change this record.
	 */
	protected List<String> Notes;
	protected List<String> NotificationMethod;
	/**
	 * Property and PropertyId are set separately; nothing keeps PropertyId equal to
	 * Property.getPropertyId().
	 */
	protected PropertyInfo Property;
	protected String PropertyId;
	protected Boolean Push;
	protected Boolean SMS;
	protected String leadParam;
	protected String saveType;
	protected String snowflakeID;

	public Boolean getActive() {
		return Active;
	}

	public String getCreatedAt() {
		return CreatedAt;
	}

	public Boolean getEmail() {
		return Email;
	}

	public Boolean getFrequencyDaily() {
		return FrequencyDaily;
	}

	public Boolean getFrequencyInstant() {
		return FrequencyInstant;
	}

	public Boolean getFrequencyWeekly() {
		return FrequencyWeekly;
	}

	public String getId() {
		return Id;
	}

	public String getLeadParam() {
		return leadParam;
	}

	public String getModifiedAt() {
		return ModifiedAt;
	}

	public String getName() {
		return Name;
	}

	public List<String> getNotes() {
		return Notes;
	}

	public List<String> getNotificationMethod() {
		return NotificationMethod;
	}

	public PropertyInfo getProperty() {
		return Property;
	}

	public String getPropertyId() {
		return PropertyId;
	}

	public Boolean getPush() {
		return Push;
	}

	public Boolean getSMS() {
		return SMS;
	}

	public String getSaveType() {
		return saveType;
	}

	public String getSnowflakeID() {
		return snowflakeID;
	}

	public void setActive(Boolean active) {
		Active = active;
	}

	public void setCreatedAt(String createdAt) {
		CreatedAt = createdAt;
	}

	public void setEmail(Boolean email) {
		Email = email;
	}

	public void setFrequencyDaily(Boolean frequencyDaily) {
		FrequencyDaily = frequencyDaily;
	}

	public void setFrequencyInstant(Boolean frequencyInstant) {
		FrequencyInstant = frequencyInstant;
	}

	public void setFrequencyWeekly(Boolean frequencyWeekly) {
		FrequencyWeekly = frequencyWeekly;
	}

	public void setId(String id) {
		Id = id;
	}

	public void setLeadParam(String leadParam) {
		this.leadParam = leadParam;
	}

	public void setModifiedAt(String modifiedAt) {
		ModifiedAt = modifiedAt;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setNotes(List<String> notes) {
		Notes = notes;
	}

	public void setNotificationMethod(List<String> notificationMethod) {
		NotificationMethod = notificationMethod;
	}

	public void setProperty(PropertyInfo property) {
		Property = property;
	}

	public void setPropertyId(String propertyId) {
		PropertyId = propertyId;
	}

	public void setPush(Boolean push) {
		Push = push;
	}

	public void setSMS(Boolean sms) {
		SMS = sms;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	public void setSnowflakeID(String snowflakeID) {
		this.snowflakeID = snowflakeID;
	}

	

}

/*
 * Represents one saved search record, holding the search as QueryString text, along with a
 * Description, name, identifiers and timestamps as text, and Boolean flags for Active, Email,
 * Push, SMS and three frequencies. Every field has a plain getter and setter with no checks,
 * copies or derived values.
 */
package com.lorranix.android.json;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Root;

/**
 * This has the same flag fields as SavedProperty, but QueryString and Description in place of
 * Notes and Property. All fields start null.
 * Also an entry of the XML "saveddata" block, where unknown elements are skipped.
 */
@SuppressWarnings("serial")
@Root(strict = false)
public class SavedSearch implements Serializable {

	/**
	 * Each Boolean here is null until set, so code that unboxes one, as in if (s.getPush()),
	 * throws NullPointerException on a fresh object; comparing with Boolean.TRUE.equals avoids
	 * that.
	 */
	protected Boolean Active;
	/**
	 * ApplicationType is a field of its own here, while SavedProperty has none and reaches one
	 * only through its nested PropertyInfo.
	 */
	protected String ApplicationType;
	/**
	 * CreatedAt and ModifiedAt stay raw text; nothing parses or orders them.
	 */
	protected String CreatedAt;
	protected String Description;
	protected Boolean Email;
	/**
	 * The frequency flags are separate fields, and the class accepts any mix of them, including
	 * all true or all null.
	 */
	protected Boolean FrequencyDaily;
	protected Boolean FrequencyInstant;
	protected Boolean FrequencyWeekly;
	protected String Id;
	protected String ModifiedAt;
	protected String Name;
	/**
	 * The stored list is the caller's own object, so getNotificationMethod hands back that same
	 * list and edits through it change this record.
	 */
	protected List<String> NotificationMethod;
	protected Boolean Push;
	/**
	 * QueryString is stored verbatim; the class neither parses nor encodes it, so getQueryString
	 * returns exactly the text that was set.
	 */
	protected String QueryString;
	protected Boolean SMS;
	protected String leadParam;
	protected String saveType;
	protected String snowflakeID;

	public Boolean getActive() {
		return Active;
	}

	public String getApplicationType() {
		return ApplicationType;
	}

	public String getCreatedAt() {
		return CreatedAt;
	}

	public String getDescription() {
		return Description;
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

	public List<String> getNotificationMethod() {
		return NotificationMethod;
	}

	public Boolean getPush() {
		return Push;
	}

	public String getQueryString() {
		return QueryString;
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

	public void setApplicationType(String applicationType) {
		ApplicationType = applicationType;
	}

	public void setCreatedAt(String createdAt) {
		CreatedAt = createdAt;
	}

	public void setDescription(String description) {
		Description = description;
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

	public void setNotificationMethod(List<String> notificationMethod) {
		NotificationMethod = notificationMethod;
	}

	public void setPush(Boolean push) {
		Push = push;
	}

	public void setQueryString(String queryString) {
		QueryString = queryString;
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

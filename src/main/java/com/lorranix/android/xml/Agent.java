/*
 * Carries one agent's contact, office and location details parsed from optional XML elements,
 * including a nested address and an image set; every field is null when its element is missing.
 * Only getDistance shapes its value, while the other accessors pass fields through unchanged.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Agent implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The nested address element is parsed into a full Address, with all of its own optional tags.
   */
  @Element(name = "address", required = false)
  private Address address;

  @Element(name = "agentEmail", required = false)
  private String agentEmail;

  @Element(name = "agentId", required = false)
  private String agentId;

  @Element(name = "images", required = false)
  private PropImagesPot agentImages;

  @Element(name = "agentMobilePhone", required = false)
  private String agentMobilePhone;

  @Element(name = "agentName", required = false)
  private String agentName;

  @Element(name = "agentOfficePhone", required = false)
  private String agentOfficePhone;

  @Element(name = "distance", required = false)
  private String distance;

  @Element(name = "officeId", required = false)
  private String officeId;

  @Element(name = "officeName", required = false)
  private String officeName;

  /**
   * The detailView element fills webURL.
   */
  @Element(name = "detailView", required = false)
  private String webURL;

  public Address getAddress() {
    return address;
  }

  public String getAgentEmail() {
    return agentEmail;
  }

  public String getAgentId() {
    return agentId;
  }

  public PropImagesPot getAgentImages() {
    return agentImages;
  }

  public String getAgentMobilePhone() {
    return agentMobilePhone;
  }

  public String getAgentName() {
    return agentName;
  }

  public String getAgentOfficePhone() {
    return agentOfficePhone;
  }

  /**
   * Keeps the first three characters of the distance text and adds " mi", so "0.8734" becomes "0.8
   * mi" and "5" becomes "5 mi". Null or whitespace-only text is returned unchanged, without the
   * unit.
   */
  public String getDistance() {
    String out = null;
    if (distance != null && distance.trim().length() > 0) {
      out = distance.substring(0, distance.length() > 3 ? 3 : distance
          .length())
          + " mi";
    } else {
      out = distance;
    }
    return out;
  }

  public String getOfficeId() {
    return officeId;
  }

  public String getOfficeName() {
    return officeName;
  }

  public String getWebURL() {
    return webURL;
  }

  public void setAddress(Address address) {
    this.address = address;
  }

  public void setAgentEmail(String agentEmail) {
    this.agentEmail = agentEmail;
  }

  public void setAgentId(String agentId) {
    this.agentId = agentId;
  }

  public void setAgentImages(PropImagesPot agentImages) {
    this.agentImages = agentImages;
  }

  public void setAgentMobilePhone(String agentMobilePhone) {
    this.agentMobilePhone = agentMobilePhone;
  }

  public void setAgentName(String agentName) {
    this.agentName = agentName;
  }

  public void setAgentOfficePhone(String agentOfficePhone) {
    this.agentOfficePhone = agentOfficePhone;
  }

  /**
   * Stores the raw text; the cut and the unit are applied only when reading through getDistance.
   */
  public void setDistance(String distance) {
    this.distance = distance;
  }

  public void setOfficeId(String officeId) {
    this.officeId = officeId;
  }

  public void setOfficeName(String officeName) {
    this.officeName = officeName;
  }

  public void setWebURL(String webURL) {
    this.webURL = webURL;
  }
}

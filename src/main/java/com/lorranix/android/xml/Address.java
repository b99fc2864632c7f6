/*
 * Holds one address, filled either by Simple XML from optional tags or from an Android geocoder
 * address, and can copy itself, check whether it is usable, and render itself as display text or
 * as URL query parameters. Every field is a nullable String, so each method tests for null and
 * blank before using a value. equals and hashCode both cover latitude, longitude, street, city,
 * state, zip and the full address, and both leave out county, which keeps them consistent.
 */
package com.lorranix.android.xml;

import android.net.Uri;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Address parsed from an XML response. When the full address tag is missing, the full address
 * can be produced from the other tags.
 */
@Root(strict = false)
public class Address implements Serializable {

  /**
   * Changing this value makes streams written with the current value fail to deserialize with
   * InvalidClassException.
   */
  private static final long serialVersionUID = 4285024733499823849L;

  /**
   * Every field is optional: a missing tag leaves the field null rather than failing the parse.
   */
  @Element(name = "fullAddress", required = false)
  private String displayAddress;

  @Element(name = "state", required = false)
  private String state;

  @Element(name = "city", required = false)
  private String city;

  @Element(name = "county", required = false)
  private String county;

  @Element(name = "zip", required = false)
  private String zip;

  @Element(name = "street", required = false)
  private String street;

  @Element(name = "latitude", required = false)
  private String lat;

  @Element(name = "longitude", required = false)
  private String lon;

  public Address() {

  }

  /**
   * Builds an address from an Android geocoder address.
   *
   * @param addsFromGoogleAPI
   */
  public Address(final android.location.Address addsFromGoogleAPI) {
    // The first line becomes the street only when the geocoder reports at least three lines, that
    // is a max index of 2 or more.
    String street = null;
    final int maxIndex = addsFromGoogleAPI.getMaxAddressLineIndex();
    if (maxIndex > 1) {
      street = addsFromGoogleAPI.getAddressLine(0);
    }
    if (street != null) {
      setStreet(street);
    }
    final StringBuilder sb = new StringBuilder();
    String appendString;

    // Joins every line with a comma and no space, with none after the last; a null line adds
    // nothing, but the comma after the line before it stays. Lines "1 Main St" and "Springfield,
    // IL 62701" give "1 Main St,Springfield, IL 62701". With no lines the max index is -1, the
    // loop does not run and the display address is empty.
    for (int i = 0; i <= maxIndex; i++) {
      appendString = addsFromGoogleAPI.getAddressLine(i);
      if (appendString != null) {
        appendString = appendString + ((i >= maxIndex) ? "" : ",");
      }
      sb.append((appendString == null) ? "" : appendString);
    }
    this.displayAddress = sb.toString();

    setCity(addsFromGoogleAPI.getLocality());
    setZip(addsFromGoogleAPI.getPostalCode());
    setState(addsFromGoogleAPI.getAdminArea());
    // county receives the geocoder's country code, not a county name.
    setCounty(addsFromGoogleAPI.getCountryCode());

    // Coordinates are stored as the decimal text of the doubles, such as "37.5".
    setLat("" + addsFromGoogleAPI.getLatitude());
    setLon("" + addsFromGoogleAPI.getLongitude());

    // Take the state from the two characters after the last comma of the last address line
    String lastLineOfAddress = null;

    if (addsFromGoogleAPI != null && maxIndex >= 0) {
      lastLineOfAddress = addsFromGoogleAPI.getAddressLine(maxIndex);
    }

    // The parsed state overrides the admin area set above. For a last line "Springfield, IL
    // 62701", the text after the last comma trims to "IL 62701" and its first two characters give
    // "IL". A part shorter than two characters makes substring throw; that exception is swallowed,
    // so the admin area stays.
    try {
      if ((lastLineOfAddress != null) && (lastLineOfAddress.contains(","))) {
        setState(
            lastLineOfAddress.substring(lastLineOfAddress.lastIndexOf(",") + 1).trim().substring(0, 2));
      }
    } catch (Exception e) {
    }
  }

  /**
   * Copies every field, county included; a null source leaves all fields null.
   */
  public Address(final Address src) {
    if (src == null) {
      return;
    }

    this.state = src.state;
    this.city = src.city;
    this.county = src.county;
    this.zip = src.zip;
    this.street = src.street;
    this.lat = src.lat;
    this.lon = src.lon;
    this.displayAddress = src.displayAddress;
  }

  public String getCity() {
    return this.city;
  }

  public String getCounty() {
    return this.county;
  }

  public String getDisplayAddress() {
    return this.displayAddress;
  }

  public String getLat() {
    return this.lat;
  }

  public String getLon() {
    return this.lon;
  }

  public String getState() {
    return this.state;
  }

  public String getStreet() {
    return this.street;
  }

  public String getZip() {
    return this.zip;
  }

  /**
   * Usable when the zip has at least five characters, or else when the city is non-empty and the
   * state has at least two characters; a zip of "1234" falls through to the city and state test.
   */
  public boolean isValid() {

    boolean valid = false;
    if ((this.zip != null) && (this.zip.length() > 4)) {
      valid = true;
    } else if ((this.city != null) && (this.city.length() > 0)
        && (this.state != null) && (this.state.length() > 1)) {
      valid = true;
    }

    return valid;
  }

  public void setCity(final String city) {
    this.city = city;
  }

  public void setCounty(final String county) {
    this.county = county;
  }

  public void setDisplayAddress(final String displayAddress) {
    this.displayAddress = displayAddress;
  }

  public void setLat(final String lat) {
    this.lat = lat;
  }

  public void setLon(final String lon) {
    this.lon = lon;
  }

  public void setState(final String state) {
    this.state = state;
  }

  public void setStreet(final String street) {
    this.street = street;
  }

  public void setZip(final String zip) {
    this.zip = zip;
  }

  @Override
  public String toString() {
    // Each non-empty part is followed by ", ", then the final separator is cut, so city "Austin"
    // and state "TX" give "Austin, TX".
    final StringBuilder sb = new StringBuilder();
    sb.append((this.street == null) || (this.street.length() <= 0) ? "" : this.street + ", ");
    sb.append((this.city == null) || (this.city.length() <= 0) ? "" : this.city + ", ");
    sb.append((this.state == null) || (this.state.length() <= 0) ? "" : this.state + ", ");
    sb.append((this.zip == null) || (this.zip.length() <= 0) ? "" : this.zip + ", ");

    if (sb.length() > 3) {
      sb.delete(sb.length() - 2, sb.length());
    }

    // Only when no parts are set does the full address stand in for them.
    if (sb.length() < 2 && this.displayAddress != null) {
      sb.append(this.displayAddress);
    }

    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    boolean isEqual = false;
    if (obj == null)
      return false;
    if (obj == this) {
      return true;
    }
    // Requires the exact same runtime class, so instances of different classes are not equal even
    // if they share a superclass.
    if (!(this.getClass() == obj.getClass())) {
      return false;
    } else {
      Address adds = (Address) obj;
      // Compares each field null-safely and stops at the first difference; county is not compared.
      if ((this.lat == null) ? (adds.lat == null) : this.lat.equals(adds.lat)) {
        if ((this.lon == null) ? (adds.lon == null) : this.lon.equals(adds.lon)) {
          isEqual = true;
        }
      }
      if (isEqual) {
        isEqual = ((this.street == null) ? (adds.street == null) : this.street.equals(adds.street));
      }
      if (isEqual) {
        isEqual = ((this.city == null) ? (adds.city == null) : this.city.equals(adds.city));
      }
      if (isEqual) {
        isEqual = ((this.state == null) ? (adds.state == null) : this.state.equals(adds.state));
      }
      if (isEqual) {
        isEqual = ((this.zip == null) ? (adds.zip == null) : this.zip.equals(adds.zip));
      }
      if (isEqual) {
        isEqual = ((this.displayAddress == null) ? (adds.displayAddress == null)
            : this.displayAddress.equals(adds.displayAddress));
      }
    }
    return isEqual;
  }

  @Override
  public int hashCode() {
    // Sums the field hashes with int overflow wrapping; a null field adds 0, and county is left
    // out to match equals.
    int hashVal = 0;
    hashVal = hashVal + ((this.lat == null) ? 0 : this.lat.hashCode());
    hashVal = hashVal + ((this.lon == null) ? 0 : this.lon.hashCode());
    hashVal = hashVal + ((this.street == null) ? 0 : this.street.hashCode());
    hashVal = hashVal + ((this.city == null) ? 0 : this.city.hashCode());
    hashVal = hashVal + ((this.state == null) ? 0 : this.state.hashCode());
    hashVal = hashVal + ((this.zip == null) ? 0 : this.zip.hashCode());
    hashVal = hashVal + ((this.displayAddress == null) ? 0 : this.displayAddress.hashCode());
    return hashVal;
  }

  /**
   * Each value is percent-encoded, so spaces, commas and "&" stay inside it. lat has no leading
   * "&", so a blank lat makes the string start with "&".
   */
  public String toURLString() {
    // Fields that are blank after trimming are omitted; street is sent as "address" and the
    // display address as "fullAddress".
    final StringBuilder sb = new StringBuilder();
    if (this.lat != null && this.lat.trim().length() > 0) {
      sb.append("lat=");
      sb.append(Uri.encode(this.lat));
    }
    if (lon != null && lon.trim().length() > 0) {
      sb.append("&lon=");
      sb.append(Uri.encode(this.lon));
    }
    if (displayAddress != null && displayAddress.trim().length() > 0) {
      sb.append("&fullAddress=");
      sb.append(Uri.encode(this.displayAddress));
    }
    if (street != null && street.trim().length() > 0) {
      sb.append("&address=");
      sb.append(Uri.encode(this.street));
    }
    if (city != null && city.trim().length() > 0) {
      sb.append("&city=");
      sb.append(Uri.encode(this.city));
    }
    if (state != null && state.trim().length() > 0) {
      sb.append("&state=");
      sb.append(Uri.encode(this.state));
    }
    if (zip != null && zip.trim().length() > 0) {
      sb.append("&zip=");
      sb.append(Uri.encode(this.zip));
    }
    return sb.toString();
  }
}

/*
 * Wraps the list of addresses read from repeated address elements placed directly under the root,
 * with no wrapper element; the list stays null when none appear.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This class is a container for the Address Class
 */
@Root(strict = false)
public class Addresses implements Serializable {

  private static final long serialVersionUID = 4296854484803457662L;

  @ElementList(inline = true, name = "address", required = false)
  protected List<Address> addressList;

  public Addresses() {

  }

  /**
   * Builds a new list but shares the same Address objects; copyFrom must not be null, and a null
   * source list stays null.
   */
  public Addresses(final Addresses copyFrom) {

    if (copyFrom.addressList != null) {
      this.addressList = new ArrayList<Address>(copyFrom.addressList.size());
      for (final Address adr : copyFrom.addressList) {
        this.addressList.add(adr);
      }
    }
  }

  public List<Address> getAddressList() {
    return this.addressList;
  }

  public void setAddressList(final List<Address> addresses) {
    this.addressList = addresses;
  }

}

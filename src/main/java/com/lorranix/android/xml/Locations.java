package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Parsed with strict set to false, so unknown elements in the response are ignored rather than
 * failing the parse.
 */
@Root(strict = false)
public class Locations implements Serializable {

	private static final long serialVersionUID = -7186256831492700650L;
	@Element(name = "count", required = false)
	private int count;

	@Element(name = "disclaimer", required = false)
	private Disclaimer disc;

	/**
	 * Unlike the other fields this list is required, so a response with no location element fails
	 * to parse instead of leaving it null.
	 */
	@ElementList(name = "location", inline = true)
	protected List<Location> locationList;

	@Element(name = "sortOptions", required = false)
	private SortOptions sortOptions;

	@Element(name = "totalCount", required = false)
	private int totalCount;

	@Element(name = "totalPages", required = false)
	private int totalPages;

	/**
	 * Sums the property counts of all locations rather than using the count field; a null list
	 * gives 0.
	 */
	private int placeCount() {
		Iterator<Location> it = null;

		if (locationList != null)
			it = locationList.iterator();
		int total = 0;

		if (it != null) {
			while (it.hasNext())
				total += it.next().getPropertyCount();
		}
		return total;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @return the disc
	 */
	public Disclaimer getDisc() {
		return disc;
	}

	/**
	 * @return the locationList
	 */
	public List<Location> getLocationList() {
		return locationList;
	}

	/**
	 * Builds text such as "View 20 of 135" from the summed property count and totalCount;
	 * totalCount is 0 when its element was absent.
	 */
	public String getPositionText() {
		return new StringBuilder().append("View ").append(placeCount())
				.append(" of ").append(totalCount).toString();
	}

	/**
	 * @return the sortOptions
	 */
	public SortOptions getSortOptions() {
		return sortOptions;
	}

	/**
	 * @return the totalCount
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @return the totalPages
	 */
	public int getTotalPages() {
		return totalPages;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @param disc
	 *            the disc to set
	 */
	public void setDisc(Disclaimer disc) {
		this.disc = disc;
	}

	/**
	 * @param locationList
	 *            the locationList to set
	 */
	public void setLocationList(List<Location> locationList) {
		this.locationList = locationList;
	}

	/**
	 * @param sortOptions
	 *            the sortOptions to set
	 */
	public void setSortArray(SortOptions sortOptions) {
		this.sortOptions = sortOptions;
	}

	/**
	 * @param totalCount
	 *            the totalCount to set
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * @param totalPages
	 *            the totalPages to set
	 */
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
}

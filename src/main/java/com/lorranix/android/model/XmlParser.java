package com.lorranix.android.model;

import android.util.Log;

import com.lorranix.android.json.PropertyInfo;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.PagedListing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.PropertyAddress;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.SortOption;
import com.lorranix.android.xml.SortOptions;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the DOM replies of both servers into listings. An element that has a Simple XML class
 * (property, sortOptions, disclaimer, addresses, brinfo, refineOptions) is read through that class,
 * so both describe the same names.
 */
public class XmlParser {

	protected static final String logTag = XmlParser.class.getSimpleName();

	/**
	 * Adds one page of results under results: a location with one property becomes a
	 * DetailedListing, a building (propertyCount above 1) a PagedListing whose units are loaded by
	 * its position. Page 0 also sets the capacity (the "count" of locations), totals, page size and
	 * the search's parameters. Sort options are added to sortOptions under their labels. A reply
	 * without "locations" only sets the address candidates.
	 */
	public static void parseSearchResults(Document doc, SimpleListing results, int page, int searchType,
			Map<String, SortOption> sortOptions) {
		Element root = doc.getDocumentElement();
		Addresses addresses = read(Addresses.class, firstChild(root, "addresses"));
		if (addresses != null) {
			results.setAddresses(addresses);
		}
		Element locations = firstChild(root, "locations");
		if (locations == null) {
			results.setLastCount(0);
			return;
		}
		List<Element> locationList = children(locations, "location");
		if (page == 0) {
			results.configure(0, intValue(locations, "count"), searchType, intValue(locations, "totalPages"));
			results.setTotalCount(intValue(locations, "totalCount"));
			results.setPageSize(locationList.size());
			results.setSource(parseSource(doc));
			Map<String, String> filters = ProjectUtil.parseQueryString(DataProvider.queryString);
			results.setFilters(filters);
			results.setFilterDescription(ProjectUtil.buildFilterSummary(SearchApi.peekInstance(), false));
			Address address = results.getAddress();
			String term = address != null ? address.getDisplayText() : null;
			if (term == null && filters != null) {
				term = filters.containsKey("address") ? filters.get("address") : filters.get("city");
			}
			results.setSearchTerm(term);
		}

		SortOptions options = read(SortOptions.class, firstChild(locations, "sortOptions"));
		if (options != null && options.getSortOptions() != null) {
			for (SortOption option : options.getSortOptions()) {
				sortOptions.put(option.getLabel(), option);
			}
		}

		Disclaimer disclaimer = read(Disclaimer.class, firstChild(locations, "disclaimer"));
		int added = 0;
		for (Element location : locationList) {
			int propertyCount = intValue(location, "propertyCount");
			Element first = firstChild(location, "property");
			Listing listing;
			if (propertyCount > 1) {
				listing = new PagedListing(propertyCount);
				if (first != null) {
					listing.copyFrom(parseProperty(first, ""));
				}
				PropertyAddress address = read(PropertyAddress.class, firstChild(location, "address"));
				if (address != null) {
					listing.setAddress(address.getStreet(), address.getCity(), address.getState(), address.getZip());
					listing.setCoordinates(toDouble(address.getLat()), toDouble(address.getLon()));
					listing.setDistance(address.getDistance());
				}
			} else if (first != null) {
				listing = parseProperty(first, "");
			} else {
				continue;
			}
			listing.setSource(results.getSource());
			listing.setResponseInfo(disclaimer);
			results.addChild(listing);
			added++;
		}
		results.setLastCount(added);
		results.setLastPage(page);
	}

	/**
	 * Builds a listing from a "property" element. A non-empty listingKey means the element is the
	 * property's own detail reply: the listing counts as loaded and its indicators and display
	 * blocks go in the detail slots. Otherwise it is a summary whose details load later by its
	 * propId.
	 */
	public static DetailedListing parseProperty(Node node, String listingKey) {
		Property property = read(Property.class, node);
		boolean detail = listingKey != null && listingKey.length() > 0;
		DetailedListing listing = new DetailedListing(detail);
		if (property == null) {
			return listing;
		}
		String propId = property.getPropId();
		listing.setPropertyId(propId != null && propId.length() > 0 ? propId : listingKey);
		listing.setAddress(property.getStreet(), property.getCity(), property.getState(), property.getZip());
		listing.setCoordinates(toDouble(property.getLatitude()), toDouble(property.getLongitude()));
		DisplayAttributes attributes = property.getDisplayAttributes();
		listing.setDisplayAttributes(attributes);
		listing.setBedsBaths(property.getBeds(), property.getFullBaths(), property.getHalfBaths(),
				attributes != null ? attributes.getDisplayPrice() : property.getListPrice());
		listing.setStatus(attributes != null ? attributes.getListingstatus() : null);
		PropertyInfo info = property.getInfo();
		listing.setPropertyType(info != null ? info.getPropertyType() : null);
		listing.setSummary(property.getSummary());
		listing.setDistance(property.getDistance());
		listing.setPhone(property.getPhoneNumber());
		listing.setLabel(property.getShowWatermark());
		listing.setDisplayBlocks(property.getDisplayBlocks());
		listing.setPropertyData(property.getPropertyData());
		if (detail) {
			listing.setDetailBlocks(property.getDisplayBlocks());
			listing.setSecondaryIndicators(property.getIndicators());
		} else {
			listing.setIndicators(property.getIndicators());
		}

		Courtesy courtesy = property.getCourtesy();
		if (courtesy != null) {
			listing.setListerName(courtesy.getListerName());
			listing.setBrokerLogoUrl(courtesy.getLogo() != null ? courtesy.getLogo().getImageURL() : null);
		}

		PropertyDetail facts = property.getDetails();
		if (facts != null) {
			if (facts.getFeatures() != null) {
				for (Map.Entry<String, String> feature : facts.getFeatures().entrySet()) {
					listing.addFeature(feature.getKey(), feature.getValue());
				}
			}
			if (facts.getDetails() != null) {
				for (Map.Entry<String, String> fact : facts.getDetails().entrySet()) {
					listing.addDetail(fact.getKey(), fact.getValue());
				}
			}
		}

		// photos: <images><imageUrl>..</imageUrl>..</images>; the first is the primary photo
		Element images = firstChild((Element) node, "images");
		if (images != null) {
			for (Element image : children(images, "imageUrl")) {
				listing.addPhoto(image.getTextContent().trim());
			}
		}
		listing.setImageUrl(listing.getPhoto(0));
		listing.setSource(parseSource(node.getOwnerDocument()));
		return listing;
	}

	/**
	 * The disclaimer of a reply, wherever it sits, or null for a null document or none.
	 */
	public static Disclaimer parseResponseInfo(Document doc) {
		if (doc == null) {
			return null;
		}
		NodeList list = doc.getElementsByTagName("disclaimer");
		return list.getLength() > 0 ? read(Disclaimer.class, list.item(0)) : null;
	}

	/**
	 * The text of the first "message" element. A null document, which means the request failed,
	 * gives the error message instead.
	 */
	public static String parseStatusMessage(Document doc) {
		if (doc == null) {
			return DataProvider.getErrorMessage();
		}
		NodeList list = doc.getElementsByTagName("message");
		return list.getLength() > 0 ? DataProvider.getNodeText(list.item(0)) : "";
	}

	/**
	 * The comparable sales of a property: every "property" element of the reply, in order, as one
	 * page of listings.
	 */
	public static SimpleListing parseComps(Document doc) {
		NodeList list = doc.getElementsByTagName("property");
		SimpleListing comps = new SimpleListing();
		comps.configure(0, list.getLength(), 0, 0);
		comps.setSource(parseSource(doc));
		for (int i = 0; i < list.getLength(); i++) {
			comps.addChild(parseProperty(list.item(i), ""));
		}
		comps.setLastCount(list.getLength());
		comps.setTotalCount(list.getLength());
		return comps;
	}

	/**
	 * One group per "refineOptions" element: the label is its name (e.g. "STATE"), the name its
	 * label as shown, the hint its input type; the entries map each option's key to its text, in
	 * document order, and the selected option sets the selected index and the description (its
	 * key). A null document gives an empty list.
	 */
	public static SelectionGroupList parseRefineSettings(Document doc) {
		SelectionGroupList groups = new SelectionGroupList();
		if (doc == null) {
			return groups;
		}
		NodeList list = doc.getElementsByTagName("refineOptions");
		for (int i = 0; i < list.getLength(); i++) {
			RefineOptions options = read(RefineOptions.class, list.item(i));
			if (options == null) {
				continue;
			}
			SelectionGroup group = new SelectionGroup(options.getLabel(), options.getName(), options.getInputType(), false);
			List<RefineOption> entries = options.getRefineOptionList();
			if (entries != null) {
				for (int j = 0; j < entries.size(); j++) {
					RefineOption option = entries.get(j);
					group.putEntry(option.getValue(), option.getDisplayValue());
					if (option.isSelected()) {
						group.selectedIndex = j;
						group.description = option.getValue();
					}
				}
			}
			groups.addItem(group);
		}
		return groups;
	}

	/**
	 * The brand a reply's listings come from: its own "brinfo" when it has one, otherwise the
	 * app's current brand.
	 */
	private static AppConfig2 parseSource(Document doc) {
		BrandingInfo brand = read(BrandingInfo.class, firstChild(doc.getDocumentElement(), "brinfo"));
		return brand != null ? new AppConfig2(brand) : DataProvider.getCallback();
	}

	/**
	 * Reads one element through its Simple XML class; null for a null node or one that does not
	 * parse.
	 */
	private static <T> T read(Class<T> type, Node node) {
		if (node == null) {
			return null;
		}
		try {
			StringWriter xml = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(xml));
			return new Persister().read(type, xml.toString());
		} catch (Exception e) {
			Log.e(logTag, "Could not read " + node.getNodeName(), e);
			return null;
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				list.add((Element) child);
			}
		}
		return list;
	}

	private static Element firstChild(Element parent, String name) {
		List<Element> list = parent != null ? children(parent, name) : null;
		return list != null && list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * The whole-number text of a child element; 0 when it is missing or not a number.
	 */
	private static int intValue(Element parent, String name) {
		Element child = firstChild(parent, name);
		try {
			return child != null ? Integer.parseInt(child.getTextContent().trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double toDouble(String value) {
		try {
			return value != null ? Double.parseDouble(value) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

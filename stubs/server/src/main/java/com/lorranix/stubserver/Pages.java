package com.lorranix.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The web pages the app opens in its web view or browser: the brand's About page, a market report,
 * the area pages (Wiki, Panoramio, Stats*, Schools) for the place in the query.
 */
final class Pages {
	/** The 30-year fixed rate the payment estimates use, in percent. */
	static final double RATE = 6.5;

	private final Data data;
	private final Replies replies;

	/** Monthly principal and interest on the price with 20% down, 30 years at RATE. */
	static long monthlyPayment(long price) {
		double loan = price * 0.8;
		double r = RATE / 100 / 12;
		int n = 360;
		return Math.round(loan * r / (1 - Math.pow(1 + r, -n)));
	}

	Pages(Data data, Replies replies) {
		this.data = data;
		this.replies = replies;
	}

	Reply page(Call c, String name) {
		Data.City city = Actions.placeOf(data, c);
		switch (name) {
		case "About.jsp":
			return about(c);
		case "Market.jsp":
			return market(c);
		case "Listing.jsp":
			return listing(c);
		case "Mortgage.jsp":
			return mortgage(c);
		case "Wiki.jsp":
			return city == null ? unknown() : wrap(city.city, "<p>" + esc(city.about) + "</p>" + facts(city));
		case "Panoramio.jsp":
			return city == null ? unknown() : photos(c, city);
		case "StatsPopulation.jsp":
			return city == null ? unknown() : wrap("Population of " + city.city,
					"<p>" + String.format("%,d", city.population) + " residents (" + esc(city.county) + " County, " + esc(city.stateName) + ").</p>");
		case "StatsIncome.jsp":
			return city == null ? unknown() : wrap("Annual income in " + city.city,
					"<p>Median household income: " + Replies.money(city.medianIncome) + "</p>");
		case "StatsEthnicity.jsp":
			return city == null ? unknown() : wrap("Ethnicity in " + city.city, table(city.ethnicity, "%"));
		case "StatsEducation.jsp":
			return city == null ? unknown() : wrap("Education in " + city.city, table(city.education, "% of adults"));
		case "StatsSoldHomes.jsp":
			return city == null ? unknown() : sold(city);
		case "Schools.jsp":
			return city == null ? unknown() : schools(c, city);
		default:
			return new Reply(404, "text/html;charset=UTF-8", wrap("Not found", "<p>No page " + esc(name) + ".</p>").body);
		}
	}

	private static String esc(String s) {
		return s == null ? "" : Xml.escape(s);
	}

	private static Reply wrap(String title, String body) {
		return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
	}

	private static Reply unknown() {
		return wrap("Area information", "<p>No information for this place.</p>");
	}

	private static String table(Map<String, Integer> values, String unit) {
		StringBuilder b = new StringBuilder("<table>");
		for (Map.Entry<String, Integer> e : values.entrySet()) {
			b.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(e.getValue()).append(' ').append(esc(unit)).append("</td></tr>");
		}
		return b.append("</table>").toString();
	}

	private String facts(Data.City city) {
		int active = 0;
		List<Long> prices = new ArrayList<>();
		for (Data.Listing l : data.listings) {
			if (l.city.equals(city.city) && "FOR_SALE".equals(l.type) && "A".equals(l.status)) {
				active++;
				prices.add(l.price);
			}
		}
		return "<ul><li>Population: " + String.format("%,d", city.population) + "</li><li>Homes for sale: " + active
				+ "</li><li>Median list price: " + (prices.isEmpty() ? "-" : Replies.money(median(prices))) + "</li><li>Neighborhoods: "
				+ esc(String.join(", ", city.hoods)) + "</li></ul>";
	}

	private static long median(List<Long> values) {
		List<Long> v = new ArrayList<>(values);
		v.sort(Comparator.naturalOrder());
		return v.get(v.size() / 2);
	}

	private Reply about(Call c) {
		Data.Brand b = data.brand(c.param("b"));
		if (b == null) {
			b = data.brand;
		}
		Map<String, String> ct = b.contact;
		return wrap(b.name, "<p>" + esc(b.about) + "</p><h2>Contact</h2><p>" + esc(ct.get("name")) + "<br>" + esc(ct.get("company"))
				+ "<br>Phone: " + esc(ct.get("phone")) + "<br>E-mail: " + esc(ct.get("email")) + "</p><p>" + esc(b.broker.get("address")) + "</p>");
	}

	private Reply market(Call c) {
		StringBuilder b = new StringBuilder("<table><tr><th>City</th><th>For sale</th><th>Median price</th><th>Avg. days on market</th><th>Sold (180 days)</th></tr>");
		for (Data.City city : data.cities) {
			List<Long> prices = new ArrayList<>();
			int days = 0;
			int sold = 0;
			for (Data.Listing l : data.listings) {
				if (!l.city.equals(city.city) || !"FOR_SALE".equals(l.type)) {
					continue;
				}
				if ("S".equals(l.status)) {
					sold += l.sold != null && l.sold <= data.server.soldWithinDays ? 1 : 0;
				} else {
					prices.add(l.price);
					days += l.dom;
				}
			}
			b.append("<tr><td>").append(esc(city.city)).append("</td><td>").append(prices.size()).append("</td><td>")
					.append(prices.isEmpty() ? "-" : Replies.money(median(prices))).append("</td><td>")
					.append(prices.isEmpty() ? "-" : String.valueOf(days / prices.size())).append("</td><td>").append(sold).append("</td></tr>");
		}
		return wrap("Market report", b.append("</table>").toString());
	}

	private Reply sold(Data.City city) {
		StringBuilder b = new StringBuilder("<table><tr><th>Address</th><th>Price</th><th>Beds</th><th>Sold</th></tr>");
		int n = 0;
		for (Data.Listing l : data.listings) {
			if (l.city.equals(city.city) && "S".equals(l.status) && l.sold != null) {
				n++;
				b.append("<tr><td>").append(esc(l.streetLine())).append("</td><td>").append(Replies.money(l.price)).append("</td><td>")
						.append(l.beds).append("</td><td>").append(Data.today().minusDays(l.sold)).append("</td></tr>");
			}
		}
		return wrap("Recently sold homes in " + city.city, n == 0 ? "<p>No recent sales.</p>" : b.append("</table>").toString());
	}

	private Reply schools(Call c, Data.City city) {
		String level = c.param("level");
		StringBuilder b = new StringBuilder("<table><tr><th>School</th><th>Level</th><th>Rating</th></tr>");
		int n = 0;
		for (Data.School s : data.schools) {
			if (s.city.equals(city.city) && (level == null || s.level.equalsIgnoreCase(level))) {
				n++;
				b.append("<tr><td>").append(esc(s.name)).append("</td><td>").append(esc(s.level)).append("</td><td>").append(s.rating)
						.append("/10</td></tr>");
			}
		}
		String title = (level == null ? "Schools" : level + " schools") + " in " + city.city;
		return wrap(title, n == 0 ? "<p>No schools listed.</p>" : b.append("</table>").toString());
	}

	private Reply photos(Call c, Data.City city) {
		StringBuilder b = new StringBuilder();
		int width = c.integer(320, "width");
		for (Data.Listing l : data.listings) {
			if (l.city.equals(city.city) && l.photos > 0) {
				b.append("<figure><img src=\"").append(esc(replies.photoUrl(l, 0))).append("&amp;width=").append(width)
						.append("&amp;height=").append(width * 3 / 4).append("\" alt=\"\"><figcaption>").append(esc(l.streetLine()))
						.append("</figcaption></figure>");
			}
		}
		return wrap("Around " + city.city, b.toString());
	}

	private Reply listing(Call c) {
		Data.Listing l = data.listing(c.param("propId"));
		if (l == null) {
			return wrap("Listing", "<p>This listing is no longer available.</p>");
		}
		Data.Brand b = data.brand(c.param("b"));
		if (b == null) {
			b = data.brand;
		}
		StringBuilder body = new StringBuilder();
		body.append("<img src=\"").append(esc(replies.photoUrl(l, 0))).append("&amp;width=480&amp;height=320\" alt=\"\">");
		body.append("<h2>").append(esc(replies.price(l))).append("</h2><p>").append(esc(l.fullAddress())).append("</p><p>")
				.append(l.beds).append(" bd, ").append(Replies.baths(l)).append(" ba")
				.append(l.sqft > 0 ? ", " + String.format("%,d", l.sqft) + " sq ft" : "").append(" &middot; ")
				.append(esc(replies.statusText(l))).append(" &middot; #").append(esc(l.mls)).append("</p><p>").append(esc(l.remarks))
				.append("</p><p>Contact ").append(esc(b.contact.get("name"))).append(", ").append(esc(b.contact.get("phone"))).append("</p>");
		return wrap(l.streetLine(), body.toString());
	}

	private Reply mortgage(Call c) {
		long price = (long) c.number(0, "price");
		if (price <= 0) {
			return wrap("Mortgage estimate", "<p>No price given.</p>");
		}
		long down = Math.round(price * 0.2);
		return wrap("Mortgage estimate", "<table><tr><td>Price</td><td>" + Replies.money(price) + "</td></tr><tr><td>Down payment (20%)</td><td>"
				+ Replies.money(down) + "</td></tr><tr><td>Loan</td><td>" + Replies.money(price - down) + "</td></tr><tr><td>Rate</td><td>"
				+ RATE + "% fixed, 30 years</td></tr><tr><td>Principal and interest</td><td>" + Replies.money(monthlyPayment(price))
				+ "/mo</td></tr></table><p>Ask " + esc(data.brand.contact.get("company")) + " about getting pre-approved.</p>");
	}
}

package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The last price change of a listing. changeDirection is "D" for a reduction and "U" for a rise.
 */
@Root(strict = false)
public class PriceChange implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "previousPrice", required = false)
	private String previousPrice;

	@Element(name = "percentChange", required = false)
	private String percentChange;

	@Element(name = "changeDirection", required = false)
	private String changeDirection;

	public String getChangeDirection() {
		return changeDirection;
	}

	public String getPercentChange() {
		return percentChange;
	}

	public String getPreviousPrice() {
		return previousPrice;
	}
}

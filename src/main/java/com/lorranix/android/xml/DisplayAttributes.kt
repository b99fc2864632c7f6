package com.lorranix.android.xml

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Non-strict parsing skips XML elements that have no matching field instead of failing the whole
 * parse. The annotations target the backing fields (@field:), where Simple XML reads them.
 */
@Root(strict = false)
class DisplayAttributes : Serializable {
    @field:Element(name = "displayPrice", required = false)
    var displayPrice: String? = null

    @field:Element(name = "listingid", required = false)
    var listingid: ListingId? = null

    @field:Element(name = "listingstatus", required = false)
    var listingstatus: String? = null

    @field:Element(name = "acres", required = false)
    private var ac: String? = null

    // Keeps at most two digits after the decimal point.
    fun getAcres(): String? {
        var s = ac
        if (s != null) {
            val i = s.indexOf(".")
            // Only applies when a digit precedes the point, so a value like ".5" is returned as
            // is.
            if (i > 0) {
                // Truncates and does not round, e.g. "1.23456" gives "1.23", "1.239" gives "1.23",
                // "1.2" stays "1.2".
                s = s.substring(0, (if (s.length > i + 3) i +3 else s.length))
            }
        }
        return s
    }

    fun setAcres(ac: String) {
        this.ac = ac
    }

    @field:Element(name = "displayPriceShort", required = false)
    var displayPriceShort: String? = null

    @field:Element(name = "sqft", required = false)
    var sqft: String? = null

    @field:Element(name = "priceType", required = false)
    var priceType: String? = null

    @field:Element(name = "beds", required = false)
    var beds: String? = null

    @field:Element(name = "baths", required = false)
    var baths: String? = null

    @field:Element(name = "fullbaths", required = false)
    var fullbaths: String? = null

    @field:Element(name = "halfbaths", required = false)
    var halfbaths: String? = null
}

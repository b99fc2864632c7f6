@file:JvmName("m")

package kotlin.e

/**
 * Implementation and helpers for substring searching.
 */

private fun CharSequence.a(other: CharSequence, start: Int, end: Int, ignoreCase: Boolean, reverse: Boolean): Int {
    // Forward bounds are clamped to 0..length. The last index is length itself so that an empty
    // needle can match at the end.
    val indices = if (!reverse)
        (start.coerceAtLeast(0)..end.coerceAtMost(length))
    else
        start.coerceAtMost(b()).downTo(end.coerceAtLeast(0))

    if (this is String && other is String) {
        for (index in indices) {
            if (other.a(0, this, index, other.length, ignoreCase))
                return index
        }
    }
    else {
        for (index in indices) {
            if (other.a(0, this, index, other.length, ignoreCase))
                return index
        }
    }

    return -1
}

/**
 * Returns the index within this char sequence of the first occurrence of [string], or -1 when there is none.
 *
 * The search starts at the specified [startIndex] and proceeds towards the end of this string.
 * By default search starts from the beginning of this string.
 *
 * @param ignoreCase `true` to ignore character case when searching or `false` to consider case (default)
 */

public fun CharSequence.a(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int {
    // The case-sensitive String search goes to the JDK indexOf. All other searches use the region
    // scan.
    return if (!ignoreCase && this is String)
        (this as java.lang.String).indexOf(string, startIndex)
    else
        a(string, startIndex, length, ignoreCase, false)
}


/**
 * Returns this string having leading and trailing whitespace removed.
 */
public fun CharSequence.a(): CharSequence {
    var startIndex = 0
    var endIndex = length - 1
    var startFound = false

    // Skips leading whitespace first, then trims from the back. All-whitespace input, e.g. "   ",
    // ends with startIndex 3 and endIndex 2, giving an empty result.
    while (startIndex <= endIndex) {
        val index = if (!startFound) startIndex else endIndex
        val match = this[index].isWhitespace()

        if (!startFound) {
            if (!match)
                startFound = true
            else
                startIndex += 1
        }
        else {
            if (!match)
                break
            else
                endIndex -= 1
        }
    }

    return subSequence(startIndex, endIndex + 1)
}

/**
 * Checks if this char sequence portion contained at specified index [thisOffset] matches given char sequence portion
 * in another char sequence [other] at specified index [otherOffset].
 * The portion of this char sequence to compare begins with index [thisOffset]
 * the portion of other char sequence to compare begins with index [otherOffset]
 * and the size of both portions is [length] characters.
 *
 * Whether the case of characters is ignored depends on [ignoreCase].
 *
 * The result is `false` if [otherOffset] or [thisOffset] is negative,
 * or if `thisOffset + length > this.length` or `otherOffset + length > other.length`.
 */
public fun CharSequence.a(thisOffset: Int, other: CharSequence, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    // Comparing against length minus the region size avoids the int overflow that adding offset
    // and size could cause.
    if (otherOffset < 0 || thisOffset < 0 || thisOffset > this.length - length || otherOffset > other.length - length)
        return false

    for (index in 0..length - 1) {
        if (!this[thisOffset + index].equals(other[otherOffset + index], ignoreCase))
            return false
    }

    return true
}

/** Returns the last index of the char sequence. */
public fun CharSequence.b(): Int = length - 1

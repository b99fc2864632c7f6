@file:JvmName("l")

package kotlin.e

/**
 * Checks if this string portion contained at specified index [thisOffset] matches given string portion
 * in another string [other] at specified index [otherOffset].
 * The portion of this string to compare begins with index [thisOffset]
 * the portion of other string to compare begins with index [otherOffset]
 * and the size of both portions is [length] characters.
 *
 * Whether the case of characters is ignored depends on [ignoreCase].
 */
public fun String.a(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean =
        if (ignoreCase)
            (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)
        else
            (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length)

@file:JvmName("j")

package kotlin.a

import java.util.NoSuchElementException

/**
 * Returns the value corresponding to the given [key].
 *
 * A map of type [h] supplies the value itself; any other map throws a [NoSuchElementException]
 * when it holds no entry for [key].
 */
public fun <K, V> Map<K, V>.a(key: K): V {
    if (this is h<K, V>) {
        return this.a(key)
    }
    val value = get(key)
    // A stored null counts as present, so a key mapped to null returns null instead of throwing.
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    @Suppress("UNCHECKED_CAST")
    return value as V
}

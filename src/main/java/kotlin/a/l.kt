@file:JvmName("l")

package kotlin.a

/**
 * Returns the value for the given [key].
 */
public fun <K, V> Map<K, V>.b(key: K): V = i.a(this, key)

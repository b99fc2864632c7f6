package kotlin.c

/**
 * Represents a range of values (e.g. Int numbers).
 */
public class c_2(start: Int, endInclusive: Int) : kotlin.c.a_2(start, endInclusive, 1) {

    override fun e(): Boolean = a() > b()

    override fun equals(other: Any?): Boolean {
        if (other is c_2) {
            // Any two empty ranges are equal whatever their bounds, e.g. 5..1 equals 1..0.
            return e() && other.e() ||
                    a() == other.a() && b() == other.b()
        }
        return false
    }

    override fun hashCode(): Int {
        // Every empty range hashes to -1, so the hash agrees with equals.
        if (e()) return -1
        return (31 * a() + b())
    }

    override fun toString(): String = "${a()}..${b()}"

    companion object a_2 {
        /** An empty range of values of type Int. */
        private val c: c_2 = c_2(1, 0)
    }
}

@file:JvmName("ComparisonsKt")

package comparison

// Nulls sort before non-null values; identical references compare equal.
public fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return (a as Comparable<Any>).compareTo(b)
}

// One shared comparator instance serves every element type.
public fun <T : Comparable<*>> naturalOrder(): Comparator<T> {
    return kotlin.comparisons.naturalOrder<Comparable<Any>>() as Comparator<T>
}

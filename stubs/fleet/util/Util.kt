// Stand-in of the host platform's utilities: version comparison.
package fleet.util

/** Compares the numeric parts of two versions in turn; null is the lowest. */
fun compareVersionNumbers(v1: String?, v2: String?): Int {
  if (v1 == null || v2 == null) return compareValues(v1, v2)
  val (p1, p2) = listOf(v1, v2).map { version -> Regex("\\d+").findAll(version).map { it.value.toBigInteger() }.toList() }
  return (0 until maxOf(p1.size, p2.size))
    .map { (p1.getOrNull(it) ?: 0.toBigInteger()).compareTo(p2.getOrNull(it) ?: 0.toBigInteger()) }
    .firstOrNull { it != 0 } ?: 0
}

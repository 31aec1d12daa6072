/*
 * Bundles a hash result as raw digest bytes plus encoded strings, and overrides equality and
 * hashing so that two results with equal array contents count as equal and produce the same hash
 * code.
 */
package com.renrilin.crypto.digest

data class PasswordHashStrategyResult(
  val rawDigest: ByteArray,
  val finalizedDigestAndSalt: String,
  val finalizedDigest: String? = null
) {
  // Arrays are compared by content
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PasswordHashStrategyResult

    if (!rawDigest.contentEquals(other.rawDigest)) return false
    if (finalizedDigestAndSalt != other.finalizedDigestAndSalt) return false
    if (finalizedDigest != other.finalizedDigest) return false

    return true
  }

  override fun hashCode(): Int {
    var result = rawDigest.contentHashCode()
    result = 31 * result + finalizedDigestAndSalt.hashCode()
    // A null finalizedDigest adds 0, which agrees with equals treating two null values as equal.
    result = 31 * result + (finalizedDigest?.hashCode() ?: 0)
    return result
  }
}

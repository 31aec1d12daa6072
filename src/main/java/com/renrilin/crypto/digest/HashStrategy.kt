package com.renrilin.crypto.digest

import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.util.Arrays

/**
 * Strategy for hashing a password and checking for hash validity
 */
interface HashStrategy {
  fun hash(password: CharArray, salt: ByteArray?, iterations: Int): PasswordHashStrategyResult

  /**
   * Does this digest meet the criteria set by this strategy?
   */
  fun isValidHash(hashSalt: String): Boolean

  companion object {

    /**
     * Converts the given characters to bytes using UTF-8, and overwrites the character array with '0'.
     */
    fun charToBytes(charArray: CharArray): ByteArray {
      val encodedByteBuf = StandardCharsets.UTF_8.encode(CharBuffer.wrap(charArray))
      // The encoder's backing array can be longer than its output, so only position to limit is
      // copied; taking the whole array would add trailing bytes.
      val utf8Encoded = Arrays.copyOfRange(encodedByteBuf.array(), encodedByteBuf.position(), encodedByteBuf.limit())
      Arrays.fill(charArray, '0')
      return utf8Encoded
    }
  }
}

/*
 * Computes the 64-bit FNV-1a hash of a string. Starting from the offset basis, each character's
 * low byte is XORed in and the result multiplied by the FNV prime modulo 2^64. An empty string
 * returns the offset basis.
 */
package ble.protocol;

import java.math.BigInteger;

public class Fnv1aHash {
  private static final BigInteger offsetBasis = new BigInteger("cbf29ce484222325", 16);
  private static final BigInteger fnvPrime = new BigInteger("100000001b3", 16);
  private static final BigInteger modulus64 = new BigInteger("2").pow(64);

  public static BigInteger fnv1a64(String string) {
    BigInteger accumulator = offsetBasis;
    for (int idx = 0; idx < string.length(); idx++) {
      // Masking with 0xff keeps only the low byte, so characters above 0xFF hash like their low
      // byte alone.
      accumulator = accumulator.xor(BigInteger.valueOf(string.charAt(idx) & 0xff))
              .multiply(fnvPrime).mod(modulus64);
    }
    return accumulator;
  }
}

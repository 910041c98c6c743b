package ble.protocol;

public class PacketCodec {
  public static int toUnsigned(byte value) {
    return value & 0xff;
  }

  /**
   * Sums every byte except the last, which holds the checksum itself; bytes add as signed values
   * and only 7 bits are kept.
   */
  public static byte checksum8(byte[] packet) {
    int sum = 0;
    for (int i = 0; i < packet.length - 1; i++) {
      sum += packet[i];
    }
    return (byte) (sum & 0x7f);
  }

  // CRC-16/CCITT with initial value 0xffff
  public static int crc16(byte[] data) {
    int crc = 0xffff;
    for (int idx = 0; idx < data.length; idx++) {
      int swapped = (crc << 8 | crc >>> 8) & 0xffff ^ data[idx] & 0xff;
      int mixed = swapped ^ (swapped & 0xff) >> 4;
      mixed = mixed ^ mixed << 12 & 0xffff;
      crc = mixed ^ (mixed & 0xff) << 5 & 0xffff;
    }
    return crc & 0x0000ffff;
  }

  public static int crc16Range(byte[] payload, int offset, int length) {
    // Returns 0 when the range runs past the array end.
    if (length + offset > payload.length) {
      return 0;
    }
    int crc = 0xffff;
    int end = offset + length;
    for (int idx = offset; idx < end; idx++) {
      int swapped = (crc << 8 | crc >>> 8) & 0xffff ^ payload[idx] & 0xff;
      int mixed = swapped ^ (swapped & 0xff) >> 4;
      mixed = mixed ^ mixed << 12 & 0xffff;
      crc = mixed ^ (mixed & 0xff) << 5 & 0xffff;
    }
    return crc & 0x0000ffff;
  }

  // Stores each byte as 7 bits and appends one byte holding the high bits of every 7 bytes
  public static byte[] packBits(byte[] data) {
    // Fixed 20-byte buffer: input longer than 17 bytes overflows it with an exception.
    byte[] out = new byte[20];
    byte accumulator = 0;
    int outIndex = 0;
    int bitIndex = 0;
    for (int idx = 0; idx < data.length; idx++) {
      out[outIndex++] = (byte) (data[idx] & 0x7f);
      // First byte's high bit lands in bit 0 of the group byte, the seventh's in bit 6.
      int bit = (data[idx] & 0x80) >> (7 - bitIndex);
      accumulator = (byte) (accumulator | bit);
      if (++bitIndex == 7) {
        out[outIndex++] = accumulator;
        accumulator = 0;
        bitIndex = 0;
      }
    }
    if (bitIndex != 0) {
      out[outIndex++] = accumulator;
    }
    byte[] result = new byte[outIndex];
    System.arraycopy(out, 0, result, 0, outIndex);
    return result;
  }

  // Reverses packBits: every eighth byte carries the high bits of the preceding seven
  public static byte[] unpackBits(byte[] packed, int packedLength) {
    // Each full 8-byte group yields 7 bytes, e.g. 16 packed bytes give 14.
    int groups = packedLength / 8;
    int remainder = packedLength - groups * 8;
    byte[] result = new byte[packedLength - groups - (remainder > 0 ? 1 : 0)];
    int outIndex = 0;
    for (int group = 0; group < groups; group++) {
      int bitsOffset = (group + 1) * 8 - 1;
      for (int bit = 0; bit < 7; bit++) {
        result[outIndex] = packed[group * 8 + bit];
        int bits = packed[bitsOffset] >> bit & 1;
        result[outIndex] = (byte) (result[outIndex] | bits << 7);
        outIndex++;
      }
    }
    if (remainder > 0) {
      int tailBytes = remainder - 1;
      int bitsOffset = packedLength - 1;
      for (int bit = 0; bit < tailBytes; bit++) {
        result[outIndex] = packed[groups * 8 + bit];
        int bits = packed[bitsOffset] >> bit;
        result[outIndex] = (byte) (result[outIndex] | bits << 7);
        outIndex++;
      }
    }
    return result;
  }

  public static byte[] stripHeaderAndUnpack(byte[] packet) {
    // Drops a two-byte header and the trailing checksum byte.
    int packedLength = packet.length - 1 - 2;
    byte[] packed = new byte[packedLength];
    System.arraycopy(packet, 2, packed, 0, packedLength);
    return unpackBits(packed, packedLength);
  }

  public static boolean verifyChecksum(byte[] packet) {
    // Expects packet to have at least one byte; the last byte is the checksum.
    return checksum8(packet) == packet[packet.length - 1];
  }

  // A 4-byte frame: head, type, level and the checksum.
  public static byte[] frame(int head, int type, int level) {
    byte[] frame = {(byte) head, (byte) type, (byte) level, 0};
    frame[3] = checksum8(frame);
    return frame;
  }

  // A long frame: 0xE0 plus the length, the type, the packed payload and the checksum.
  public static byte[] longFrame(int type, byte[] raw) {
    byte[] packed = packBits(raw);
    byte[] frame = new byte[packed.length + 3];
    frame[0] = (byte) (0xE0 + frame.length - 4);
    frame[1] = (byte) type;
    System.arraycopy(packed, 0, frame, 2, packed.length);
    frame[frame.length - 1] = checksum8(frame);
    return frame;
  }
}

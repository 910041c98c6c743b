/*
 * Builds a frame from two header bytes, a bit-packed payload and a trailing 8-bit checksum. It
 * then checks that the frame verifies, that it unpacks back to the original nine bytes, and that
 * one flipped bit makes verification fail. It also checks that a CRC range ending at the array's
 * end matches the whole-array CRC.
 */
package ble.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {
  @Test
  public void framedPacketUnpacksAndChecksOut() {
    byte[] payload = {(byte) 0x90, 0x09, 0x7f, (byte) 0x81, 0x00, (byte) 0xff, 0x12, 0x34, (byte) 0xa5};
    byte[] packed = PacketCodec.packBits(payload);
    // There are three extra bytes: two header bytes in front and one checksum byte at the end.
    byte[] frame = new byte[packed.length + 3];
    frame[0] = 0x01;
    frame[1] = 0x09;
    System.arraycopy(packed, 0, frame, 2, packed.length);
    frame[frame.length - 1] = PacketCodec.checksum8(frame);

    assertTrue(PacketCodec.verifyChecksum(frame));
    assertArrayEquals(payload, PacketCodec.stripHeaderAndUnpack(frame));
    frame[3] ^= 0x01;
    assertFalse(PacketCodec.verifyChecksum(frame));
  }

  @Test
  public void crcRangeReachingTheArrayEndIsComputed() {
    byte[] data = {0x31, 0x32, 0x33, 0x34};
    assertEquals(PacketCodec.crc16(data), PacketCodec.crc16Range(data, 0, data.length));
  }
}

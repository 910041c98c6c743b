// Part of the radar device stand-in (RadarDevice): the device's flash memory and its statistics
// buffer. It answers the app's firmware update frames (speed test 55, 60..69, 56; session 51;
// sector 52; block CRC 53; block bytes 60..78; reboot 54; configuration model 15) and its
// statistics frames (request 0x12, block request 0x29) the way the app expects.
package stubs.device;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import ble.protocol.PacketCodec;

public class DeviceStorage {
  private final RadarDevice device;
  private final Map<Integer, byte[]> sectors = new HashMap<>();
  private final byte[] block = new byte[256];
  private byte[] statistics;
  private long speedStart = -1;
  private int speedFrames;
  private int sector;
  private int blockIndex;
  private int blockCrc;
  private int reboots;

  DeviceStorage(RadarDevice device) {
    this.device = device;
    byte[] records = new byte[998];
    for (int i = 0; i < records.length; i++) {
      records[i] = (byte) (i * 7 + 3);
    }
    setStatistics(withCrc(records));
  }

  /** The records with their CRC16 appended little-endian, as the device stores statistics. */
  public static byte[] withCrc(byte[] records) {
    byte[] data = new byte[records.length + 2];
    System.arraycopy(records, 0, data, 0, records.length);
    int crc = PacketCodec.crc16(records);
    data[records.length] = (byte) crc;
    data[records.length + 1] = (byte) (crc >> 8);
    return data;
  }

  /** What the device hands out as statistics; the last two bytes are taken as their CRC. */
  public void setStatistics(byte[] data) {
    statistics = data.clone();
  }

  public byte[] getStatistics() {
    return statistics.clone();
  }

  /** Flash contents from a sector on; sectors never written read 0xFF. */
  public byte[] read(int firstSector, int length) {
    byte[] out = new byte[length];
    for (int i = 0; i < length; i++) {
      byte[] data = sectors.get(firstSector + i / 4096);
      out[i] = data == null ? (byte) 0xFF : data[i % 4096];
    }
    return out;
  }

  public int getReboots() {
    return reboots;
  }

  /** Handles a framed command written to the DATA characteristic; false when it is not one of these. */
  boolean received(byte[] frame) {
    if (frame.length < 3 || (frame[0] & 0xFF) != 0xE0 + frame.length - 4) {
      return false;
    }
    int command = frame[1] & 0xFF;
    byte[] d = frame.length > 4 ? PacketCodec.stripHeaderAndUnpack(frame) : new byte[0];
    switch (command) {
      case 0x12: // statistics: size and type
        device.send(PacketCodec.longFrame(0x28, new byte[] {(byte) statistics.length, (byte) (statistics.length >> 8), 1, 0}));
        return true;
      case 0x29: { // one 256-byte block, sent in frames of 14 bytes
        int from = ((d[0] & 0xFF) + ((d[1] & 0xFF) << 8)) * 256;
        int to = Math.min(from + 256, statistics.length);
        for (int i = from; i < to; i += 14) {
          byte[] chunk = new byte[Math.min(14, to - i)];
          System.arraycopy(statistics, i, chunk, 0, chunk.length);
          device.send(PacketCodec.longFrame(0x29, chunk));
        }
        return true;
      }
      case 55: // speed test start
        speedStart = SystemClock.uptimeMillis();
        speedFrames = 0;
        return true;
      case 56: { // speed test end: intact filler frames and the milliseconds taken
        int millis = (int) Math.min(0xFFFF, SystemClock.uptimeMillis() - speedStart);
        device.send(PacketCodec.longFrame(0x38, new byte[] {(byte) speedFrames, (byte) (millis >> 8), (byte) millis}));
        speedStart = -1;
        return true;
      }
      case 51: // session id, echoed
        device.send(PacketCodec.longFrame(0x33, d));
        return true;
      case 52: // select a sector
        sector = ((d[0] & 0xFF) << 8) + (d[1] & 0xFF);
        blockIndex = 0;
        device.send(PacketCodec.longFrame(0x34, d));
        return true;
      case 53: // CRC of the next block
        blockCrc = ((d[0] & 0xFF) << 8) + (d[1] & 0xFF);
        device.send(PacketCodec.longFrame(0x35, new byte[] {(byte) (sector >> 8), (byte) sector, (byte) blockIndex}));
        return true;
      case 54: // reboot after the update
        reboots++;
        return true;
      case 15: // configuration written
      case 57: // antenna update finished
        return true;
      default:
        break;
    }
    if (command < 60 || command > 78) {
      return false;
    }
    if (speedStart >= 0) {
      boolean intact = d.length == 14;
      for (int i = 0; i < d.length; i++) {
        intact &= d[i] == 10 + i;
      }
      speedFrames += intact ? 1 : 0;
      return true;
    }
    System.arraycopy(d, 0, block, (command - 60) * 14, d.length);
    if (command == 78) {
      boolean ok = d.length == 4 && PacketCodec.crc16(block) == blockCrc;
      if (ok) {
        System.arraycopy(block, 0, sectors.computeIfAbsent(sector, s -> new byte[4096]), blockIndex * 256, 256);
      }
      device.send(PacketCodec.longFrame(0x4E, new byte[] {(byte) (ok ? 1 : 0), (byte) (sector >> 8), (byte) sector, (byte) blockIndex}));
      if (ok) {
        blockIndex++;
      }
    }
    return true;
  }
}

/*
 * Names the dialog to show by its type, with an optional value plus either an image item or a file
 * name. Constructors chain, so unset fields stay 0 or null.
 */
package events;

import network.ImageItem;

/**
 * A dialog request from the service to the main screen.
 */
public class DeviceCommand {

  private final int type;
  private int value;
  private ImageItem imageItem;
  private String fileName;

  public DeviceCommand(int type) {
    this.type = type;
  }

  public DeviceCommand(int type, int value) {
    this(type);
    this.value = value;
  }

  public DeviceCommand(int type, int value, ImageItem imageItem) {
    this(type, value);
    this.imageItem = imageItem;
  }

  public DeviceCommand(int type, int value, String fileName) {
    this(type, value);
    this.fileName = fileName;
  }

  public int getType() {
    return type;
  }

  public int getValue() {
    return value;
  }

  public ImageItem getImageItem() {
    return imageItem;
  }

  public String getFileName() {
    return fileName;
  }
}

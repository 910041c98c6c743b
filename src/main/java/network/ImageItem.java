/*
 * Holds a named thumbnail bitmap with a path that starts as null and is set later through setPath.
 */
package network;

import android.graphics.Bitmap;

public class ImageItem {
  private String name;
  
  private String path;
  
  private Bitmap thumbnail;

  public ImageItem(String name, Bitmap thumbnail) {
    this.name = name;
    this.path = null;
    this.thumbnail = thumbnail;
  }

  public String getPath() {
    return this.path;
  }

  public Bitmap getThumbnail() {
    return this.thumbnail;
  }

  public String getName() {
    return this.name;
  }

  public void setPath(String path) {
    this.path = path;
  }
}

package network;

import android.graphics.Bitmap;

public class ImageItem {
  private String name;
  
  private String path;
  
  private Bitmap thumbnail;

  public ImageItem(String paramString, Bitmap paramBitmap) {
    this.name = paramString;
    this.path = null;
    this.thumbnail = paramBitmap;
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

  public void setPath(String paramString) {
    this.path = paramString;
  }
}

/*
 * Describes an image by URL, size, type and last-modified stamp read from XML, and can cache a
 * decoded bitmap. Java serialization stores the transient bitmap as PNG bytes through custom
 * writeObject and readObject methods, which must read back exactly what was written, in the same
 * order. The URL and the last-modified stamp are bound through getter and setter pairs, so parsing
 * goes through setImageURL and setLastModifed.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Image implements Serializable {

  public static final int BASE_IMAGE_TYPE = 99;

  private static final long serialVersionUID = 1L;

  /**
   * Read from the type attribute; starts empty rather than null.
   */
  @Attribute(name = "type", required = false)
  protected String xsiType = "";

  transient protected Bitmap image;

  private boolean downloading;

  private int imageHeight = 0;

  private int imageWidth = 0;

  /**
   * Both constructors overwrite this, so -1 is never seen after construction; the no-arg
   * constructor uses BASE_IMAGE_TYPE.
   */
  protected int type = -1;

  protected String imageURL = "";

  protected String lastModifed = "";

  public Image() {
    this(BASE_IMAGE_TYPE);
  }

  public Image(final int type) {
    this.type = type;
  }

  private void readObject(ObjectInputStream aInputStream) throws IOException,
      ClassNotFoundException {
    //use serialization to read in the non-transient and non-static fields
    aInputStream.defaultReadObject();

    //read the fields written explicitly by writeObject
    this.xsiType = aInputStream.readUTF();

    // Reads in the same order writeObject writes; changing either side alone corrupts every later
    // field.
    this.imageHeight = aInputStream.readInt();

    this.imageWidth = aInputStream.readInt();

    this.type = aInputStream.readInt();

    this.downloading = aInputStream.readBoolean();

    this.lastModifed = aInputStream.readUTF();

    // A positive int means bitmap bytes follow; an empty array, written when compression failed,
    // leaves the image null.
    boolean isImageSaved = aInputStream.readInt() > 0 ? true : false;
    if (isImageSaved) {
      byte[] encodedBitmapData = (byte[]) aInputStream.readObject();
      if (encodedBitmapData != null && encodedBitmapData.length > 0) {
        this.image = BitmapFactory.decodeByteArray(encodedBitmapData, 0, encodedBitmapData.length);
      }
    }

  }

  /**
   * xsiType and lastModifed must be non-null here, since writeUTF cannot write null.
   */
  private void writeObject(ObjectOutputStream aOutputStream)
      throws IOException {
    //use serialization to write out the non-transient and non-static fields
    aOutputStream.defaultWriteObject();

    //write the fields explicitly, the bitmap as PNG bytes
    aOutputStream.writeUTF(this.xsiType);

    aOutputStream.writeInt(this.imageHeight);

    aOutputStream.writeInt(this.imageWidth);

    aOutputStream.writeInt(this.type);

    aOutputStream.writeBoolean(this.downloading);

    aOutputStream.writeUTF(this.lastModifed);

    // Writes a 1 and then the PNG bytes when a bitmap is cached, or a 0 alone when not, matching
    // the flag test in readObject.
    if (this.image != null) {
      aOutputStream.writeInt(1);
      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      final boolean isSucess = image.compress(Bitmap.CompressFormat.PNG, 100, stream);
      if (isSucess) {
        aOutputStream.writeObject(stream.toByteArray());
      } else {
        aOutputStream.writeObject(new byte[0]);
      }
    } else {
      aOutputStream.writeInt(0);
    }
  }


  /**
   * After this, serializing writes no bitmap.
   */
  public void clearCacheBitmap() {
    this.image = null;
  }

  public int getImageHeight() {
    return imageHeight;
  }

  @Element(name = "imageUrl", required = false, data = false)
  public String getImageURL() {
    return imageURL;
  }

  /**
   * Appends the size and timestamp as extra query parameters, so imageURL must already hold a
   * query; "img?id=5" with height 200 and width 0 gives "img?id=5&height=200".
   */
  public String getImageURLWithHeightAndWidth() {
    final StringBuffer sb = new StringBuffer(imageURL);
    if (this.imageHeight > 0) {
      sb.append("&height=");
      sb.append((int) imageHeight);
    }
    if (this.imageWidth > 0) {
      sb.append("&width=");
      sb.append((int) imageWidth);
    }
    if (this.lastModifed != null && this.lastModifed.length() > 0) {
      sb.append("&timestamp=");
      sb.append(this.lastModifed);
    }
    return sb.toString();
  }

  public int getImageWidth() {
    return imageWidth;
  }

  @Element(name = "lastModified", required = false)
  public String getLastModifed() {

    // A missing or one-character stamp is replaced by the current local time in the same pattern
    // and kept, so later calls and the XML writer return that same value.
    if ((this.lastModifed == null) || (this.lastModifed.length() < 2)) {

      final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      lastModifed = df.format(new Date());

    }

    return lastModifed;
  }

  /**
   * Reads the field directly, so it does not fill in a stamp; an empty or unparseable value gives
   * the current time.
   */
  public Date getLastmodifiedDate() {
    Date date = null;
    if (this.lastModifed == null || this.lastModifed.length() <= 0) {
      date = new Date();
    } else {
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      try {
        date = sdf.parse(this.lastModifed);
      } catch (ParseException e) {
        Log.e("Image", "Exception in Parsing Last modified date:" + lastModifed, e);
        date = new Date(); // return the current date.
      }
    }
    return date;
  }

  public int getType() {
    return type;
  }

  public String getXsiType() {
    return xsiType;
  }

  public void setImageBitMap(Bitmap image) {
    this.image = image;
  }

  public void setImageHeight(int imageHeight) {
    this.imageHeight = imageHeight;
  }

  @Element(name = "imageUrl", required = false, data = false)
  public void setImageURL(String imageUrl) {
    // Trims surrounding whitespace before storing; null stays null.
    this.imageURL = (imageUrl != null) ? imageUrl.trim() : null;
    if (this instanceof PreDownloadable) {
    }
  }

  public void setImageWidth(int imageWidth) {
    this.imageWidth = imageWidth;
  }

  @Element(name = "lastModified", required = false)
  public void setLastModifed(String lastModifed) {
    this.lastModifed = lastModifed;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setXsiType(String xsiType) {
    this.xsiType = xsiType;
  }


}

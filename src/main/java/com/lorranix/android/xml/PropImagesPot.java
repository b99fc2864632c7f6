/*
 * Holds image URLs bound from repeated imageUrl elements, plus a per-index cache of the downloaded
 * bytes. The getImageAt variants share that cache. The first call for an index downloads through
 * DataProvider and stores the bytes, and later calls decode the stored bytes. setImageURLList
 * clears the cache so old bytes never pair with new URLs.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.model.DataProvider;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Class for List of Properties Images
 *
 */
@Root(strict=false)
public class PropImagesPot implements Serializable {

	private static final long serialVersionUID = 4321422535120072839L;

	@ElementList(inline = true, entry="imageUrl")
	protected List<String> imageURLList;

	/**
	 * Parallel to imageURLList: slot i holds the raw bytes for URL i, or null until fetched. The
	 * array is sized lazily on first use.
	 */
	protected byte[][] imagesByteData;

    // Image data is not serialized
    private void readObject(ObjectInputStream inputStream) {
    }

    /**
     * Neither method touches the stream, so no field of this class is written. After Java
     * deserialization both the URL list and the cache are null, and every getImageAt call returns
     * null.
     */
    private void writeObject(ObjectOutputStream outputStream) {
    }

    public Bitmap getImageAt(int anIndex) {
        if (imageURLList == null) return null;
        if (imagesByteData == null && imageURLList != null) {
            imagesByteData = new byte[imageURLList.size()][];
        }

        // An index past the end of the cache yields null here. Past the end of the URL list it
        // also skips the download, so the method returns null.
        byte[] byteData = anIndex<imagesByteData.length?imagesByteData[anIndex]:null;
        if (byteData == null) {
            if (anIndex<imageURLList.size() && imageURLList.get(anIndex) != null) {
                StringBuilder urlStringBuilder = new StringBuilder(imageURLList.get(anIndex));

                byteData = DataProvider.downloadImageBytes(urlStringBuilder.toString());
            }
        }
        Bitmap resultBitmap = null;
        if (byteData != null) {
            // Downloaded bytes are cached even if decoding then fails and returns null.
            imagesByteData[anIndex] = byteData;
            resultBitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
        }

        return resultBitmap;
    }

	public Bitmap getImageAt(int anIndex, int imageWidth) {
        if (imageURLList == null) return null;
        if (imagesByteData == null && imageURLList != null) {
            imagesByteData = new byte[imageURLList.size()][];
        }

        // Whichever variant fills a slot first decides the bytes that later calls get. A cached
        // image fetched without size parameters is therefore returned here regardless of
        // imageWidth.
        byte[] byteData = anIndex<imagesByteData.length?imagesByteData[anIndex]:null;
        if (byteData == null) {
            if (anIndex<imageURLList.size() && imageURLList.get(anIndex) != null) {
                StringBuilder urlStringBuilder = new StringBuilder(imageURLList.get(anIndex));
                // For a width of 400 this appends "&height=300&width=400&quality=0.5". The height
                // is three quarters of the width, truncated to an int, and the parameters are
                // joined with '&' straight onto the stored URL.
                urlStringBuilder.append("&height=").append((int) (imageWidth * 0.75F)).append("&width=").append(imageWidth).append("&quality=").append("0.5");

                byteData = DataProvider.downloadImageBytes(urlStringBuilder.toString());
            }
        }
        Bitmap resultBitmap = null;
        if (byteData != null) {
            imagesByteData[anIndex] = byteData;
            resultBitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
        }

        return resultBitmap;
	}

    /**
     * With fetchFullFirst false this only reads the cache and never downloads, returning null for
     * an index not yet fetched. With true it delegates to the sized variant.
     */
    public Bitmap getImageAt(int anIndex, boolean fetchFullFirst, int imageWidth) {
        Bitmap resultBitmap = null;

        if (fetchFullFirst) {
            resultBitmap = getImageAt(anIndex, imageWidth);
        } else {
            byte[] bitmapBytes = imagesByteData != null && anIndex<imagesByteData.length?imagesByteData[anIndex]:null;
            if (bitmapBytes != null) {
                resultBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            }
        }

        return resultBitmap;
    }

    /**
	 * @return the imageURLList
	 */
	public List<String> getImageURLList() {
		return imageURLList;
	}

	/**
	 * @param imageURLList the imageURLList to set
	 */
	public void setImageURLList(List<String> imageURLList) {
		this.imageURLList = imageURLList;
		this.imagesByteData = null;
	}
}

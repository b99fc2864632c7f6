/*
 * Holds a square menu bitmap sized to the list width. Whenever a bitmap is set, it also builds a
 * second copy with a coloured outer glow around the bitmap's shape. The bitmaps cannot be
 * serialized directly, so writeObject and readObject carry them as PNG bytes after the default
 * fields and a fixed sequence of inherited values. The two methods must keep exactly the same
 * order.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorranix.android.util.ProjectUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MenuImage extends Image {

	private static final long serialVersionUID = 1L;
	public static final int MENU_IMAGE_TYPE = 14;
    /**
     * margin is the total extra width and height of the glow bitmap. halfMargin is the offset at
     * which the source is drawn, which leaves an equal border on each side.
     */
    int margin = 24;
    int halfMargin = margin / 2;
    int glowRadius = 16;
    int glowColor = Color.rgb(0, 192, 255);

    /**
     * Marked transient but written by hand in writeObject, so a deserialized instance gets its
     * glow back from the stream instead of rebuilding it.
     */
    transient Bitmap glowImage = null;

    public MenuImage() {
        super(MENU_IMAGE_TYPE);
        // Width and height both come from the list width, so the image starts square.
        setImageHeight(ProjectUtil.getListWidth());
        setImageWidth(ProjectUtil.getListWidth());
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        // Read/initialize additional member variables if any
        xsiType = is.readUTF();
        setImageHeight(is.readInt());
        setImageWidth(is.readInt());
        type = is.readInt();
        lastModifed = is.readUTF();
        int flag;

        // Each bitmap is preceded by an int flag, and only a positive flag is followed by a byte
        // array. A zero-length array leaves the field unset.
        flag = is.readInt();    //Normal Image
        if (flag > 0) {
            byte[] byte_arr = (byte[]) is.readObject();
            if (byte_arr != null && byte_arr.length > 0) {
                image = BitmapFactory.decodeByteArray(byte_arr, 0, byte_arr.length);
            }
        }
        
        flag = is.readInt();    //Glow Image PNG
        if (flag > 0) {
            byte[] byte_arr = (byte[]) is.readObject();
            if (byte_arr != null && byte_arr.length > 0) {
                glowImage = BitmapFactory.decodeByteArray(byte_arr, 0, byte_arr.length);
            }
        }
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        os.defaultWriteObject();
        // Write/save additional fields
        os.writeUTF(xsiType);
        os.writeInt(getImageHeight());
        os.writeInt(getImageWidth());
        os.writeInt(type);
        os.writeUTF(lastModifed);
        if (image != null) {
            os.writeInt(1);
            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // If PNG compression fails, an empty array is still written. The reader expects an
            // object after a flag of 1, so this keeps it aligned with the stream.
            boolean succ = image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            if (succ) {
                os.writeObject(stream.toByteArray());
            } else {
                os.writeObject(new byte[0]);
            }
        } else {
        	os.writeInt(0);
        }
        
        if (glowImage != null) {
            os.writeInt(1);
            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            boolean succ = glowImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            if (succ) {
                os.writeObject(stream.toByteArray());
            } else {
                os.writeObject(new byte[0]);
            }
        } else {
        	os.writeInt(0);
        }
    }

    @Override
    public void setImageBitMap(Bitmap image) {
        this.image = image;
        // A null bitmap returns before any glow is built.
        if (image == null) {
            return;
        }
        Bitmap alpha = image.extractAlpha();
        // For a 100x100 source, the glow bitmap is 124x124 and the source sits 12 pixels in from
        // each edge.
        int glowImageWidth = image.getWidth() + margin;
        int glowImageHeight = image.getHeight() + margin;
        glowImage = Bitmap.createBitmap(glowImageWidth, glowImageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(glowImage);
        Paint paint = new Paint();
        paint.setColor(glowColor);
        // The alpha mask is drawn first with the glow colour and an outer blur, which paints only
        // outside the shape. The original image is then drawn over it without the filter.
        BlurMaskFilter filter = new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER);
        paint.setMaskFilter(filter);
        canvas.drawBitmap(alpha, halfMargin, halfMargin, paint);
        canvas.drawBitmap(image, halfMargin, halfMargin, null);
    }
}

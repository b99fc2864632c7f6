package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorranix.android.util.ProjectUtil;

public class IconImage extends Image {

	public final static int ICON_TYPE = 11;
	private static final long serialVersionUID = 4716633403932191129L;

	/**
	 * Total padding added to the glow bitmap, half on each side. A 100x100 image gives a 124x124
	 * glow bitmap with the icon drawn at 12,12.
	 */
	int margin = 24;
	int halfMargin = (margin / 2);
	int glowRadius = 16;
	int glowColor = Color.rgb(0, 192, 255);
	/**
	 * Not restored by Image.readObject, so it stays null after deserialization until
	 * setImageBitMap is called again.
	 */
	transient Bitmap glowImage = null;

	public IconImage() {
		super(ICON_TYPE);
		// Requests twice the list width in both dimensions.
		setImageHeight(ProjectUtil.getListWidth() * 2);
		setImageWidth(ProjectUtil.getListWidth() * 2);
	}

	public Bitmap getGlowBitmap() {
		return glowImage;
	}

	/**
	 * Rebuilds the glow bitmap on every call. A null bitmap throws.
	 */
	@Override
	public void setImageBitMap(Bitmap image) {
		this.image = image;
		// Extract the alpha from the source image
		Bitmap alpha = this.image.extractAlpha();
		// Create a new bitmap to hold the result
		glowImage = Bitmap.createBitmap(this.image.getWidth() + (margin),
				this.image.getHeight() + (margin), Bitmap.Config.ARGB_8888);

		// Create a new Canvas around the new bitmap
		Canvas c = new Canvas(glowImage);

		// Paint object to contain the blurring information
		Paint p = new Paint();
		p.setColor(glowColor);
		// Blur only outside the shape to produce the glow
		p.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));

		// Draw the alpha into the Canvas with the blurring information and
		// colour information
		c.drawBitmap(alpha, halfMargin, halfMargin, p);
		// And then draw the source image on top so it is not washed out
		c.drawBitmap(this.image, halfMargin, halfMargin, null);
	}

}

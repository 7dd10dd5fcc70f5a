package com.noober.background.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Stand-in for DrawableCreator of the noober "background" library, which no registry here serves:
 * a Builder for a rectangle GradientDrawable with rounded corners and a solid colour.
 */
public class DrawableCreator {

	public static class Builder {
		private float[] mRadii;
		private Integer mSolidColor;

		public Builder setCornersRadius(float radius) {
			return setCornersRadius(radius, radius, radius, radius);
		}

		public Builder setCornersRadius(float bottomLeftRadius, float bottomRightRadius, float topLeftRadius,
				float topRightRadius) {
			mRadii = new float[] { topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
					bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius };
			return this;
		}

		public Builder setSolidColor(int color) {
			mSolidColor = color;
			return this;
		}

		public Drawable build() {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			if (mRadii != null) {
				drawable.setCornerRadii(mRadii);
			}
			if (mSolidColor != null) {
				drawable.setColor(mSolidColor);
			}
			return drawable;
		}
	}
}

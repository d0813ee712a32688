package com.pelretro.bpoint;

import com.bpoint.bluetooth.le.R;

/**
 * Aliases of the app's styleable ids used by the utility views.
 */
public final class StyleAttrs {
	public static final class ColorPointStyle {
		public static final int[] ColorPoint = R.styleable.ColorPoint;
	}
}

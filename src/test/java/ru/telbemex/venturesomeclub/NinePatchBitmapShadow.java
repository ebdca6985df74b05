package ru.telbemex.venturesomeclub;

import android.graphics.Bitmap;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's default graphics decode no nine-patch chunk, which the game painters read from the
 * .9.png drawables: a bitmap decoded from such a resource gets an empty chunk (no divs, no padding),
 * as Android's loader would give one. Set for every test in robolectric.properties.
 */
@Implements(Bitmap.class)
public class NinePatchBitmapShadow extends ShadowLegacyBitmap {
	@Implementation
	protected byte[] getNinePatchChunk() {
		if (getCreatedFromResId() == 0)
			return null;
		TypedValue value = new TypedValue();
		RuntimeEnvironment.getApplication().getResources().getValue(getCreatedFromResId(), value, true);
		return value.string != null && value.string.toString().endsWith(".9.png") ? new byte[32] : null;
	}
}

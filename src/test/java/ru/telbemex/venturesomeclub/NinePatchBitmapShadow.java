/*
 * Replaces Bitmap.getNinePatchChunk for every test. A chunk already in the real bitmap's
 * mNinePatchChunk field is returned as is. Otherwise, for a bitmap made from an app resource, the
 * resource's file name decides between a zero-filled chunk and null.
 */
package ru.telbemex.venturesomeclub;

import android.graphics.Bitmap;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's default graphics decode no nine-patch chunk for the app's .9.png drawables, which the game
 * painters read: a bitmap decoded from such an app resource gets an empty chunk (no divs, no padding), as
 * Android's loader would give one. Set for every test in robolectric.properties.
 */
@Implements(Bitmap.class)
public class NinePatchBitmapShadow extends ShadowLegacyBitmap {
	@RealObject
	private Bitmap bitmap;

	@Implementation
	protected byte[] getNinePatchChunk() {
		byte[] chunk = ReflectionHelpers.getField(bitmap, "mNinePatchChunk");
		// The top byte of a resource id is its package. For example, 0x7f080012 >>> 24 is 0x7f,
		// the app's own, while framework ids fall through with the field's value.
		if (chunk != null || getCreatedFromResId() >>> 24 != 0x7f) // the app's own resources only
			return chunk;
		TypedValue value = new TypedValue();
		// With resolveRefs set, value.string holds the resource's file path, so a plain .png gets
		// null.
		RuntimeEnvironment.getApplication().getResources().getValue(getCreatedFromResId(), value, true);
		return value.string != null && value.string.toString().endsWith(".9.png") ? new byte[32] : null;
	}
}

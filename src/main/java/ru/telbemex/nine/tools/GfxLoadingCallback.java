/*
 * Called on the loading thread when Gfx finishes loading, unless interrupted.
 */
package ru.telbemex.nine.tools;

public interface GfxLoadingCallback {
	public void onFinish(Gfx gfx);
}

/*
 * Loading callbacks: progress as cur of all, then the finished Gfx.
 */
package ru.telbemex.poker.tools;

public interface GfxLoadingCallback
{
public boolean onProgress(Gfx g, int cur, int all);
public void onFinish(Gfx g);
}

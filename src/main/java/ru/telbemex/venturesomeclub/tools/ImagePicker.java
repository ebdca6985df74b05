/*
 * Cycles an ImageView through a Source's images: init shows the first, and each tap asks getNextId
 * and loads again. The Handler is created with the picker, so the picker must be built on the UI
 * thread for results to land there. The picker owns the shown bitmap: it recycles the bitmap when
 * a new one replaces it and on destroy. After destroy or stop, late loads recycle what they
 * decoded.
 */
package ru.telbemex.venturesomeclub.tools;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows one image of a Source in an ImageView, and a tap on the view moves to the next one. Images
 * are decoded on a thread of their own and shown on the UI thread.
 */
public class ImagePicker {

	public interface Source {
		public Bitmap getImageById(String id);
		public String getNextId(String id);
		public String getDefault();
	}

	private ImageView view;
	private Source source;
	private String currentId;
	private Bitmap bitmap;
	/**
	 * Bound to the looper of the thread that constructs the picker.
	 */
	private final Handler handler = new Handler();
	/**
	 * Number of the latest load: a load that finishes after a newer one was started, or after stop,
	 * is dropped.
	 */
	private int loadNo = 0;

	/**
	 * An empty id, or one whose image cannot be loaded, is replaced by the source's default.
	 */
	public void init(ImageView view, Source source, String currentId) {
		this.view = view;
		this.source = source;
		this.currentId = currentId;
		view.setOnClickListener(oclNext);
		load(currentId);
	}

	View.OnClickListener oclNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps from currentId, which is the id last tapped or, once a load has finished, the
			// id actually shown.
			currentId = source.getNextId(currentId);
			load(currentId);
		}
	};

	private void load(final String id) {
		final int no = ++loadNo;
		// The worker keeps the source as it was when the load started.
		final Source src = source;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String shownId = id;
				Bitmap b = id == null || id.length() == 0 ? null : src.getImageById(id);
				if (b == null) {
					shownId = src.getDefault();
					// If the default cannot be loaded either, b stays null, and
					// setImageBitmap(null) below clears the view.
					b = src.getImageById(shownId);
				}
				final String fShownId = shownId;
				final Bitmap fb = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A stale result is recycled at once. view is null after destroy.
						if (no != loadNo || view == null) {
							if (fb != null) {
								fb.recycle();
							}
							return;
						}
						currentId = fShownId;
						view.setImageBitmap(fb);
						// The old bitmap is recycled only after the view shows the new one, so the
						// view never draws a recycled bitmap.
						if (bitmap != null) {
							bitmap.recycle();
						}
						bitmap = fb;
					}
				});
			}
		}).start();
	}

	public String getValue() {
		return currentId;
	}

	public void stop() {
		// Makes every load in flight stale without touching the view.
		loadNo++;
	}

	public void destroy() {
		stop();
		if (view != null) {
			view.setOnClickListener(null);
			view.setImageBitmap(null);
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
		view = null;
	}
}

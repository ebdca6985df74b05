/*
 * Image source in which each id names a subfolder of the asset path and the image is a fixed file
 * inside it. For id "a" and fileName "x.png", getImageById builds path/a and this override appends
 * /x.png.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.graphics.Bitmap;

public class AssetsFolderImageSource extends AssetsImageSource
{
	private final String fileName;

	
	
	public AssetsFolderImageSource(Context context, String path, String fileName)
	{
		super(context, path);
		this.fileName = fileName;
	}

	@Override
	protected Bitmap loadImageFromAssets(String folderName)
	{
		String fn = folderName + "/" + fileName;
		return super.loadImageFromAssets(fn);
	}
	
}

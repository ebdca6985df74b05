/*
 * Supplies bitmaps from an asset folder to an image picker, treating each entry name in that
 * folder as an id. Names are listed once at construction. getImageById loads path/id through a
 * cached scaled loader at scale 1, and getNextId cycles through the names in listed order.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.telbemex.venturesomeclub.Tools;

public class AssetsImageSource implements ImagePicker.Source
{
	private final String path;
	private final Context context;
	private List<String> fileNames;
	
	public AssetsImageSource(Context context, String path)
	{
		this.context = context;
		this.path = path;
		
		init();
	}
	
	private void init()
	{
		AssetManager assets = context.getAssets();
		
		try
		{
			// If listing fails, the error is only printed and fileNames is left unset.
			fileNames = Collections.unmodifiableList(Arrays.asList(assets.list(path)));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public Bitmap getImageById(String id)
	{
		String fileName = path + "/" + id;
		
		return loadImageFromAssets(fileName);
	}

	protected Bitmap loadImageFromAssets(String fileName)
	{
		return Tools.assetsLoadScaledBitmapCache(context, fileName, 1f, false);
	}
	
	@Override
	public String getNextId(String id)
	{
		// An unknown id gives the first name, and the last name wraps to the first. With names [a,
		// b, c], b gives c, c gives a, and z gives a; an empty folder makes get(0) throw.
		int index = fileNames.indexOf(id);

		if ( index < 0 )
		{
			index = 0;
		}
		else
		{
			++index;
			
			if ( index >= fileNames.size() )
			{
				index = 0;
			}
		}
		
		return fileNames.get(index);
	}

	@Override
	public String getDefault()
	{
		return fileNames.get(0);
	}
}

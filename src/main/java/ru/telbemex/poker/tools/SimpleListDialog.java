/*
 * Shows a cancelable list of labels in an AlertDialog and reports the user's choice to a listener.
 * A tap passes the key and label at the tapped index, and back or a tap outside calls
 * selectorCanceled. The active flag is set just before the dialog appears and cleared by its
 * dismiss listener.
 */
package ru.telbemex.poker.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A dialog with a title and a list of labels. A tap on a label passes its key and label to the
 * listener; back or a tap outside passes a cancel.
 */
public class SimpleListDialog
{
public interface listSelectorInterface
	{
	void selectorCanceled();
	void selectedItem(String key, String item);
	}
	private final Context context;
	private String title;
	private boolean active = false;
	public SimpleListDialog(final Context context)
		{
		this.context = context;
		}
	/**
	 * True from show until the dialog is dismissed.
	 */
	public boolean isActive()
		{
		return active;
		}
	public void setTitle(final String title)
		{
		this.title = title;
		}
	/**
	 * items are the labels shown, keys the values handed back, one key for each label.
	 */
	public void show(final List<String> items, final List<String> keys, final listSelectorInterface listener)
		{
		// A new dialog is built on every call, so a title set later applies only to the next show.
		// The keys list must hold at least as many entries as items, or keys.get throws on a
		// tapped index beyond its end.
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setCancelable(true)
			.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface d, int which)
					{
					listener.selectedItem(keys.get(which), items.get(which));
					}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				public void onCancel(DialogInterface d)
					{
					listener.selectorCanceled();
					}
				})
			.create();
		// Set on the created dialog rather than through the builder; it runs after both a tap and
		// a cancel, since either one closes the dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
			public void onDismiss(DialogInterface d)
				{
				active = false;
				}
			});
		active = true;
		dialog.show();
		}
	}

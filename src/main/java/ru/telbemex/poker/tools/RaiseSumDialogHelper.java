/*
 * Shows a list dialog for picking a bet or raise sum from the handler's stakes plus an optional
 * All-In entry, parsing the chosen key back to a BigDecimal for handleResult.
 */
package ru.telbemex.poker.tools;

import android.content.Context;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ru.telbemex.poker.R;

public class RaiseSumDialogHelper
{
public interface Handler
	{
	Context getContext();
	List<BigDecimal> getPossibleStakes();
	boolean isAllInAvailable();
	BigDecimal getAllInValue();
	void handleResult(final boolean isRaise, final BigDecimal value);
	}
	private final Handler handler;
	private SimpleListDialog dialog;
	public RaiseSumDialogHelper(final Handler handler)
		{
		this.handler=handler;
		}
	public void showRaiseDialog(final boolean isRaise)
		{
		// One dialog is created lazily and reused; calls while it is active do nothing.
		if(dialog == null)
			{
			dialog = new SimpleListDialog(handler.getContext());
			}
		if(!dialog.isActive())
			{
			final ArrayList<String> betKeys = new ArrayList<String>();
			final ArrayList<String> betValues = new ArrayList<String>();
			final List<BigDecimal> possibleStakes = handler.getPossibleStakes();
			for(BigDecimal val: possibleStakes)
				{
				// Keys keep exact BigDecimal text so selection parses back the same amount; labels
				// use the shared formatter plus a dollar sign.
				betKeys.add(val.toString());
				betValues.add(String.format("%s $", formatter.format(val)));
				}
			if(handler.isAllInAvailable())
				{
				// The All-In key is the handler's all-in amount, sent like any other sum.
				betKeys.add(handler.getAllInValue().toString());
				betValues.add("All-In");
				}
			dialog.setTitle(isRaise ? getString(R.string.poker_annotation_instant_raise) : getString(R.string.poker_annotation_instant_bet));
			dialog.show(betValues, betKeys, new SimpleListDialog.listSelectorInterface()
				{
				public void selectorCanceled()
					{
					}
				public void selectedItem(String key, String item)
					{
					final BigDecimal value = new BigDecimal(key);
					handler.handleResult(isRaise, value);
					}
				});
			}
		}
	private String getString(final int resId)
		{
		return handler.getContext().getString(resId);
		}
	private static final DecimalFormat formatter = Tools.createDecimalFormatter();
	}

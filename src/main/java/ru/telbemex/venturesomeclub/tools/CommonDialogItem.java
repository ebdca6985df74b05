/*
 * Describes one pop-up dialog: a level-up, a bonus or an achievement, with two titles, an icon, a
 * description and a type-specific misc value. shown does the bookkeeping that follows display. For
 * a bonus it removes the ad award keys and the product-code key from the app config. For an
 * achievement it tells the server the achievement was shown.
 */
package ru.telbemex.venturesomeclub.tools;

import android.content.SharedPreferences;

import ru.telbemex.venturesomeclub.App;

public class CommonDialogItem {
	public static final int CDI_LEVELUP = 0;
	public static final int CDI_BONUS = 1;
	public static final int CDI_ACHIEVEMENT = 2;

	public int type;
	/** CDI_BONUS - код продукта, CDI_ACHIEVEMENT - achievement_id */
	public Object misc;
	public String title1;
	public String title2;
	public int icon;
	public String description;

	public CommonDialogItem(int type, String title1, String title2, int icon,
			String description, Object misc) {
		this.type = type;
		this.title1 = title1;
		this.title2 = title2;
		this.icon = icon;
		this.description = description;
		this.misc = misc;
	}

	/**
	 * A level-up needs no follow-up, so only the other two types do anything here.
	 */
	public void shown() {
		if (type == CDI_BONUS) {
			// For a bonus, misc must be a String; any other type throws ClassCastException here.
			String product_code = (String) this.misc;
			SharedPreferences sp = App.inst().getConfig();
			SharedPreferences.Editor spe = sp.edit();
			
			if (sp.contains("ads_award")) {
				spe.remove("ads_award");
			}
			if (sp.contains("ads_award_click")) {
				spe.remove("ads_award_click");
			}

			// instanceof is false for null, so a null product code skips the lookup.
			if (product_code instanceof String && sp.contains(product_code)) {
				spe.remove(product_code);
			}

			// commit writes all the removals in one batch.
			spe.commit();
		}
		
		if (type == CDI_ACHIEVEMENT) {
			// The achievement id is sent with no reply callback. Any exception is swallowed, so a
			// failed report does not affect the dialog.
			try {
				App.inst().client()
						.sendCommand("club.achievement_shown", null, true,
								"achievement_id", this.misc);
			} catch (Exception ex) {
				// do nothing
			}
		}
	}
}

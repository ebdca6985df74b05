/*
 * Callback delivering a single ReplenishmentItem for one replenishment.
 */
package ru.telbemex.venturesomeclub.tools;

public interface ReplenishmentListener {
	public void onReplenishment(ReplenishmentItem transfer);
}

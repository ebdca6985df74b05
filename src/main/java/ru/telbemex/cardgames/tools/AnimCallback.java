/*
 * CardAnim calls StartAnimation when motion begins and EndAnimation when it finishes.
 */
package ru.telbemex.cardgames.tools;

/*
 * Callback while animation started/finished
 */
public interface AnimCallback {
	void StartAnimation(CardAnim animation, Object param);
	void EndAnimation(CardAnim animation, Object param);
}

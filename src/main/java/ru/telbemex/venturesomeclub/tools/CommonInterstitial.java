package ru.telbemex.venturesomeclub.tools;

/**
 * One interstitial ad source: load it, check isLoaded, then show it with a callback.
 */
public interface CommonInterstitial {

	/** Загрузка межстраничной рекламы */
	void load();
	
	/** Загружено ли */
	boolean isLoaded();
	
	/** Показать межстраничную рекламу */
	void show(CommonInterstitialCallback callback);
}

// Stand-in for the maker's own com.sevigny.deployment library, which is unavailable; written for this project.
package com.sevigny.deployment;

/**
 * App-store links (the store app's URI and the web URL) of the apps the settings point to.
 */
public class Market {

	private static final String MARKET_URI = "market://details?id=";
	private static final String MARKET_URL = "https://play.google.com/store/apps/details?id=";

	public String getMarketUriK9Mail() {
		return MARKET_URI + "com.fsck.k9";
	}

	public String getMarketUrlK9Mail() {
		return MARKET_URL + "com.fsck.k9";
	}

	public String getMarketUriKaitenMail() {
		return MARKET_URI + "com.kaitenmail";
	}

	public String getMarketUrlKaitenMail() {
		return MARKET_URL + "com.kaitenmail";
	}

	public String getMarketUriNotifyPlus() {
		return MARKET_URI + "apps.droidnotifyplus";
	}

	public String getMarketUrlNotifyPlus() {
		return MARKET_URL + "apps.droidnotifyplus";
	}

	public String getMarketUriPro() {
		return MARKET_URI + "apps.droidnotifypro";
	}

	public String getMarketUrlPro() {
		return MARKET_URL + "apps.droidnotifypro";
	}

}

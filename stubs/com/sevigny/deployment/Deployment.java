// Stand-in for the maker's own com.sevigny.deployment library, which is unavailable; written for this project.
package com.sevigny.deployment;

/**
 * The store this build is deployed to.
 */
public class Deployment {

	public static Market getMarket() {
		return new Market();
	}

}

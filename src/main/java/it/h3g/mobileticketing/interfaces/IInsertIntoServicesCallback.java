/*
 * Single-method callback that delivers a boolean outcome.
 */
package it.h3g.mobileticketing.interfaces;

public interface IInsertIntoServicesCallback {
	public void onResult(boolean result);
}

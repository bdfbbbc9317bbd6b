package it.h3g.mobileticketing.interfaces;

/**
 * Interface that delivers the result of an alert dialog
 */
public interface IAlertListener {
	/**
	 * Method that handles the result of the alert dialog
	 *
	 * @param requestCode Integer
	 */
	public void onResult(int requestCode);
}

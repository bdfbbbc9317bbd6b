package it.h3g.mobileticketing.interfaces;

import android.view.View;

/**
 * Callback fired when home data reloads, passing the view involved.
 */
public interface IHomeListener
{
	/**
	 * Interfaccia per la callback al ricaricamento dei dati in Home
	 *
	 * @param view
	 */
	void onResult(View view);
}

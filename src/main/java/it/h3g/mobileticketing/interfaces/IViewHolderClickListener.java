package it.h3g.mobileticketing.interfaces;

import android.view.View;

public interface IViewHolderClickListener {

	/**
	 * click su una view della recycler view
	 *
	 * @param position
	 * @param view
	 */
	public void onItemClick(int position, View view);

	/**
	 * long click su una view della recycler view
	 *
	 * @param position
	 * @param view
	 */
	public void onItemLongClick(int position, View view);
}

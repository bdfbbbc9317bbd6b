/*
 * Operations a hosting activity offers its fragments: opening a fragment class with optional
 * arguments, launching a web fragment, setting a visibility.
 */
package it.h3g.mobileticketing.interfaces;

import android.os.Bundle;
import android.support.annotation.Nullable;

public interface IActivityCommunication {


	public void openFragment(Class<?> cls, @Nullable Bundle bundle);
	public void launchWebFragment(String url, String title);
	public void setPbVisibility(int visibility);

}

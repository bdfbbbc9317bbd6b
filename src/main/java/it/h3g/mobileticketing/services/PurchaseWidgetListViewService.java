/*
 * Supplies the rows of a remote collection view through a StackRemoteViewsFactory built from the
 * application context and the request intent.
 */
package it.h3g.mobileticketing.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class PurchaseWidgetListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}

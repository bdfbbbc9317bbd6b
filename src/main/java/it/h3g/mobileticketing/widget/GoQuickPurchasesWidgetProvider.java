/*
 * Drives a home-screen widget that shows purchases in a list whose rows come from
 * PurchaseWidgetListViewService. onEnabled starts one shared AppWidgetAlarm when the first widget
 * appears, and onDisabled stops it when the last one goes. onReceive sends the custom update
 * broadcast, when it carries a valid widget id, into onUpdate for that single widget, which
 * rebuilds its RemoteViews and refreshes the list. When widgets are deleted, their pending
 * broadcasts are cancelled using the data URIs kept per widget id in a static map.
 */
package it.h3g.mobileticketing.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.services.PurchaseWidgetListViewService;

import java.util.HashMap;

public class GoQuickPurchasesWidgetProvider extends AppWidgetProvider {

	/**
	 * Action of the per-widget refresh broadcast; onReceive checks for it, and cancelAlarmManager
	 * sets it so the cancel request matches the pending one.
	 */
	static final String UPDATE_PURCHASES_WIDGET = "it.h3g.mobileticketing.UPDATE_PURCHASES_WIDGET";

	/**
	 * Static, so it lives only as long as the process; onDisabled copes with it being null.
	 */
	static AppWidgetAlarm appWidgetAlarm;
	
	/**
	 * Data URI per widget id; PendingIntent matching compares data but not extras, so this is what
	 * tells one widget's pending broadcast from another's.
	 */
	private static HashMap<Integer, Uri> uris = new HashMap<Integer, Uri>();

	@Override
	public void onEnabled(Context context) {
		
		Log.d("PurchasesWidgetProvider", "onEnabled");
		
		// When the first widget is created, Start the Alarm Manager for automatic updates
	  	super.onEnabled( context );
 			
	  	// Application context, so the alarm does not keep the short-lived receiver context.
	  	appWidgetAlarm = new AppWidgetAlarm( context.getApplicationContext() );
	  	
	    appWidgetAlarm.startAlarm();	  	
	}

	@Override
	public void onDisabled(Context context) {
		// When all the widgets are deleted, Stop the Alarm Manager
	  super.onDisabled( context );
	    
	  	// If the process restarted since onEnabled, the static field is null, so an instance is
	  	// built just to call stopAlarm.
	  	if ( appWidgetAlarm == null ) {
	  		appWidgetAlarm = new AppWidgetAlarm( context.getApplicationContext() );
	  	}
	  	
	    appWidgetAlarm.stopAlarm();
	}

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            cancelAlarmManager(context, appWidgetId);
        }
    }

    protected void cancelAlarmManager(Context context, int appWidgetId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, GoQuickPurchasesWidgetProvider.class);
        intent.setAction(UPDATE_PURCHASES_WIDGET);
        // With no entry for this id, the data is null.
        intent.setData(uris.get(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Request code 0 and the same action, component and data must match the scheduled
		// PendingIntent, or nothing is cancelled.
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Log.d("cancelAlarmManager", "Cancelled Alarm. Action = " + intent.getAction() + " URI = " + uris.get(appWidgetId));
        // Removed only after logging, so the log still shows the URI.
        uris.remove(appWidgetId);
	}
	
	@Override
	public void onUpdate( final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		 	
      	Log.d("PurchasesWidgetProvider", "onUpdate");
	      	
			 for (int i = 0, N = appWidgetIds.length; i < N; i++) {
				    final int appWidgetId = appWidgetIds[i];
				    
				    // Create a remote views object instance
				    RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.purchases_widget);
					
					// populate the widget views with ListView
					Intent serviceIntent = new Intent(context, PurchaseWidgetListViewService.class);
					// The widget's own id, so each widget's intent differs from another's.
					serviceIntent.putExtra("Id", appWidgetId);
					serviceIntent.putExtra("appname", context.getResources().getString(R.string.app_name));
					// Unique data so each widget gets its own adapter intent
					serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
					widget.setRemoteAdapter(R.id.lv, serviceIntent);

					//Form the intent
					Intent i_updateWidget = new Intent( context, GoQuickPurchasesWidgetProvider.class );
					i_updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					i_updateWidget.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );
					
		            // Instruct the widget manager to update the widget
		           appWidgetManager.updateAppWidget( appWidgetId, widget );
		           // Makes the list service reload its data even when the adapter intent is
		           // unchanged.
		           appWidgetManager.notifyAppWidgetViewDataChanged( appWidgetId, R.id.lv );
		}
		 
    	Log.d("PurchasesWidgetProvider", "onUpdate finish");
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d("PurchasesWidgetProvider", "onReceive: " + action);
        
        if (action.equals(UPDATE_PURCHASES_WIDGET)) {

    		// A missing extra yields INVALID_APPWIDGET_ID.
    		int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    	      Log.d("PurchasesWidgetProvider", "onReceive: " + appWidgetId + ", " + AppWidgetManager.INVALID_APPWIDGET_ID );

    	    	if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                super.onReceive(context, intent);
            else {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                // Wraps the one id, for example 7 becomes {7}, so only that widget is rebuilt.
                int id[] = {appWidgetId};
                onUpdate(context, mgr, id);
            } 
        } else {
            super.onReceive(context, intent);
        }
    }
}

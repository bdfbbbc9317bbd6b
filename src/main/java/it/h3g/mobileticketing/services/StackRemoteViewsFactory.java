/*
 * Feeds a home-screen widget list with the user's confirmed purchases. onDataSetChanged reloads
 * them from DBHelper into mAcquisti, getCount sizes the list from that field, and getViewAt builds
 * one row per position. Each row looks up the purchase's service item and its parent service
 * through ServicesContentManager. It then fills in an icon, a name, a description and, on the
 * expiry day only, a countdown. Rows depend on onDataSetChanged having run first; until then
 * mAcquisti is null and the count is zero.
 */
package it.h3g.mobileticketing.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Factory class used to populate the ListView with the Acquisti informations
 */
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;

    private int mAppWidgetId;

    private List<DBHelper.Acquisti> mAcquisti;

    public StackRemoteViewsFactory(Context context, Intent intent) {

        Log.d("PurchaseWidgetListServi", "Constructor");

        mContext = context;
        // The widget id is read from the launching intent and falls back to INVALID_APPWIDGET_ID
        // when the extra is missing.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        Log.d("PurchaseWidgetListServi", "onCreate");
    }

    @Override
    public void onDataSetChanged() {
        Log.d("PurchaseWidgetListServi", "onDataSetChanged");
        mAcquisti = new ArrayList<>();
        // The query result replaces the whole list and may be null, which getCount and the log
        // below both tolerate by treating it as empty.
        mAcquisti = DBHelper.getInstance(mContext)
                .getConfirmedPurchasedServices();

        Log.d("PurchaseWidgetListServi", "onDataSetChanged " + ((mAcquisti != null) ? mAcquisti.size() : "mAcquisti is null"));
    }

    @Override
    public void onDestroy() {
        //Nothing to do
    }

    @Override
    public int getCount() {
        // Zero rows when no data set has been loaded yet or the query returned null.
        return ((mAcquisti != null) ? mAcquisti.size() : 0);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Log.d("PurchaseWidgetListServi", "getViewAt " + position);
        RemoteViews view = null;
        try {

            view = new RemoteViews(mContext.getPackageName(),
                    R.layout.purchased_widget_info_list_item);

            // Any failure in these lookups or in the row building below, such as a position
            // outside the list, is caught at the end and yields a null row.
            ServiceItem serviceItem = ServicesContentManager.getServiceItemForId(mContext, Long.valueOf(mAcquisti.get(position).getServiceItemId()));

            if (serviceItem != null) {
                Log.d("PurchaseWidgetListServi", "getViewAt " + position + " ServiceItem is not null with id " + mAcquisti.get(position).getServiceItemId());

                Service service = ServicesContentManager.getServicesForId(mContext, serviceItem.getService().intValue());

                Calendar now = Calendar.getInstance();
                Calendar expireDate = Calendar.getInstance();

                now.setTime(new Date(System.currentTimeMillis()));
                // Expiry is the purchase time plus the item's duration interval in seconds, e.g. a
                // purchase at 10:00:00 with interval 5400 expires at 11:30:00.
                expireDate.setTime(mAcquisti.get(position).getTimeAsDate());
                expireDate.add(Calendar.SECOND, serviceItem.getDuration().getInterval().intValue());


                // The countdown is set only when expiry falls on the same calendar year and day of
                // year as now, in the device's default time zone; otherwise the time field keeps
                // its layout default.
                boolean checkDate = now.get(Calendar.YEAR) == expireDate.get(Calendar.YEAR) &&
                        now.get(Calendar.DAY_OF_YEAR) == expireDate.get(Calendar.DAY_OF_YEAR);

                if (checkDate) {

                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(expireDate.getTime()
                            .getTime() - now.getTime().getTime());
                    // The remaining seconds become a Date counted from the epoch and are formatted
                    // in GMT, so HH:mm:ss shows the duration itself rather than a local clock
                    // time: 3725 seconds prints 01:02:05.
                    Date date = new Date(diffInSec * 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    int diffMinutes = (int)(diffInSec / 60);
                    int diffHours = diffMinutes / 60;
                    int diffSec = (int)(diffInSec - (diffMinutes * 60));
                    Log.d("PurchaseWidgetListServi", "diffInSec " + diffInSec + " - diffMinutes " + diffMinutes + " - diffHours " + diffHours + " - diffSec " + diffSec);
                    String tv = "";
                    if(diffHours > 0)
                        tv += "" + diffHours + ":";
                    tv += "" + diffMinutes + ":";
                    tv += "" + diffMinutes + ":";
                    tv += "" + diffSec;
                    view.setTextViewText(R.id.tv_time_remaining, "" + sdf.format(date));
                }


                if (service != null) {

                    Log.d("PurchaseWidgetListServi", "getViewAt " + position + " Service is not null with id " + serviceItem.getService().intValue());

                    // The icon defaults to the bus image, and the service type is matched
                    // case-insensitively against the enum texts, so any type other than parking,
                    // ztl or recharging keeps the default.
                    int imageRes = R.drawable.ico_bus;
                    if (service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.PARKING.toString())) {
                        imageRes = R.drawable.ico_parcheggio;
                    }
                    else if (service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.ZTL.toString())) {
                        imageRes = R.drawable.ico_ztl;
                    }
                    else if (service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.RECHARGING.toString())) {
                        imageRes = R.drawable.ico_sosta_con_ricarica;
                    }
                    view.setImageViewResource(R.id.iv, imageRes);

                    view.setTextViewText(R.id.tv1, service.getName());
                    view.setTextViewText(R.id.tv2, serviceItem.getDescription());
                }
                else {
                    Log.d("PurchaseWidgetListServi", "getViewAt " + position + " Service is null with id " + serviceItem.getService().intValue());
                }
            }
            else {
                Log.d("PurchaseWidgetListServi", "getViewAt " + position + " ServiceItem is null with id " + mAcquisti.get(position).getServiceItemId());
            }


        }
        catch (Exception e)
        {
            // A failure while building the row returns null instead of a partly filled view.
            Log.d("PurchaseWidgetListServi", "getViewAt " + position + " Exception " + e);
            return null;
        }

        return view;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, which hasStableIds below declares stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}

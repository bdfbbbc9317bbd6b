/*
 * Shows the ticket items of one "ticketing" service, found by the name and title passed in through
 * setArguments, and lets the user search them, star favourites and buy a ticket by SMS.
 * onViewCreated loads the Service, builds the header (logo, contact icons, first-run tutorial) and
 * attaches the inner adapter. The adapter's filter swaps the Service's item list for the subset
 * that matches the query. A tap on a buy button disables that button and checks that the item has
 * a zone with SMS text. It then checks whether app data is current, syncing through
 * DownloadDataManager and asking the user first if not. Finally it asks for a code in
 * showCodeAlert or goes on to sendSms.
 */
package it.h3g.mobileticketing.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.Zone;
import it.h3g.mobileticketing.GoQuickApplication;
import it.h3g.mobileticketing.MyFirebaseAnalytics;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.network.DownloadDataManager;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * title and service_name are filled only by setArguments and must be set before onViewCreated,
 * because both the first load and each reload use them as lookup keys.
 */
public class TrasportiUrbaniFragment extends Fragment {
	private RecyclerView rv_trasporti;
	private TextView tv_title;
	private SearchView searchView;
	private View v_search_line;
	/**
	 * Passed in the city position of the service lookup, and also shown as the toolbar text in
	 * onResume.
	 */
	private String title;
	private String service_name;
	/**
	 * Reloads the adapter from the content manager on a content change; it is built only when a
	 * service was found.
	 */
	private IServicesContentManagerObservable serviceListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.trasporti_urbani_fragment_layout, container, false);
	}
	
	@Override
	public void onViewCreated(final View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		rv_trasporti = (RecyclerView) v.findViewById(R.id.rv_trasporti);
		searchView = (SearchView) v.findViewById(R.id.sv);
		v_search_line = v.findViewById(R.id.v_search_line);
		v_search_line = v.findViewById(R.id.v_search_line);
		tv_title = (TextView)v.findViewById(R.id.tv_title);
		
		// Runs before any adapter exists; the query listener checks for a null adapter, so typing
		// before a service loads does nothing.
		setSearchView();
		
		// Lets the RecyclerView skip measuring itself again when only its items change.
		rv_trasporti.setHasFixedSize(true);
		
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		rv_trasporti.setLayoutManager(llm);
		
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_trasporti.getContext(), llm.getOrientation());
		rv_trasporti.addItemDecoration(dividerItemDecoration);
		
		// Returns null when no ticketing service matches; then the list stays empty and none of
		// the header, search or tutorial setup below runs.
		final Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(),
				"ticketing", service_name, title);
		if (service != null) {
			checkSearchViewPresence(service);
			TrasportiRecyclerViewAdapter trasportiRecyclerViewAdapter = 
					new TrasportiRecyclerViewAdapter(getActivity(), service);
			rv_trasporti.setAdapter(trasportiRecyclerViewAdapter);
			
			serviceListener = new IServicesContentManagerObservable() {
				@Override
				public void onContentChange(@Nullable String contentViewType) {
					// The cast relies on the adapter set above still being a
					// TrasportiRecyclerViewAdapter when a change is reported.
					TrasportiRecyclerViewAdapter adapter = (TrasportiRecyclerViewAdapter)rv_trasporti.getAdapter();
					adapter.notifyThatDataSetChanged();
				}
			};
			
			final TextView tv = (TextView)v.findViewById(R.id.tv_logo);
			final String text = service.getName();
			// With an icon, Glide loads the logo and the name text stays empty unless loading
			// fails; without an icon, only the name text is shown.
			if (service.getIcon() != null && !service.getIcon().isEmpty()) {
				Glide.with(getActivity())
					.load(Utils.buildAssetUrl(getActivity(),service.getIcon()))
					.asBitmap()
					.placeholder(R.color.colorTransparent)
					.listener(new RequestListener<String, Bitmap>() {
								@Override
								public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
									// show the service name when the icon can't be loaded
									tv.setText(text);
									// Returning false lets Glide go on with its normal error
									// handling after the name has been set.
									return false;
								}

								@Override
								public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
									// Returning false lets Glide put the bitmap into the ImageView
									// as usual.
									return false;
								}
								
					}).into((ImageView)v.findViewById(R.id.iv_logo));
			} else {
				tv.setText(text);
			}
			
			setHeaderImageViews(service, v);
			
			// All three must hold: a non-empty info URL, no earlier showing for this service id,
			// and a network connection. The flag is saved before the delay, so the tutorial is not
			// retried if the fragment goes away during it.
			if (service.getInfo()!=null && !service.getInfo().isEmpty() &&
					!ServicesContentManager.isTutorialShown(getActivity(), service.getId())
					&& Utils.connectionStatus(getActivity())) {
				// Shows tutorial only first time on fragment startup
				ServicesContentManager.setIsTutorialShown(getActivity(), service.getId(), true);
				
				final String info = service.getInfo();

				// The Timer fires on a background thread, so the tutorial is posted to the UI
				// thread. If the fragment is detached within 350 ms, there is no activity and the
				// tutorial is not opened. The timer is cancelled so its thread ends.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
			        @Override
			        public void run() {
			            timer.cancel();
			            Activity activity = getActivity();
			            if (activity == null)
			                return;
			            activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showTutorial(info);
							}
						});
			        }
			    }, 350L);
			}
		}
	}

	/**
	 * Shows or hides the searchView based on number of items in recyclerview.
	 * @param service
	 */
	private void checkSearchViewPresence(Service service) {
		// Check we have more than 4 elements for searchview allowing
		if (service != null && service.getItems() != null && service.getItems().size() > 4) {
			// Acts only when the state changes, so repeated calls with the same count do not touch
			// the layout again. With 5 items, the bar appears and the title gets a 10 dp top
			// margin. With 4 or fewer items, or a null service or item list, the bar is hidden and
			// the margin is set to 0.
			if (searchView.getVisibility() == View.GONE) {
				searchView.setVisibility(View.VISIBLE);
				v_search_line.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv_title.getLayoutParams();
				lp.topMargin = (int) Utils.dp2px(getActivity(), 10);
				tv_title.setLayoutParams(lp);
			}
		} else {
			if (searchView.getVisibility() == View.VISIBLE) {
				searchView.setVisibility(View.GONE);
				v_search_line.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv_title.getLayoutParams();
				lp.topMargin = (int) Utils.dp2px(getActivity(), 0);
				tv_title.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Open a fragment that show help tutorial info text
	 * @param info
	 */
	private void showTutorial(String info) {
		// The info field is turned into an online asset URL and handed to WebViewTutorialFragment
		// under the key "info".
		Bundle b = new Bundle();
		b.putString("info", 
				Utils.buildAssetUrlOnline(getActivity(), info));
		
		GoQuickApplication.getCurrentCommunicationActivityListener().openFragment(WebViewTutorialFragment.class, b);
	}
	
	/**
	 * Shared by the four header icons. Each icon's tag holds the value stored in
	 * setHeaderImageViews, and a null tag shows a toast instead of the action.
	 */
	private OnClickListener headerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_sito:
				if (v.getTag() == null) {
					Toast.makeText(getActivity(), 
							getString(R.string.toast_message_sito_absent), Toast.LENGTH_SHORT).show();
				} else {
					// Web and info tags are both opened as online asset URLs in the app's web
					// fragment; the mail tag goes to Utils.sendEmail and the telephone tag to
					// Utils.openDialer.
					GoQuickApplication.getCurrentCommunicationActivityListener().
					launchWebFragment(Utils.buildAssetUrlOnline(getActivity(), (String)v.getTag()),null);
				}
				break;
			case R.id.iv_mail:
				if (v.getTag() == null) {
					Toast.makeText(getActivity(), 
							getString(R.string.toast_message_mail_absent), Toast.LENGTH_SHORT).show();
				} else {
					Utils.sendEmail(getActivity(), (String)v.getTag());
				}
				break;
			case R.id.iv_info:
				if (v.getTag() == null) {
					Toast.makeText(getActivity(), 
							getString(R.string.toast_message_info_absent), Toast.LENGTH_SHORT).show();
				} else {
					GoQuickApplication.getCurrentCommunicationActivityListener().
					launchWebFragment(Utils.buildAssetUrlOnline(getActivity(), (String) v.getTag()),null);
				}
				break;
			case R.id.iv_telefono:
				if (v.getTag() == null) {
					Toast.makeText(getActivity(), 
							getString(R.string.toast_message_telephone_absent), Toast.LENGTH_SHORT).show();
				} else {
					Utils.openDialer(getActivity(), (String) v.getTag());
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Each contact icon is kept only when its field is non-null and non-empty; the value goes into
	 * the view tag that headerClickListener reads. Empty fields hide the icon with GONE, so a
	 * service with only web and phone shows two icons.
	 */
	private void setHeaderImageViews(Service service, View v) {
		if (service.getWeb() != null && !service.getWeb().isEmpty()) {
			v.findViewById(R.id.iv_sito).setTag(service.getWeb());
			v.findViewById(R.id.iv_sito).setOnClickListener(headerClickListener);
		} else
			v.findViewById(R.id.iv_sito).setVisibility(View.GONE);
		
		
		if (service.getEmail() != null && !service.getEmail().isEmpty()) {
			v.findViewById(R.id.iv_mail).setTag(service.getEmail());
			v.findViewById(R.id.iv_mail).setOnClickListener(headerClickListener);
		} else
			v.findViewById(R.id.iv_mail).setVisibility(View.GONE);
		
		
		if (service.getInfo() != null && !service.getInfo().isEmpty()) {
			v.findViewById(R.id.iv_info).setTag(service.getInfo());
			v.findViewById(R.id.iv_info).setOnClickListener(headerClickListener);
		} else
			v.findViewById(R.id.iv_info).setVisibility(View.GONE);
		
		
		if (service.getTelephone() != null && !service.getTelephone().isEmpty()) {
			v.findViewById(R.id.iv_telefono).setTag(service.getTelephone());
			v.findViewById(R.id.iv_telefono).setOnClickListener(headerClickListener);
		} else
			v.findViewById(R.id.iv_telefono).setVisibility(View.GONE);
	}
	
	
	@Override
	public void setArguments(Bundle bundle) {
		// A null bundle or a missing key leaves the earlier value in place rather than clearing
		// it.
		super.setArguments(bundle);
		
		if (bundle != null) {
			String value = bundle.getString("title", null);
			if (value != null) {
				title = value;
			}
			
			value = bundle.getString("name", null);
			if (value != null) {
				service_name = value;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (title != null) {
			// Assumes the host is an AppCompatActivity whose action bar has a custom view
			// containing tv_title.
			View toolbar = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
			TextView tv = (TextView)toolbar.findViewById(R.id.tv_title);
			tv.setText(title);
		}
		
		// Clearing focus stops the search field from holding focus when the fragment comes back
		// into view.
		if (searchView != null)
			searchView.clearFocus();
	}
	
	/**
	 * Restyles the SearchView by looking up its inner children through the support library ids
	 * search_src_text, search_mag_icon and search_edit_frame. The casts below depend on those
	 * children having these view types.
	 */
	private void setSearchView() {
		final AutoCompleteTextView autoComplete = 
				(AutoCompleteTextView)searchView.findViewById(R.id.search_src_text);
		ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
		searchIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the magnifier focuses the text field directly.
				autoComplete.requestFocus();
			}
		});
		
		// The same view as autoComplete, fetched again as a TextView.
		TextView tv = (TextView) searchView.findViewById(R.id.search_src_text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);

		searchView.setPadding(0, 0, 0, 0);
		autoComplete.setPadding(0, 0, 0, 0);
		tv.setPadding(1, 0, 1, 0);
				
		LinearLayout frame = (LinearLayout)searchView.findViewById(R.id.search_edit_frame);
		frame.setPadding(0, 0, 0, 0);
		((LinearLayout.LayoutParams)frame.getLayoutParams()).topMargin = 0;
		((LinearLayout.LayoutParams)frame.getLayoutParams()).bottomMargin = 0;
		frame.setBottom(0);
		frame.setTop(0);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; results
				// already update as the user types.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				try {
					// Each change runs the adapter's filter: matching happens off the UI thread
					// and the result is published back on it. Any exception is swallowed, so a
					// failed filter leaves the list as it was.
					if (rv_trasporti.getAdapter() != null) {
						((TrasportiRecyclerViewAdapter)rv_trasporti.getAdapter()).getFilter().filter(newText);
					}
				} catch(Exception e) {
				}
				// Returning true marks the text change as handled.
				return true;
			}
		});
		
		// move the search icon after the input field
		ViewGroup searchParent = (ViewGroup) searchIcon.getParent();
		searchIcon.setImageResource(R.drawable.cerca);
		searchIcon.setPadding(0, 0, 0, 0);
		searchParent.setPadding(0, 0, 0, 0);
		searchParent.removeView(searchIcon);
		// addView with no index appends, which is what puts the icon after the input field.
		searchParent.addView(searchIcon);
	}

	
	
	/**
	 * objects holds the Service whose current item list the rows show, and the filter replaces
	 * that list. originalObjects is the unfiltered copy taken at construction or reload, and every
	 * search runs over it. Row positions always index objects.getItems(), so they refer to the
	 * filtered list.
	 */
	class TrasportiRecyclerViewAdapter extends RecyclerView.Adapter<TrasportiRecyclerViewAdapter.TrasportiViewHolder>
			implements	Filterable{
		private Service objects;
		private List<ServiceItem> originalObjects;
		private Context context;
		private IViewHolderClickListener clickListener;


		public TrasportiRecyclerViewAdapter(
				Context context,
				final Service objects) {
			this.objects = objects;
			// Copied so that filtering, which replaces objects' items with a subset, does not
			// shrink the search source; objects.getItems() must be non-null here.
			this.originalObjects = new ArrayList<>(objects.getItems());
			this.context = context;

			// Receives each click a view holder forwards; only a click on the buy button starts
			// the purchase flow, and other views pass through with no effect here.
			clickListener = new IViewHolderClickListener() {
				@Override
				public void onItemClick(final int position, final View v) {
					Log.d("TrasportiRecyclerViewAd", "onItemClick " + position);
					if (v.getId() == R.id.b_acquista) {
						final Button b_acquista = (Button) v;
						// Disabled at once so that a second tap cannot start another purchase; the
						// alerts and steps below make it clickable again when they end.
						b_acquista.setClickable(false);

						try {
							// si verifica se ZoneId è disponibile
							ServiceItem si = ServicesContentManager.getServiceItemForId(getActivity(),
									objects.getItems().get(position).getId());
							// No zone, or an empty SMS text on the first zone, means the ticket
							// cannot be bought, so the button is only re-enabled once the alert is
							// dismissed.
							if (si != null && (si.getZone() == null || si.getZone().getZones() == null || si.getZone().getZones().isEmpty()
									|| si.getZone().getZones().get(0).getSmstext().equalsIgnoreCase(""))) {
								Utils.showAlert(getActivity(), null,
										getString(R.string.alert_message_biglietto_non_disponibile),
										R.string.alert_ok, -1,
										new IAlertListener() {
											@Override
											public void onResult(int which) {
												b_acquista.setClickable(true);
											}
										});
							} else {
							GoQuickApplication app = (GoQuickApplication) (getActivity().getApplicationContext());
							// Current data goes straight to buyService; otherwise the user is
							// asked to download fresh data first.
							if (app.isDataUpdated()) {
								buyService(objects, position, v);
							} else {
								// Alert for data update
								Utils.showAlert(getActivity(),
										getString(R.string.alert_title_update_required),
										getString(R.string.alert_message_update_required),
										R.string.alert_yes, R.string.alert_no,
										new IAlertListener() {
											@Override
											public void onResult(int which) {
												// A positive value is treated as the Yes button here
												// and in the other alerts.
												if (which > 0) {
													// update data for selected item and service.
													syncData(objects, position, v);
												} else {
													b_acquista.setClickable(true);
												}
											}
										});
							}
							}
						} catch (Exception e) {
							// Any exception in the checks above, such as an index out of range
							// after the list changed, only re-enables the button.
							b_acquista.setClickable(true);
						}
					}
				}

				@Override
				public void onItemLongClick(int position, View v) {
					Log.d("TrasportiRecyclerViewAd", "onItemLongClick " + position);
				}
			};
		}

		/**
		 * Shows an indeterminate progress dialog, hands the service, position and button to the
		 * DownloadDataManager singleton, then starts the sync. The listener gets the same three
		 * values back in onCompleted. The dialog is built inside a try so that failing to show it
		 * does not stop the download.
		 */
		void syncData(final Service service, final int position, final View v) {
			ProgressDialog progressDialog = null;
			try {
				progressDialog = new ProgressDialog(context);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage("Download dati aggiornati in corso...");
				progressDialog.show();
			} catch (Exception e) {
			}
			DownloadDataManager ddm = DownloadDataManager.getInstance(context);
			ddm.setService(service);
			ddm.setPosition(position);
			ddm.setView(v);

			final ProgressDialog finalProgressDialog = progressDialog;
			ddm.setDownloadDataManagerListener(new DownloadDataManager.DownloadDataManagerListener() {
				@Override
				public void onCompleted(boolean result, Service service, int position, View v) {

					try {
						// The dialog is null if it could not be created, and dismiss may also fail
						// if its window is gone, so any error here is ignored.
						finalProgressDialog.dismiss();
					} catch (Exception e) {
					}

					if (result) {
						ServiceItem si = null;
						// The item is looked up again by id in the new data. Any failure,
						// including a position beyond the list, leaves si null and is handled as
						// an item that no longer exists.
						try {
							si = ServicesContentManager.getServiceItemForId(TrasportiUrbaniFragment.this.getActivity(),
									service.getItems().get(position).getId());
						} catch (Exception e) {
						}

						if (si == null) {
							// ServiceItem is not more availble
							Utils.showAlert(context, "Dati scaricati", "Dati scaricati servizio non più disponibile");
							// Reloads the list from the content manager so the missing item
							// disappears from view.
							TrasportiRecyclerViewAdapter adapter = (TrasportiRecyclerViewAdapter)rv_trasporti.getAdapter();
							adapter.notifyThatDataSetChanged();
							if (v instanceof Button)
								((Button)v).setClickable(true);
						} else {
							// ServiceItem is availble
							buyService(service, position, v);
						}
					} else {
						Utils.showAlert(context,
								context.getString(R.string.alert_title_no_data_updated),
								context.getString(R.string.alert_message_no_data_updated));
						// Enable button if was waiting for data synch
						if (v instanceof Button)
							((Button)v).setClickable(true);
					}
				}
			});
			ddm.syncData();
		}

		void buyService(final Service service, final int position, final View v) {
			// Buys only when the service has info and an SMS number and the item's first zone has
			// non-empty SMS text. Otherwise the user is told and the button is enabled again.
			if (service.getInfo() != null && service.getSms() != null
					&& service.getItems().get(position).getZone() != null
					&& service.getItems().get(position).getZone().getZones() != null
					&& service.getItems().get(position).getZone().getZones().size() > 0
					&& !service.getItems().get(position).getZone().getZones().get(0).getSmstext().isEmpty()
					&& !service.getSms().isEmpty())
			{
				// Passing null for the last two arguments builds the text from the zone's template
				// alone.
				String message = Utils.buildSmsText(service.getItems().get(position).getZone().getZones().get(0)
						.getSmstext(), null, null);
				// A null SMS text aborts the purchase the same way.
				if (message == null) {
					Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
					if (v instanceof Button)
						((Button) v).setClickable(true);
					return;
				}

				// A "<codice>" placeholder means the user must type a code, so showCodeAlert
				// builds the final text. Otherwise sendSms sends the text as built.
				if (message.contains("<codice>")) {
					showCodeAlert(service, service.getSms(), service.getSender(), message,
							service.getItems().get(position).getId().intValue(),
							service.getItems().get(position).getZone().getZones().get(0).getId().intValue(),
							v);
				} else {
					sendSms(position, v);
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
				if (v instanceof Button)
					((Button) v).setClickable(true);
			}
		}

		/**
		 * Rebuilds the SMS text for the item at position and either sends it inside the app after
		 * a Yes/No confirmation, or opens the system SMS app. It reads the first zone without
		 * checks, so it relies on buyService having checked the zone list.
		 */
		void sendSms(final int position, final View v) {
			final String smstext = Utils.buildSmsText(objects.getItems().get(position)
					.getZone().getZones().get(0)
					.getSmstext(), null, null);

			// The confirmation text is the msg_alert_acquisto format filled with the destination
			// number and the SMS text.
			String message = String.format(getString(R.string.msg_alert_acquisto), objects.getSms(), smstext);

			// Check se impostata l'opzione SMS Managed
			SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
			// Defaults to false, so without the preference the external SMS app path is taken.
			boolean sms_managed = sp.getBoolean("manage_sms", false);

			if (sms_managed) {

				Utils.showAlert(getActivity(), getString(R.string.app_name), message, R.string.alert_yes,
						R.string.alert_no,
						new IAlertListener() {
							@Override
							public void onResult(int which) {
								if (which > 0) {
									// The boolean result decides whether the analytics event and
									// the "sent" alert follow.
									boolean smsSent = Utils.sendSms(getActivity(), objects.getSms(),
											objects.getSender(), smstext, null, null, objects.getItems().get(position).getId().intValue(),
											objects.getItems().get(position).getZone().getZones().get(0).getId().intValue(),
											null, 1000);
									// reset button clickability
									if (v instanceof Button)
										((Button) v).setClickable(true);

									if (smsSent) {
										// Logs the purchase with the service's type, city and name
										// and the item's description.
										MyFirebaseAnalytics.getInstance(context).logEvent("buy_ticket_android",
												objects.getType(),
												objects.getCity(),
												objects.getName(),
												objects.getItems().get(position).getDescription(),
												"", "", "ok");

										// Show alert only if the sms was sent
										Utils.showAlert(getActivity(),
												null,
												getString(R.string.alert_message_sms_sent),
												R.string.alert_ok, -1,
												new IAlertListener() {
													@Override
													public void onResult(int resultCode) {
													}
												});
									}

								} else {
									// reset button clickability
									if (v instanceof Button)
										((Button) v).setClickable(true);
								}
							}
						});
			} else {
				// reset button clickability
				if (v instanceof Button)
					((Button) v).setClickable(true);

				// The sms: URI carries the number and sms_body pre-fills the text; the user still
				// sends it from that app, which is why the button was re-enabled just before.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + objects.getSms()));
				i.putExtra("sms_body", smstext);
				startActivity(i);
			}
		}

		@Override
		public TrasportiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View v = LayoutInflater.from(context).inflate(R.layout.trasporti_urbani_card_layout, parent, false);

			TrasportiViewHolder cvh = new TrasportiViewHolder(v);

			// Logged at inflation time, before layout, so the item view's height here is usually
			// still zero.
			Log.d("TrasportiRecyclerViewAd", "altezze " + v.getHeight() + ", " + parent.getHeight() / 2);

			return cvh;
		}

		@Override
		public void onBindViewHolder(TrasportiViewHolder holder, int position) {

			holder.getTvTitle().setText(objects.getItems().get(position).getDescription());
			// Every row shows the same cost message, read from the stored info in DBHelper.
			holder.getTvDescription().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
			// The duration description is appended directly after the tv_durata2 label.
			holder.getTvSubtitle().setText(getResources().getString(R.string.tv_durata2) + 
					objects.getItems().get(position).getDuration().getDescription());
			if (objects.getItems().get(position).getZone() != null && objects.getItems().get(position).getZone().getZones() != null&&
				objects.getItems().get(position).getZone().getZones().size() >0){
				// The price is the first zone's price, formatted by
				// Utils.doubleToItalianRappresentation, followed by a space and the item's
				// currency.
				holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation(objects.getItems().get(position).getZone().getZones().get(0).getPrice()) +
						" " + objects.getItems().get(position).getCurrency());
		}

			
			// Like the price lines above, the first zone is read only when the item has one. The
			// star is set either way, so a recycled holder does not keep another row's star.
			if (objects.getItems().get(position).getZone() != null && objects.getItems().get(position).getZone().getZones() != null &&
				objects.getItems().get(position).getZone().getZones().size() > 0 &&
				isInFavourites(objects.getItems().get(position).getId(),objects.getItems().get(position).getZone().getZones().get(0).getId())) {
				holder.getIv().setImageResource(R.drawable.star_orange_full);
				// This tag mirrors the star state, and the holder's onClick reads and flips it.
				holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
			} else {
				holder.getIv().setImageResource(R.drawable.star_orange);
				holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, false);
			}
		}

		@Override
		public int getItemCount() {
			// A null service or item list counts as an empty list.
			if (objects == null || objects.getItems() == null)
				return 0;
			else
				return objects.getItems().size();
		}

		/**
		 * Refresh data and show new set
		 */
		public void notifyThatDataSetChanged() {
			// Reloads the service from the content manager, which replaces the filtered list.
			// originalObjects is rebuilt from it, so later searches run over the reloaded items.
			objects = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(),"ticketing", service_name, title);
			if (objects != null && objects.getItems() != null)
				originalObjects = new ArrayList<>(objects.getItems());
			// Runs again because the reloaded count may cross the four-item threshold.
			checkSearchViewPresence(objects);
			notifyDataSetChanged();
		}
		
		private boolean isInFavourites(Long idItem,Long idZona) {
			// Asks DBHelper whether this item and zone pair is a favourite, with the ids narrowed
			// to int and null as the third argument, as putFavouriteService uses.
			return DBHelper.getInstance(getActivity()).isInFavourite(idItem.intValue(),idZona.intValue(), null);
		}

		/*
		 * Filter method (for search string)
		 * @see android.widget.Filterable#getFilter()
		 */
		@Override
		public Filter getFilter() {
			// performFiltering reads originalObjects off the UI thread, and publishResults writes
			// the chosen list into objects and redraws on the UI thread.
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					Log.d("TrasportiRecyclerViewAd", "publishResults");
					// The result list becomes the Service's item list, so row positions, purchases
					// and favourites all index this subset until the next filter or reload.
					objects.setItems((List<ServiceItem>) results.values);
					notifyDataSetChanged();
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					Log.d("TrasportiRecyclerViewAd", "performFiltering");
					List<ServiceItem> filteredResults = null;
					// An empty or null query restores the full list by returning originalObjects
					// itself, not a copy.
					if (constraint == null || constraint.length() == 0) {
						Log.d("TrasportiRecyclerViewAd", "performFiltering a");
						filteredResults = originalObjects;
					} else {
						Log.d("TrasportiRecyclerViewAd", "performFiltering b");
						// The query is lowercased here, and getFilteredResults lowercases it again
						// before matching.
						filteredResults = getFilteredResults(constraint.toString().toLowerCase());
					}
					Log.d("TrasportiRecyclerViewAd", "performFiltering originalObjects size " + originalObjects.size());
					Log.d("TrasportiRecyclerViewAd", "performFiltering return filteredResults of size " + filteredResults.size());
					FilterResults fs = new FilterResults();
					fs.values = filteredResults;
					return fs;
				}
			};
		}
		
		protected List<ServiceItem> getFilteredResults(String constraint) {
			List<ServiceItem> results = new ArrayList<>();

			for (ServiceItem item : originalObjects) {
				// Case-insensitive substring match on the description that keeps the original
				// order: the query "urb" matches "Biglietto Urbano" but not "Bus".
				if (item.getDescription().toLowerCase().contains(constraint.toLowerCase())) {
					results.add(item);
				}
			}
			return results;
		}

		/**
		 * Holds one row's views. The buy button and the star both send clicks to onClick, which
		 * forwards them to the adapter's clickListener with the holder's current adapter position.
		 */
		public class TrasportiViewHolder extends RecyclerView.ViewHolder
				implements	View.OnClickListener,
							View.OnLongClickListener {
			private TextView tv_title;
			private TextView tv_subtitle;
			private TextView tv_description;
			private TextView tv_price;
			private TextView tv_price2;
			private ImageView iv_preferiti;
			private Button b_acquista;

			public TrasportiViewHolder(View itemView) {
				super(itemView);
				tv_title = (TextView)itemView.findViewById(R.id.tv_title);
				tv_subtitle = (TextView)itemView.findViewById(R.id.tv_subtitle);
				tv_description = (TextView)itemView.findViewById(R.id.tv_description);
				tv_price = (TextView)itemView.findViewById(R.id.tv_price);
				tv_price2 = (TextView)itemView.findViewById(R.id.tv_price2);
				iv_preferiti = (ImageView)itemView.findViewById(R.id.iv_preferiti);
				b_acquista = (Button)itemView.findViewById(R.id.b_acquista);

				b_acquista.setOnClickListener(this);
				iv_preferiti.setOnClickListener(this);
			}

			public TextView getTvTitle() {
				return tv_title;
			}

			public TextView getTvSubtitle() {
				return tv_subtitle;
			}

			public TextView getTvDescription() {
				return tv_description;
			}

			public TextView getTvPrice() {
				return tv_price;
			}

			public TextView getTvPrice2() {
				return tv_price2;
			}

			public ImageView getIv() {
				return iv_preferiti;
			}

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.iv_preferiti){
					// An item without zones has no zone to keep as a favourite.
					if (objects.getItems().get(getAdapterPosition()).getZone() == null || objects.getItems().get(getAdapterPosition()).getZone().getZones() == null ||
							objects.getItems().get(getAdapterPosition()).getZone().getZones().isEmpty()) {
						// An item without zones cannot be starred, and the return also keeps this
						// click from reaching clickListener.
						Toast.makeText(getActivity(), getString(R.string.alert_message_biglietto_non_disponibile), Toast.LENGTH_SHORT).show();
						return;
					}
					// toggle the favourite drawable and its tag
					if (iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null) {
						// A null tag means the row was never bound with a star state, so the tap
						// treats it as not yet a favourite and turns it on.
						iv_preferiti.setImageResource(R.drawable.star_orange_full);
						iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
					} else if ((Boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)) {
						iv_preferiti.setImageResource(R.drawable.star_orange);
						iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
					} else {
						iv_preferiti.setImageResource(R.drawable.star_orange_full);
						iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
					}
					// Stores the new state for the item and its first zone, so onBindViewHolder
					// shows the same star after the row is rebound.
					DBHelper.getInstance(getActivity()).putFavouriteService(objects.getItems().get(getAdapterPosition()).getId().intValue(),
							objects.getItems().get(getAdapterPosition()).getZone().getZones().get(0).getId().intValue(),
							null, (Boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
				}
				clickListener.onItemClick(getAdapterPosition(), v);
			}
			
			@Override
			public boolean onLongClick(View view) {
				clickListener.onItemLongClick(getAdapterPosition(), view);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		}
	}

	/**
	 * Display text input for a sms code and ask for confirmation before
	 * sending the sms
	 */
	public void showCodeAlert(final Service service, final String destNumber, final String sender, final String codedMessage,
			final int idItem, final int idZona, final View viewButton) {
		// The dialog uses the AlertDialogCustom theme and a custom layout. Its OK, cancel and
		// dismiss handlers all hold the buy button, so each can re-enable it.
		final AlertDialog.Builder adb = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
		
		final View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.scegli_codice_alert_layout, null);
		adb.setView(v).setCancelable(true);
		final AlertDialog ad = adb.create();
		
		final EditText et = (EditText) v.findViewById(R.id.et);
		
		v.findViewById(R.id.b_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty code only shows a toast and keeps the dialog open.
				if (et.getText().length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.trasporti_urbani_no_code_inserted),
							Toast.LENGTH_SHORT).show();
				} else {
					// Show confirmation alert
					Utils.showAlert(getActivity(), getString(R.string.app_name),
							getString(R.string.alert_procedi_con_acquisto),
							R.string.alert_yes, R.string.alert_no,
							new IAlertListener() {
								@Override
								public void onResult(int resultCode) {
									if (resultCode > 0) {
										// Keeps the text before the first '<', appends the typed
										// code and adds a period back if the template ended with
										// one; anything else after the placeholder is dropped. For
										// example, "BUS <codice>." with code 1234 splits to "BUS
										// ", becomes "BUS 1234", then "BUS 1234.".
										String output = codedMessage.split("<")[0] + et.getText();
										if (codedMessage.endsWith(".")) {
											output = output + ".";
										}

										boolean smsSent = Utils.sendSms(getActivity(), destNumber, sender, output, null, null,
												idItem,
												idZona,
												null, 1000);
										// reset button clickability
										if (viewButton instanceof Button)
											((Button)viewButton).setClickable(true);

										// Dismissing also runs the dismiss listener set below.
										ad.dismiss();
										if (smsSent) {
											MyFirebaseAnalytics.getInstance(getActivity()).logEvent("buy_ticket_android",
													service.getType(),
													service.getCity(),
													service.getName(),
													service.getItems().get(0).getDescription(),
													"", "", "ok");

											// Show alert only if the sms was sent
											Utils.showAlert(getActivity(),
													null,
													getString(R.string.alert_message_sms_sent),
													R.string.alert_ok, -1,
													new IAlertListener() {
														@Override
														public void onResult(int resultCode) {
														}
													});
										}

									} else {
										// reset button clickability
										if (viewButton instanceof Button)
											((Button) viewButton).setClickable(true);
									}
								}
							});
				}
			}
		});
		
		// Closing the dialog, by Annulla or by back, enables the buy button again.
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (viewButton instanceof Button)
					((Button) viewButton).setClickable(true);
			}
		});
		
		v.findViewById(R.id.b_annulla).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ad.dismiss();
			}
		});
		
		// The dialog is shown only while the activity is not finishing, so no window is added to
		// an activity that is closing.
		if (!getActivity().isFinishing())
			ad.show();
	}
}

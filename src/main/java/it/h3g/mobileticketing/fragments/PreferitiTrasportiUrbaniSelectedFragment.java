/*
 * Shows one urban transport ticket (a service item in a given zone) chosen from favourites, and
 * lets the user star it or buy it by SMS. The fragment arguments give a city title, service name,
 * item id and zone id; onViewCreated uses them to look up the ticketing service, builds a one-row
 * RecyclerView for the matching item, and fills the header logo and contact buttons. Buying goes
 * from the card's button through the adapter's click listener to either a code dialog or a direct
 * SMS. Favourite state is read from and written to DBHelper, keyed by item id and zone id.
 */
package it.h3g.mobileticketing.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

public class PreferitiTrasportiUrbaniSelectedFragment extends Fragment {

    /**
     * Set from the "title" argument; used both as the city in the service lookup and as the action
     * bar title in onResume.
     */
    private String title;
    /**
     * Id of the ServiceItem to show, set only when the "serviceItemId" argument is present; stays
     * null otherwise, so no item matches in onViewCreated.
     */
    private Long serviceItemId;
    /**
     * Service name from the "name" argument, passed to the lookup together with the type
     * "ticketing" and the city title.
     */
    private String service_name;

    /**
     * Observer that refreshes the adapter when services content changes; it is only created when
     * the service lookup succeeds.
     */
    private IServicesContentManagerObservable serviceListener;
    private RecyclerView rv_trasporti;
    /**
     * Zone id from the "zoneId" argument; selects which zone's price is shown, which zone id goes
     * into the SMS send, and is half of the favourites key.
     */
    private Long zoneId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trasporti_urbani_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared layout includes a search bar that this screen does not use, so it and its
        // separator line are hidden and the title's top margin is removed to close the gap.
        SearchView searchView = (SearchView) view.findViewById(R.id.sv);
        if(searchView.getVisibility() == View.VISIBLE) {

            View v = view.findViewById(R.id.v_search_line);
            TextView tv = (TextView) view.findViewById(R.id.tv_title);

            searchView.setVisibility(View.GONE);
            v.setVisibility(View.GONE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // dp2px of 0 is 0, so this simply sets the top margin to zero.
            lp.topMargin = (int)Utils.dp2px(getActivity(), 0);
            tv.setLayoutParams(lp);
        }

        rv_trasporti = (RecyclerView) view.findViewById(R.id.rv_trasporti);

        // Fixed size is allowed because the adapter only ever has zero or one row.
        rv_trasporti.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_trasporti.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_trasporti.getContext(), layoutManager.getOrientation());
        rv_trasporti.addItemDecoration(dividerItemDecoration);

        // The same lookup is repeated in setHeaderImageViews; if it returns null neither the list
        // nor the logo is set up, and the header buttons are left as in the layout.
        final Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(), "ticketing", service_name, title);

        if(service != null) {

            ServiceItem currentItem = null;

            // The loop does not break, so if several items share the id the last one wins; if none
            // matches, currentItem stays null and the adapter shows no rows.
            for(int i = 0; i < service.getItems().size(); i++) {
                if(service.getItems().get(i).getId().equals(serviceItemId)) {
                    currentItem = service.getItems().get(i);
                }
            }

            TrasportiRecyclerViewAdapter rv_adapter = new TrasportiRecyclerViewAdapter(getActivity(), currentItem, service);
            rv_trasporti.setAdapter(rv_adapter);

            serviceListener = new IServicesContentManagerObservable() {
                @Override
                public void onContentChange(@Nullable String message) {
                    ((TrasportiRecyclerViewAdapter)rv_trasporti.getAdapter()).notifyThatDataSetChanged();
                }
            };

            final TextView logoText = (TextView)view.findViewById(R.id.tv_logo);
            final String serviceName = service.getName();

            // With an icon, Glide loads it into the logo image and the text view is used only as a
            // fallback; without one, the service name is shown as text.
            if(service.getIcon() != null && !service.getIcon().isEmpty()) {
                Glide.with(getActivity()).load(Utils.buildAssetUrl(getActivity(), service.getIcon())).asBitmap()
                        .placeholder(R.color.colorTransparent).listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // On load failure the service name is shown in place of the image;
                        // returning false leaves Glide's normal error handling in place.
                        logoText.setText(serviceName);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Clearing the text on success keeps the name from overlapping the loaded
                        // logo.
                        logoText.setText(null);
                        return false;
                    }
                }).into((ImageView)view.findViewById(R.id.iv_logo));
            }
            else {
                logoText.setText(serviceName);
            }
        }

        // Runs even when the service is missing; it then returns at once.
        setHeaderImageViews(view);
    }

    /**
     * Wires the four header contact buttons: each non-empty value (web, email, info, telephone) is
     * stored as the view's tag and read back by headerClickListener; a null or empty value hides
     * the button.
     */
    private void setHeaderImageViews(View view) {

        final Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(), "ticketing", service_name, title);

        if(service == null) {
            return;
        }

        if(service.getWeb() != null && !service.getWeb().isEmpty()) {
            view.findViewById(R.id.iv_sito).setTag(service.getWeb());
            view.findViewById(R.id.iv_sito).setOnClickListener(headerClickListener);
        }
        else {
            view.findViewById(R.id.iv_sito).setVisibility(View.GONE);
        }

        if(service.getEmail() != null && !service.getEmail().isEmpty()) {
            view.findViewById(R.id.iv_mail).setTag(service.getEmail());
            view.findViewById(R.id.iv_mail).setOnClickListener(headerClickListener);
        }
        else {
            view.findViewById(R.id.iv_mail).setVisibility(View.GONE);
        }

        if(service.getInfo() != null && !service.getInfo().isEmpty()) {
            view.findViewById(R.id.iv_info).setTag(service.getInfo());
            view.findViewById(R.id.iv_info).setOnClickListener(headerClickListener);
        }
        else {
            view.findViewById(R.id.iv_info).setVisibility(View.GONE);
        }

        if(service.getTelephone() != null && !service.getTelephone().isEmpty()) {
            view.findViewById(R.id.iv_telefono).setTag(service.getTelephone());
            view.findViewById(R.id.iv_telefono).setOnClickListener(headerClickListener);
        }
        else {
            view.findViewById(R.id.iv_telefono).setVisibility(View.GONE);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if(args != null) {
            String title = args.getString("title", null);
            // getLong returns a primitive that is boxed here; the != -1 test below compares it
            // numerically after unboxing.
            Long serviceItemId = args.getLong("serviceItemId", -1);
            Long zoneId = args.getLong("zoneId", -1);

            if(title != null) {
                this.title = title;
            }

            if(serviceItemId != -1) {
                this.serviceItemId = serviceItemId;
            }

            String name = args.getString("name", null);
            if(name != null) {
                this.service_name = name;
            }

            if(zoneId != -1) {
                this.zoneId = zoneId;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is written into the activity's custom action bar view, which must contain
        // tv_title; the back button is shown on every resume.
        if(title != null) {
            ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(title);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    /**
     * Asks the user for a code that completes a message template containing a placeholder,
     * confirms the purchase, then sends the SMS and closes the dialog.
     */
    public void showCodeAlert(final String telephone, final String aziendaName, final String message, final int serviceItemId, final int zoneId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.scegli_codice_alert_layout, null);
        builder.setView(dialogLayout).setCancelable(true);
        final AlertDialog dialog = builder.create();
        final EditText et = (EditText) dialogLayout.findViewById(R.id.et);

        dialogLayout.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code only shows a toast and leaves the dialog open.
                if (et.getText().length() != 0) {
                    Utils.showAlert(getActivity(), getString(R.string.app_name), getString(R.string.alert_procedi_con_acquisto), R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                        @Override
                        public void onResult(int result) {
                            // Only a positive result counts as yes; any other result leaves the
                            // code dialog open.
                            if (result > 0) {
                                // The SMS text is everything before the first '<', then the typed
                                // code, then a final '.' if the template ended with one. Example:
                                // template "ABC <codice>." with code 1234 gives "ABC " + "1234" +
                                // "." = "ABC 1234.". If the template starts with '<', the prefix
                                // is empty.
                                String smsText = message.split("<")[0];
                                smsText = smsText + et.getText();
                                if (message.endsWith(".")) {
                                    smsText = smsText + ".";
                                }
                                Utils.sendSms(getActivity(), telephone, aziendaName, smsText, null, null, serviceItemId, zoneId, null, 1000);
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getString(R.string.trasporti_urbani_no_code_inserted), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogLayout.findViewById(R.id.b_annulla).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Showing a dialog on a finishing activity would fail, so it is skipped then.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Adapter with at most one row, bound to the single selected ServiceItem; purchases and
     * favourite toggles from that row go through the click listener built in the constructor.
     */
    class TrasportiRecyclerViewAdapter extends RecyclerView.Adapter<TrasportiRecyclerViewAdapter.TrasportiViewHolder> {

        private ServiceItem item;
        private Context context;
        private IViewHolderClickListener clickListener;

        public TrasportiRecyclerViewAdapter(Context context, ServiceItem item, final Service service) {
            this.item = item;
            this.context = context;

            // Only clicks on the buy button trigger anything; other clicks forwarded by the view
            // holder, including the star, are just logged.
            clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, View view) {
                    Log.d("TrasportiRecyclerViewAd", "onItemClick " + position);

                    switch(view.getId()) {
                        case R.id.b_acquista :
                            buyService(service, position, view);
                        break;
                    }
                }

                // Purchase needs the service's info and SMS number to be non-null and the item to
                // have at least one zone. The SMS template always comes from the first zone. An
                // empty template, empty SMS number or null built text ends the purchase silently.
                void buyService(Service service, final int position, View itemView) {

                    if(service.getInfo() != null && service.getSms() != null) {

                        // item is non-null here because the adapter has no rows, and so no clicks,
                        // when it is null.
                        ServiceItem serviceItem = item;

                        if(serviceItem.getZone() != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0) {

                            if(serviceItem.getZone().getZones().get(0).getSmstext().isEmpty() || service.getSms().isEmpty()) {
                                return;
                            }

                            final String message = Utils.buildSmsText(serviceItem.getZone().getZones().get(0).getSmstext(), null, null);

                            if(message == null) {
                                return;
                            }

                            // A template with the placeholder "<codice>" needs a user-entered
                            // code, so it goes through showCodeAlert; the zone id passed there is
                            // the first zone's, not the fragment's zoneId.
                            if(message.contains("<codice>")) {

                                Zone zone = serviceItem.getZone().getZones().get(0);
                                showCodeAlert(service.getSms(), service.getSender(), message, serviceItem.getId().intValue(), zone.getId().intValue());
                            }
                            else {
                                sendSms();
                            }
                        }
                    }
                }

                // Sends the first zone's fixed SMS text. The zone id reported with the send is the
                // zone matching the fragment's zoneId, or -1 when none matches.
                void sendSms() {
                    int smszoneid = -1;

                    for(int i = 0; i < item.getZone().getZones().size(); i++) {
                        if(item.getZone().getZones().get(i).getId().equals(zoneId)) {
                            smszoneid = item.getZone().getZones().get(i).getId().intValue();
                            break;
                        }
                    }

                    final String message = Utils.buildSmsText(item.getZone().getZones().get(0).getSmstext(), null, null);
                    // The confirmation message is formatted with the destination number and the
                    // message text, in that order.
                    final String alert = String.format(getString(R.string.msg_alert_acquisto), service.getSms(), message);

                    final int finalSmszoneid = smszoneid;

                    // With the "manage_sms" preference on, the app sends the SMS itself after
                    // confirmation; otherwise, including when the preference was never set, the
                    // system SMS app opens with the text prefilled and the user sends it.
                    if(getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean("manage_sms", false)) {

                        Utils.showAlert(getActivity(), getString(R.string.app_name), alert, R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                            @Override
                            public void onResult(int result) {
                                if(result > 0) {
                                    // The analytics event and the "sent" alert follow only when
                                    // sendSms reports success; a failed send shows nothing here.
                                    boolean success = Utils.sendSms(getActivity(), service.getSms(), service.getSender(), message, null, null, item.getId().intValue(), finalSmszoneid, null, 1000);
                                    if(success) {
                                        MyFirebaseAnalytics.getInstance(context).logEvent("buy_ticket_android", service.getType(), service.getCity(), item.getName(), item.getDescription(), "", "", "ok");
                                        Utils.showAlert(getActivity(), null, getString(R.string.alert_message_sms_sent), R.string.alert_ok, -1, new IAlertListener() {
                                            @Override
                                            public void onResult(int result) {

                                            }
                                        });
                                    }
                                }
                            }
                        });

                    }
                    else {

                        // The "sms:" URI carries the number and the "sms_body" extra carries the
                        // text for the SMS app.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + service.getSms()));
                        intent.putExtra("sms_body", message);
                        startActivity(intent);
                    }
                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d("TrasportiRecyclerViewAd", "onItemLongClick " + position);
                }
            };
        }

        @Override
        public TrasportiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.trasporti_urbani_card_layout, parent, false);
            // Logs the new view's height, which is 0 before layout, and half the parent's height.
            android.util.Log.d("TrasportiRecyclerViewAd", "altezze " + v.getHeight() + ", " + parent.getHeight() / 2);
            return new TrasportiViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TrasportiViewHolder holder, int position) {
            // Every bind shows the same item regardless of position, since there is only one row.
            holder.getTvTitle().setText(item.getDescription());
            // The cost message comes from the app's stored info record, not from the service item.
            holder.getTvDescription().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
            holder.getTvSubtitle().setText(getResources().getString(R.string.tv_durata2) + item.getDuration().getDescription());

            // The price shown is the one for the zone whose id equals the fragment's zoneId; if no
            // zone matches, tv_price2 keeps whatever text it had.
            if(item.getZone() != null && item.getZone().getZones() != null && item.getZone().getZones().size() > 0) {
                for(int i = 0; i < item.getZone().getZones().size(); i++) {
                    if(item.getZone().getZones().get(i).getId().equals(zoneId)) {
                        // Example: price 1.5 and currency "EUR" would display as the Italian form
                        // of 1.5 followed by " EUR".
                        holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation(item.getZone().getZones().get(i).getPrice()) + " " + item.getCurrency());
                        break;
                    }
                }
            }

            // Only a stored favourite changes the star: it is set full and the tag set to true so
            // the holder's toggle knows its state.
            if(isInFavourites(item.getId(), zoneId)) {
                holder.getIv().setImageResource(R.drawable.star_orange_full);
                holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
            }
        }

        @Override
        public int getItemCount() {
            // One row when an item was found in onViewCreated, none otherwise.
            return item != null ? 1 : 0;
        }

        /**
         * Public wrapper so the services observer can refresh the list through a cast to this
         * type.
         */
        public void notifyThatDataSetChanged() {
            notifyDataSetChanged();
        }

        /**
         * Favourites are keyed by item id and zone id, both narrowed to int; zoneId must be set
         * here, as intValue is called on it.
         */
        private boolean isInFavourites(Long itemId, Long zoneId) {
            DBHelper helper = DBHelper.getInstance(getActivity());
            return helper.isInFavourite(itemId.intValue(), zoneId.intValue(), null);
        }

        /**
         * Holds the card views; it listens for clicks on the buy button and the star, and handles
         * the star toggle itself before forwarding every click to the adapter's listener.
         */
        public class TrasportiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView tv_title;
            private TextView tv_subtitle;
            private TextView tv_description;
            private TextView tv_price;
            private TextView tv_price2;
            private ImageView iv_preferiti;

            private Button b_acquista;

            public TrasportiViewHolder(View itemView) {
                super(itemView);

                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
                tv_description = (TextView) itemView.findViewById(R.id.tv_description);
                tv_price = (TextView) itemView.findViewById(R.id.tv_price);
                tv_price2 = (TextView) itemView.findViewById(R.id.tv_price2);
                iv_preferiti = (ImageView) itemView.findViewById(R.id.iv_preferiti);
                b_acquista = (Button) itemView.findViewById(R.id.b_acquista);

                b_acquista.setOnClickListener(this);
                iv_preferiti.setOnClickListener(this);
            }

            public TextView getTvTitle() { return tv_title; }
            public TextView getTvSubtitle() { return tv_subtitle; }
            public TextView getTvDescription() { return tv_description; }
            public TextView getTvPrice() { return tv_price; }
            public TextView getTvPrice2() { return tv_price2; }
            public ImageView getIv() { return iv_preferiti; }

            @Override
            public void onClick(View v) {

                if(v.getId() == R.id.iv_preferiti) {

                    // The tag is three-state: null (never set, treated as not favourite), true and
                    // false. Null and false both become true and full star; true becomes false and
                    // empty star.
                    if(iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null) {
                        //non è preferito
                        iv_preferiti.setImageResource(R.drawable.star_orange_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    } else {
                        //è preferito
                        if((Boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)) {
                            iv_preferiti.setImageResource(R.drawable.star_orange);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                        }
                        else {
                            iv_preferiti.setImageResource(R.drawable.star_orange_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                        }
                    }

                    DBHelper helper = DBHelper.getInstance(getActivity());
                    // The new tag value, always true or false by now, is saved at once for this
                    // item and zone.
                    helper.putFavouriteService(item.getId().intValue(), zoneId.intValue(), null, (Boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
                }

                // Runs for the star as well as the buy button; the listener acts only on
                // b_acquista.
                clickListener.onItemClick(getAdapterPosition(), v);
            }

            @Override
            public boolean onLongClick(View v) {

                // Returns false so the long press is not consumed.
                clickListener.onItemLongClick(getAdapterPosition(), v);
                return false;
            }
        }
    }

    /**
     * Handles the four header buttons using the value stored in each view's tag by
     * setHeaderImageViews; a missing tag shows a matching toast.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.iv_sito :{

                    if(v.getTag() == null) {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_sito_absent), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        String tappedString = (String)v.getTag();
                        // The web value is turned into a full URL with buildAssetUrl and opened in
                        // the app's web fragment through the current communication activity
                        // listener.
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(), tappedString), null);
                    }
                }
                break;
                case R.id.iv_mail :{

                    if(v.getTag() == null) {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_mail_absent), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        String tappedString = (String)v.getTag();
                        Utils.sendEmail(getActivity(), tappedString);
                    }
                }
                break;
                case R.id.iv_info :{

                    if(v.getTag() == null) {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_info_absent), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        String tappedString = (String)v.getTag();
                        // Info is handled exactly like the web link: built into an asset URL and
                        // opened in the web fragment.
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(), tappedString), null);
                    }
                }
                break;
                case R.id.iv_telefono :{

                    if(v.getTag() == null) {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_telephone_absent), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The telephone number from the tag is passed to the dialer helper.
                        Utils.openDialer(getActivity(), (String)v.getTag());
                    }
                }
                break;
            }
        }
    };
}

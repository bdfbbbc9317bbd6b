/*
 * Shows one saved parking service item with its price, zone and buy button, and a card for
 * choosing, listing and adding vehicle plates. setArguments stores the item, zone and title keys,
 * and onViewCreated builds two RecyclerViews, the plate card and the header icons from
 * ServicesContentManager data. onResume registers two change listeners and onPause removes them,
 * so content changes redraw the views only while the fragment is in the foreground. Pressing buy
 * builds an SMS for the matching zone, filling in the preferred plate. The SMS is then either sent
 * after a confirm dialog or handed to the system SMS app, depending on a stored preference. The
 * plate card switches between an add-plate form, a one-line summary of the first or preferred
 * plate, and the expanded plate list.
 */
package it.h3g.mobileticketing.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.h3g.mobileticketing.GoQuickApplication;
import it.h3g.mobileticketing.MainActivity;
import it.h3g.mobileticketing.MyFirebaseAnalytics;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.contentmanager.observables.ITargheContentManagerObservable;
import it.h3g.mobileticketing.fragments.ParcheggiFragment.Targhe;
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.interfaces.IRequestPermissionCommunication;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.PermissionUtils;
import it.h3g.mobileticketing.utils.Utils;

import java.util.List;

/**
 * Nothing is read from its own arguments bundle later: all state comes through the setArguments
 * override into fields, so these must be set before onViewCreated runs.
 */
public class PreferitiParcheggiSelectedFragment extends Fragment {

    /**
     * Log tag used by every Log.d call in this fragment and in its inner adapters.
     */
    private static String              S_TAG = "PreferitiParcheggiFragm";

    /**
     * Id of the service item to show, looked up in onViewCreated; stays null when the
     * "serviceItemId" argument is missing, because -1 is treated as absent.
     */
    private Long                       serviceItemId;
    /**
     * Selected zone id, matched against each zone's id to pick the price, SMS text and favourite
     * key; null when the "zoneId" argument is missing.
     */
    private Long                       zoneId;
    /**
     * Zone label shown for items whose zone typez is "V"; it is also passed to the SMS text
     * builder and checked for the "<targa>" placeholder.
     */
    private String                     zoneText;
    /**
     * Action bar title set in onResume; also used as the third key of the header service lookup in
     * setHeaderImageViews.
     */
    private String                     title;
    /**
     * Value of the "name" argument, used as the second key of the header service lookup.
     */
    private String                     service_name;
    private RecyclerView               rv_parcheggi;
    private RecyclerView               rv_targhe;
    /**
     * Add-plate card shown when no plate is stored; it and the next three layouts are assigned in
     * setTargheView, not in onViewCreated directly.
     */
    private RelativeLayout             rl_aggiungi_targa;
    /**
     * Collapsed one-line summary showing a single plate title and optional description; tapping it
     * expands the list.
     */
    private RelativeLayout             rl_mia_targa;
    /**
     * Container shown together with rv_targhe while the plate list is expanded.
     */
    private RelativeLayout             rl_mie_targhe;
    /**
     * Parent into which setTargheView inflates the plate card.
     */
    private RelativeLayout             rl_targhe;
    /**
     * Created in onViewCreated, added in onResume and removed in onPause under the class's simple
     * name.
     */
    private IServicesContentManagerObservable serviceListener;
    private ITargheContentManagerObservable listenerTarghe;

    public PreferitiParcheggiSelectedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with other parking screens; onViewCreated hides the parts this
        // screen does not use.
        return inflater.inflate(R.layout.parcheggi_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The search box and its separator line are hidden because this screen shows one fixed
        // item and has nothing to filter.
        view.findViewById(R.id.sv).setVisibility(View.GONE);
        view.findViewById(R.id.v_search_line).setVisibility(View.GONE);

        RelativeLayout.LayoutParams content_lp = (RelativeLayout.LayoutParams) view.findViewById(R.id.tv_title_targhe).getLayoutParams();
        // dp2px of 0 yields 0, so this clears the title's top margin that would otherwise leave
        // room for the hidden search box.
        content_lp.topMargin = (int) Utils.dp2px(getActivity(), 0);
        view.findViewById(R.id.tv_title_targhe).setLayoutParams(content_lp);

        // Find our RecyclerView
        rv_parcheggi = (RecyclerView) view.findViewById(R.id.rv_parcheggi);
        // Set has fixed size
        rv_parcheggi.setHasFixedSize(true);
        // Both lists are vertical and fixed-size; each gets its own LinearLayoutManager, since a
        // layout manager cannot be attached to two RecyclerViews.
        rv_targhe = (RecyclerView) view.findViewById(R.id.rv_targhe);
        // Set has fixed size
        rv_targhe.setHasFixedSize(true);
        // Choose your LayoutManager accordingly
        // In this case a LinearLayoutManager
        final LinearLayoutManager llm_parcheggi = new LinearLayoutManager(getActivity());
        llm_parcheggi.setOrientation(LinearLayoutManager.VERTICAL);
        rv_parcheggi.setLayoutManager(llm_parcheggi);

        LinearLayoutManager llm_targhe = new LinearLayoutManager(getActivity());
        llm_targhe.setOrientation(LinearLayoutManager.VERTICAL);
        rv_targhe.setLayoutManager(llm_targhe);

        // A single divider decoration instance is added to both lists; its orientation comes from
        // the parking list's manager.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(rv_parcheggi.getContext(), llm_parcheggi.getOrientation());
        rv_parcheggi.addItemDecoration(itemDecoration);
        rv_targhe.addItemDecoration(itemDecoration);

        // Choose which information to pass to the ViewAdapter
        ServiceItem serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), serviceItemId);
        // The adapter receives the whole ServiceItem and shows it as a single row (getItemCount
        // returns 1 when it is non-null).
        ParcheggiRecyclerViewAdapter parcheggiRecyclerViewAdapter = new ParcheggiRecyclerViewAdapter(getActivity(), serviceItem);
        rv_parcheggi.setAdapter(parcheggiRecyclerViewAdapter);

        rl_targhe = (RelativeLayout) view.findViewById(R.id.rl_targhe);
        // New view adapter for recycler view
        TargheRecyclerViewAdapter targheRecyclerViewAdapter = new TargheRecyclerViewAdapter(getActivity(), TargheContentManager.getTarghe(getActivity()));
        rv_targhe.setAdapter(targheRecyclerViewAdapter);
        // Must run before the listeners below fire and before onResume, because it assigns
        // rl_mia_targa, rl_mie_targhe and rl_aggiungi_targa, which those code paths dereference.
        setTargheView();

        // Reacts to change keys from ServicesContentManager. "Targhe" collapses the card back to
        // the first-plate summary and reloads the plate list. "PreferredTarga" refreshes the
        // summary text. "Parcheggi" rebinds the parking row.
        serviceListener = new IServicesContentManagerObservable() {
            @Override
            public void onContentChange(@Nullable String key) {
                // A null key carries no information, so nothing is redrawn.
                if(key != null) {
                    if (key == "Targhe") {
                        // The summary is rebuilt only when it is hidden, that is while the add
                        // form or the expanded list is showing; if it is already visible, only the
                        // list adapter is refreshed below.
                        if (rl_mia_targa.getVisibility() == View.GONE) {
                            rv_targhe.setVisibility(View.GONE);
                            rl_mie_targhe.setVisibility(View.GONE);

                            // The first stored plate is used for the summary; with an empty list
                            // the title is set to null and the description block below is skipped.
                            List<Targhe> targhes = TargheContentManager.getTarghe(getActivity());
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhes.size() > 0 ? targhes.get(0).getTitle() : null);

                            // With a description the CENTER_VERTICAL rule is removed so the title
                            // sits above it. Without one, the description is hidden and the title
                            // is centred vertically in the row. Either way the params are set back
                            // so the change takes effect.
                            if (targhes.size() > 0) {
                                if (targhes.get(0).getDescription() != null && !targhes.get(0).getDescription().isEmpty()) {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                                    }
                                    RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rl_title_LP.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);

                                    ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhes.get(0).getDescription());

                                } else {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                                    }
                                    RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rl_title_LP.addRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
                                }
                            }

                            // Focus is cleared so the summary row does not keep focus from an
                            // earlier edit after being redrawn.
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).clearFocus();
                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).clearFocus();

                            // Tapping the summary expands the plate list and hides the summary,
                            // the same handler setTargheView installs.
                            rl_mia_targa.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rl_mie_targhe.setVisibility(View.VISIBLE);
                                    rv_targhe.setVisibility(View.GONE);
                                    rv_targhe.setVisibility(View.VISIBLE);
                                    rl_mia_targa.setVisibility(View.GONE);
                                }
                            });

                            // The summary is shown only after its text and click handler are
                            // ready.
                            rl_mia_targa.setVisibility(View.VISIBLE);
                            rl_mia_targa.clearFocus();
                        }

                        ((TargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();
                    }else if(key == "PreferredTarga"){
                        // Unlike the "Targhe" branch, this uses TargheContentManager's preferred
                        // plate rather than the first stored plate, and it updates the summary
                        // text even while the summary is hidden.
                        Targhe preferredTarga = TargheContentManager.getPreferredTarga();
                        ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(preferredTarga.getTitle());

                        if (preferredTarga.getDescription() != null && !preferredTarga.getDescription().isEmpty()) {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE) {
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                            }

                            ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(preferredTarga.getDescription());

                            RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                            rl_title_LP.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
                        } else {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE) {
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                            }

                            RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                            rl_title_LP.addRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
                        }
                    }else if(key == "Parcheggi"){
                        ((ParcheggiRecyclerViewAdapter) rv_parcheggi.getAdapter()).notifyThatDataSetChanged();
                    }
                }
            }
        };
        // Same handling as serviceListener for "Targhe" and "PreferredTarga", but registered with
        // TargheContentManager. It also reloads the plate adapter after "PreferredTarga" so the
        // radio buttons follow the new choice, and it ignores "Parcheggi".
        listenerTarghe = new ITargheContentManagerObservable() {
            @Override
            public void onContentChange(@Nullable String key) {
                if(key != null) {
                    if (key == "Targhe") {
                        // Same summary rebuild as in serviceListener: only done when the summary
                        // row is hidden.
                        if (rl_mia_targa.getVisibility() == View.GONE) {
                            rv_targhe.setVisibility(View.GONE);
                            rl_mie_targhe.setVisibility(View.GONE);

                            List<Targhe> targhes = TargheContentManager.getTarghe(getActivity());
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhes.size() > 0 ? targhes.get(0).getTitle() : null);

                            if (targhes.size() > 0) {
                                if (targhes.get(0).getDescription() != null && !targhes.get(0).getDescription().isEmpty()) {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                                    }
                                    RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rl_title_LP.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);

                                    ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhes.get(0).getDescription());

                                } else {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                                    }
                                    RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rl_title_LP.addRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
                                }
                            }

                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).clearFocus();
                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).clearFocus();

                            rl_mia_targa.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rl_mie_targhe.setVisibility(View.VISIBLE);
                                    rv_targhe.setVisibility(View.GONE);
                                    rv_targhe.setVisibility(View.VISIBLE);
                                    rl_mia_targa.setVisibility(View.GONE);
                                }
                            });

                            rl_mia_targa.setVisibility(View.VISIBLE);
                            rl_mia_targa.clearFocus();
                        }

                        ((TargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();
                    }else if(key == "PreferredTarga"){
                        // The summary shows the newly preferred plate; the description rules match
                        // the other branches.
                        Targhe preferredTarga = TargheContentManager.getPreferredTarga();
                        ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(preferredTarga.getTitle());

                        if (preferredTarga.getDescription() != null && !preferredTarga.getDescription().isEmpty()) {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE) {
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                            }

                            ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(preferredTarga.getDescription());

                            RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                            rl_title_LP.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
                        } else {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE) {
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                            }

                            RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                            rl_title_LP.addRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
                        }

                        ((TargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();
                    }
                }
            }
        };

        // Finds the parent Service of the item by the item's service id; this needs serviceItem to
        // be non-null.
        Service currentService = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());
        if (currentService != null) {
            // tv_logo shows the service name as text whenever no icon image is displayed.
            final TextView tv = (TextView) view.findViewById(R.id.tv_logo);
            final String text = currentService.getName();

            // With an icon path, the image is loaded as a bitmap from the URL built by
            // Utils.buildAssetUrl, with a transparent placeholder while loading.
            if (currentService.getIcon() != null && !currentService.getIcon().isEmpty()) {
                Glide.with(getActivity()).load(Utils.buildAssetUrl(getActivity(), currentService.getIcon())).asBitmap()
                        .placeholder(R.color.colorTransparent)
                        .listener(new RequestListener<String, Bitmap>() {
                            // On a failed load the service name is written into tv_logo so the
                            // header is not left blank.
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                tv.setText(text);
                                // Returning false lets Glide carry on with its default handling of
                                // the error.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Once the bitmap is ready the text is cleared so it does not
                                // overlap the icon; returning false lets Glide set the bitmap into
                                // iv_logo itself.
                                tv.setText(null);
                                return false;
                            }
                        })
                        .into((ImageView) view.findViewById(R.id.iv_logo));
            } else {
                // No icon path: show the service name as text only.
                tv.setText(text);
            }
        }

        // Runs last, once the logo and lists are set up; it may hide some header icons.
        setHeaderImageViews(view);
    }

    /**
     * Fills the four header icons (web site, mail, info, telephone) from a Service found by type
     * "parking", service_name and title. Each non-empty value is stored as the icon's tag for
     * headerClickListener to read; an empty or null value hides that icon. If no Service is found
     * the icons are left untouched.
     */
    private void setHeaderImageViews(View view){
        // service_name and title come from setArguments; if either was missing, the lookup gets
        // null for it.
        Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(), "parking", service_name, title);
        if(service == null){
            return;
        }

        // The value travels to the click handler in the view tag, so headerClickListener needs no
        // other state.
        if (service.getWeb() != null && !service.getWeb().isEmpty()) {
            view.findViewById(R.id.iv_sito).setTag(service.getWeb());
            view.findViewById(R.id.iv_sito).setOnClickListener(headerClickListener);
        } else
            view.findViewById(R.id.iv_sito).setVisibility(View.GONE);

        if (service.getEmail() != null && !service.getEmail().isEmpty()) {
            view.findViewById(R.id.iv_mail).setTag(service.getEmail());
            view.findViewById(R.id.iv_mail).setOnClickListener(headerClickListener);
        } else
            view.findViewById(R.id.iv_mail).setVisibility(View.GONE);

        if (service.getInfo() != null && !service.getInfo().isEmpty()) {
            view.findViewById(R.id.iv_info).setTag(service.getInfo());
            view.findViewById(R.id.iv_info).setOnClickListener(headerClickListener);
        } else
            view.findViewById(R.id.iv_info).setVisibility(View.GONE);

        if (service.getTelephone() != null && !service.getTelephone().isEmpty()) {
            view.findViewById(R.id.iv_telefono).setTag(service.getTelephone());
            view.findViewById(R.id.iv_telefono).setOnClickListener(headerClickListener);
        } else
            view.findViewById(R.id.iv_telefono).setVisibility(View.GONE);
    }
    /**
     * One listener for all four header icons, dispatched on view id. A null tag shows an "absent"
     * toast. Otherwise info and web open a web fragment on the asset URL, mail opens an email to
     * the address, and telephone opens the dialer with the number.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Ids not listed here do nothing.
            switch (view.getId()) {
                case R.id.iv_info:
                    // Info and web share the same path: the tag is turned into a full URL by
                    // Utils.buildAssetUrl and opened through the current communication activity
                    // listener.
                    if (view.getTag() == null)
                        Toast.makeText(PreferitiParcheggiSelectedFragment.this.getActivity(), getString(R.string.toast_message_info_absent), Toast.LENGTH_SHORT).show();
                    else
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(PreferitiParcheggiSelectedFragment.this.getActivity(), (String) view.getTag()), null);
                    break;
                // The tag holds the email address stored by setHeaderImageViews.
                case R.id.iv_mail:
                    if (view.getTag() == null)
                        Toast.makeText(PreferitiParcheggiSelectedFragment.this.getActivity(), getString(R.string.toast_message_mail_absent), Toast.LENGTH_SHORT).show();
                    else
                        Utils.sendEmail(PreferitiParcheggiSelectedFragment.this.getActivity(), (String) view.getTag());

                    break;
                // Same handling as info, using the web address tag.
                case R.id.iv_sito:
                    if (view.getTag() == null)
                        Toast.makeText(PreferitiParcheggiSelectedFragment.this.getActivity(), getString(R.string.toast_message_sito_absent), Toast.LENGTH_SHORT).show();
                    else
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(PreferitiParcheggiSelectedFragment.this.getActivity(), (String) view.getTag()), null);
                    break;
                // The tag holds the phone number passed to Utils.openDialer.
                case R.id.iv_telefono:
                    if (view.getTag() == null)
                        Toast.makeText(PreferitiParcheggiSelectedFragment.this.getActivity(), getString(R.string.toast_message_telephone_absent), Toast.LENGTH_SHORT).show();
                    else
                        Utils.openDialer(PreferitiParcheggiSelectedFragment.this.getActivity(), (String) view.getTag());
                    break;
            }
        }
    };

    /**
     * Copies the arguments into fields when the bundle is set. Keys that are absent keep the
     * field's previous value: strings default to null and the two ids to -1, and those defaults
     * are ignored.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            String sTitle = args.getString("title", null);
            // getLong returns a primitive, boxed into Long here. The != -1 tests below unbox it,
            // so a real id of -1 cannot be distinguished from a missing key.
            Long fServiceItemId = args.getLong("serviceItemId", -1);
            Long fZoneId = args.getLong("zoneId", -1);
            String sZoneText = args.getString("zoneText", null);

            if(sTitle != null){
                title = sTitle;
            }
            // Only real values overwrite the fields, so calling setArguments a second time with
            // fewer keys keeps the earlier ones.
            if(fServiceItemId != -1){
                serviceItemId = fServiceItemId;
            }
            if(fZoneId != -1){
                zoneId = fZoneId;
            }
            if(sZoneText != null){
                zoneText = sZoneText;
            }
            // The "name" key is read on its own, after the four others.
            String name = args.getString("name", null);
            if(name != null){
                service_name = name;
            }

            // Logs the resulting field values; zoneText is not included.
            Log.d(S_TAG, "setArguments: title " + this.title + ", serviceItemId " + serviceItemId + ", zoneId " + zoneId + ", service_name " + service_name);
        }
    }

    /**
     * Sets the action bar title, registers both listeners, redraws the summary from the preferred
     * plate and shows the back button. The host must be an AppCompatActivity whose action bar has
     * a custom view with tv_title and iv_back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(title != null) {
            // The title is changed only when one was given, otherwise the action bar keeps its
            // current text.
            TextView tv_title = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
            tv_title.setText(title);
        }

        // Both registrations use the same key that onPause removes; keep the two strings in step
        // or the listeners stay registered.
        ServicesContentManager.addListener(PreferitiParcheggiSelectedFragment.class.getSimpleName(), serviceListener);
        TargheContentManager.addListener(PreferitiParcheggiSelectedFragment.class.getSimpleName(), listenerTarghe);

        // Runs on every resume so a plate chosen on another screen is shown. When there is no
        // preferred plate, the summary keeps whatever setTargheView wrote.
        Targhe preferredTarga = TargheContentManager.getPreferredTarga();
        // Same title and description layout rules as the listeners: a description removes vertical
        // centring, no description hides it and centres the title.
        if(preferredTarga != null) {
            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(preferredTarga.getTitle());

            if (preferredTarga.getDescription() != null && !preferredTarga.getDescription().isEmpty()) {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                }
                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(preferredTarga.getDescription());

                RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rl_title_LP.removeRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
            } else {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                }

                RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rl_title_LP.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
            }
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    /**
     * Removing the listeners here means content changes made while the fragment is paused do not
     * touch its views; onResume redraws the summary instead.
     */
    @Override
    public void onPause() {
        super.onPause();
        ServicesContentManager.removeListener(PreferitiParcheggiSelectedFragment.class.getSimpleName());
        TargheContentManager.removeListener(PreferitiParcheggiSelectedFragment.class.getSimpleName());
    }

    /**
     * Builds the plate card inside rl_targhe. With no stored plates it shows the add form and
     * wires its buttons. With plates it shows the first plate in the summary row and makes that
     * row expand the list when tapped.
     */
    private void setTargheView(){
        List<Targhe> targhes = TargheContentManager.getTarghe(getActivity());

        final RelativeLayout.LayoutParams content_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Because attachToRoot is true, inflate returns the parent rl_targhe, not the inflated
        // card root, so cardTarga is rl_targhe itself and all lookups search inside it.
        final View cardTarga = LayoutInflater.from(getActivity()).inflate(R.layout.parcheggi_targa_card_layout, rl_targhe, true);
        rl_mie_targhe = (RelativeLayout) cardTarga.findViewById(R.id.rl_mie_targhe);
        rl_aggiungi_targa = (RelativeLayout) cardTarga.findViewById(R.id.rl_aggiungi_targa);
        rl_mia_targa = (RelativeLayout) cardTarga.findViewById(R.id.rl_mia_targa);
        // A null list and an empty list both lead to the add form.
        if(targhes == null || targhes.size() == 0) {
            rl_aggiungi_targa.setVisibility(View.VISIBLE);
            rl_mia_targa.setVisibility(View.GONE);
            rl_mie_targhe.setVisibility(View.GONE);

            // The submenu holding the plate and description inputs; it is final because the click
            // handlers below capture it.
            final RelativeLayout rl_aggiungi_targa_submenu = (RelativeLayout) cardTarga.findViewById(R.id.rl_aggiungi_targa_submenu);
            rl_aggiungi_targa_submenu.findViewById(R.id.b_aggiungi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The plate field must not be empty; an empty value shows a toast and nothing
                    // is saved.
                    EditText et_target = (EditText) rl_aggiungi_targa_submenu.findViewById(R.id.et_targa);
                    if(et_target.getText() == null || et_target.getText().length() == 0){
                        Toast.makeText(rl_aggiungi_targa_submenu.getContext(), getString(R.string.alert_message_no_targa_inserted), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    EditText et_description = (EditText) rl_aggiungi_targa_submenu.findViewById(R.id.et_description);
                    String desc = null;
                    // The description is saved with only its first letter capitalised, for example
                    // "via ROMA" becomes "Via roma". An empty description is stored as null.
                    if(et_description.getText() != null && et_description.getText().length() > 0) {
                        desc = et_description.getText().toString().substring(0, 1).toUpperCase() + et_description.getText().toString().substring(1).toLowerCase();
                    }
                    // The plate is upper-cased before saving, for example "ab123cd" becomes
                    // "AB123CD". The card's later redraw comes from the listeners reacting to
                    // content changes.
                    TargheContentManager.addNewTarga(getActivity(), new Targhe(et_target.getText().toString().toUpperCase(), desc));

                    // Hides the soft keyboard: first through the focused view's window token, then
                    // with a toggle for implicitly shown input.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focusView = getActivity().getCurrentFocus();
                    if(focusView != null) {
                        imm.hideSoftInputFromInputMethod(focusView.getRootView().getWindowToken(), 0);
                    }

                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    et_target.clearFocus();
                    et_description.clearFocus();

                    // Both the submenu and the add card are hidden; the "Targhe" listener branch
                    // then shows the summary for the new plate.
                    rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                    rl_aggiungi_targa.setVisibility(View.GONE);
                }
            });

            // Tapping anywhere on the card opens the submenu and turns the icon into a close icon;
            // if the submenu is already open this does nothing.
            cardTarga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rl_aggiungi_targa_submenu.getVisibility() == View.GONE) {
                        ((ImageView) view.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The icon toggles the submenu: close icon while open, add icon while closed.
            cardTarga.findViewById(R.id.iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rl_aggiungi_targa_submenu.getVisibility() == View.VISIBLE) {
                        rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                        ((ImageView) view).setBackgroundResource(R.drawable.ico_add_cccccc);
                    } else {
                        ((ImageView) view).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                    }

                }
            });

        }else{
            // With at least one plate the collapsed summary shows the first one; the add card and
            // expanded list are hidden.
            rl_aggiungi_targa.setVisibility(View.GONE);
            rl_mia_targa.setVisibility(View.VISIBLE);
            rl_mie_targhe.setVisibility(View.GONE);

            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhes.get(0).getTitle());

            if (targhes.get(0).getDescription() != null && !targhes.get(0).getDescription().isEmpty()) {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                }
                RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rl_title_LP.removeRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);

                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhes.get(0).getDescription());

            } else {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                }
                RelativeLayout.LayoutParams rl_title_LP = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rl_title_LP.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rl_title_LP);
            }

            // Expanding shows the list container and the plate list and hides the summary; the
            // list's own rows collapse it again.
            rl_mia_targa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_mie_targhe.setVisibility(View.VISIBLE);
                    rv_targhe.setVisibility(View.GONE);
                    rv_targhe.setVisibility(View.VISIBLE);
                    rl_mia_targa.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Adapter for a single row built from one ServiceItem: price, zone, duration, favourite star,
     * locate link and buy button. Clicks on the row's controls go from ParcheggiViewHolder to
     * clickListener, which runs the plate check and the SMS purchase.
     */
    class ParcheggiRecyclerViewAdapter extends RecyclerView.Adapter<ParcheggiRecyclerViewAdapter.ParcheggiViewHolder> {

        private ServiceItem       item;
        private Context           context;
        private IViewHolderClickListener clickListener;

        /**
         * Parent Service of the item, used for the SMS number, sender and analytics fields.
         */
        private Service service;

        /**
         * The item must be non-null, since its service id is read at once.
         */
        public ParcheggiRecyclerViewAdapter(Context context, ServiceItem item) {
            this.item = item;

            service = ServicesContentManager.getServicesForId(context, item.getService().intValue());
            this.context = context;
            // Handles row clicks by view id: buy runs the plate check and sendSms, locate asks for
            // coarse location permission, and zone clicks do nothing.
            clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, View view) {
                    Log.d(S_TAG, "ParcheggiRecyclerViewAdapter onItemClick " + position);
                    // Before buying, a preferred plate is required whenever the SMS text that will
                    // be used contains the "<targa>" placeholder; without one an alert is shown
                    // and no SMS is prepared.
                    if(view.getId() == R.id.b_acquista) {
                        // For typez "V", the placeholder is looked for in zoneText.
                        if(item.getZone() != null && item.getZone().getZones() != null && item.getZone().getTypez().equals("V")){
                            if(zoneText != null && zoneText.contains("<targa>")){
                                Targhe targa = TargheContentManager.getPreferredTarga();
                                if(targa == null){
                                    Utils.showAlert(getActivity(), getString(R.string.alert_title_no_vehicles_inserted),
                                            getString(R.string.alert_message_no_vehicles_inserted));
                                    return;
                                }
                            }
                        }else if(item.getZone() != null && item.getZone().getZones() != null && item.getZone().getZones().size() > 0){
                            // Otherwise the placeholder is looked for in the SMS text of the zone
                            // whose id equals zoneId. If no zone matches, no check is made and
                            // sendSms still runs.
                            String smsText = null;
                            for(int i = 0; i < item.getZone().getZones().size(); i++){
                                if (item.getZone().getZones().get(i).getId().equals(zoneId)) {
                                    smsText = item.getZone().getZones().get(i).getSmstext();
                                    if (smsText != null && smsText.contains("<targa>")) {
                                        Targhe targa = TargheContentManager.getPreferredTarga();
                                        if (targa == null) {
                                            Utils.showAlert(getActivity(), getString(R.string.alert_title_no_vehicles_inserted),
                                                    getString(R.string.alert_message_no_vehicles_inserted));
                                            return;
                                        }
                                    }
                                    // Stops at the first matching zone, so only that zone's text
                                    // is checked.
                                    break;
                                }
                            }

                        }
                        // Reached when no plate is needed or a preferred plate exists.
                        sendSms();
                    }else if(view.getId() == R.id.tv_localizzami){
                        // Permission is requested only when not already granted; the result
                        // callback is empty, so nothing happens right after the user answers.
                        if (!PermissionUtils.isPermissionGranted((AppCompatActivity) getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {

                            MainActivity mainActivity = (MainActivity) getActivity();
                            MainActivity.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION, Constants.ACCESS_COARSE_LOCATION_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                                @Override
                                public void onRequestPermissionsResult(int requestCode, @NonNull String permissions, @NonNull int grantResults, int who) {

                                }
                            });
                        }
                    }else if(view.getId() == R.id.ll_zone) {

                    }
                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d(S_TAG, "ParcheggiRecyclerViewAdapter onItemLongClick " + position);
                }

                // Builds the purchase SMS and sends it. The SMS text and zone id come from the
                // zone matching the fragment's zoneId; the plate comes from the preferred plate
                // and the label from zoneText. If no zone matches, the text starts as "" and the
                // zone id stays -1.
                void sendSms(){
                    String smsText = "";
                    int zoneId = -1;
                    for (int i = 0; i < item.getZone().getZones().size(); i++) {
                        // Qualified with the outer class because the local zoneId above hides the
                        // fragment field of the same name.
                        if (item.getZone().getZones().get(i).getId().equals(PreferitiParcheggiSelectedFragment.this.zoneId)) {
                            smsText = item.getZone().getZones().get(i).getSmstext();
                            zoneId = item.getZone().getZones().get(i).getId().intValue();
                            break;
                        }
                    }

                    Targhe targa = TargheContentManager.getPreferredTarga();

                    // The plate title is passed only when a preferred plate exists, otherwise
                    // null.
                    smsText = Utils.buildSmsText(smsText, targa != null ? targa.getTitle() : null, zoneText);

                    // The confirm message is formatted from the string resource with the service's
                    // SMS number and the final text.
                    String alertMsg = String.format(getString(R.string.msg_alert_acquisto), service.getSms(), smsText);

                    // Final copies are needed because the alert callback below is an anonymous
                    // class.
                    final int finalZoneId = zoneId;
                    final String finalSmsText = smsText;
                    final Service finalService = service;

                    // When the "manage_sms" preference is true the app sends the SMS itself after
                    // a yes/no alert. Otherwise the system SMS app is opened with the text filled
                    // in, and the user sends it there.
                    if (getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean("manage_sms", false)) {
                        Utils.showAlert(getActivity(), getString(R.string.app_name), alertMsg, R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                            @Override
                            public void onResult(int which) {
                                // Only a positive answer sends; the "no" answer and any other
                                // value of which zero or below do nothing.
                                if (which > 0) {
                                    // The preferred plate is read again here, so a plate changed
                                    // while the dialog was open is the one used for the send and
                                    // for the analytics event.
                                    if (Utils.sendSms(getActivity(), finalService.getSms(), finalService.getSender(), finalSmsText, (TargheContentManager.getPreferredTarga() != null) ? TargheContentManager.getPreferredTarga().getTitle() : null, null, item.getId().intValue(), finalZoneId, zoneText, 1000)) {
                                        // Logged only when Utils.sendSms reports success, and
                                        // followed by a sent-confirmation alert.
                                        MyFirebaseAnalytics.getInstance(context).logEvent("buy_ticket_android", service.getType(), service.getCity(), item.getName(), item.getDescription(), zoneText, (TargheContentManager.getPreferredTarga() != null) ? TargheContentManager.getPreferredTarga().getTitle() : null, "ok");
                                        Utils.showAlert(getActivity(), null, getString(R.string.alert_message_sms_sent), R.string.alert_ok, -1, new IAlertListener() {
                                                    @Override
                                                    public void onResult(int which) {
                                                    }
                                                }
                                        );
                                    }
                                }

                            }
                        });
                    } else {

                        // ACTION_VIEW on an "sms:" URI with an "sms_body" extra opens an SMS app
                        // with the number and text filled in.
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + finalService.getSms()));
                        sendIntent.putExtra("sms_body", finalSmsText);
                        startActivity(sendIntent);

                    }
                }
            };

        }

        /**
         * Every row uses the same card layout; viewType is not read.
         */
        @Override
        public ParcheggiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(context).inflate(R.layout.parcheggi_card_layout, parent, false);
            return new ParcheggiViewHolder(view);
        }

        /**
         * Fills the single row from the item. Price and zone depend on typez. "N" takes the first
         * zone and keeps the zone row hidden. "V" takes the first zone's price and shows zoneText.
         * Any other value looks for the zone whose id equals zoneId.
         */
        @Override
        public void onBindViewHolder(ParcheggiViewHolder holder, int position) {
            // The zone row starts hidden on every bind, so a recycled row never keeps an old zone.
            holder.getLlZone().setVisibility(View.GONE);
            if (item.getZone() != null && item.getZone().getZones() != null && item.getZone().getZones().size() > 0) {

                if (item.getZone().getTypez().equals("N")) {
                    holder.getLlZone().setVisibility(View.GONE);

                    // For "N" the first zone's name, id, price and SMS text are stored as view
                    // tags on the zone text, price and buy button.
                    holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_text_tag, item.getZone().getZones().get(0).getName());
                    holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_id_tag, item.getZone().getZones().get(0).getId());

                    holder.getTvPrice2().setTag(item.getZone().getZones().get(0).getPrice());
                    // The price text is rebuilt from the tag just set, so the tag and the shown
                    // price always match.
                    holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation((Double) holder.getTvPrice2().getTag()) + " " + item.getCurrency());

                    holder.getBAcquista().setTag(R.string.price_tag, item.getZone().getZones().get(0).getPrice());
                    holder.getBAcquista().setTag(R.string.sms_tag, item.getZone().getZones().get(0).getSmstext());

                    holder.getBAcquista().setTag(R.string.zone_id_tag, item.getZone().getZones().get(0).getId());
                    holder.getBAcquista().setTag(R.string.zone_text_tag, item.getZone().getZones().get(0).getName());

                } else if (item.getZone().getTypez().equals("V")) {
                    // Here the price comes from the first zone, while the zone row shows the
                    // fragment's zoneText.
                    holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation(item.getZone().getZones().get(0).getPrice()) + " " + item.getCurrency());

                    holder.getLlZone().setVisibility(View.VISIBLE);
                    ((TextView) holder.getLlZone().findViewById(R.id.tv_zone)).setText(zoneText);

                } else {
                    // If no zone id equals zoneId, the price text is left unset and the zone row
                    // stays hidden.
                    for (int i = 0; i < item.getZone().getZones().size(); i++) {
                        if (item.getZone().getZones().get(i).getId().equals(zoneId)) {
                            holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation(item.getZone().getZones().get(i).getPrice()) + " " + item.getCurrency());
                            holder.getLlZone().setVisibility(View.VISIBLE);
                            ((TextView) holder.getLlZone().findViewById(R.id.tv_zone)).setText(item.getZone().getZones().get(i).getName());
                            break;
                        }
                    }
                }
            }

            // The card title shows the item's description; the description line shows the cost
            // message from DBHelper's info record.
            holder.getTvTitle().setText(item.getDescription());
            holder.getTvDescription().setText(DBHelper.getInstance(PreferitiParcheggiSelectedFragment.this.getActivity()).getInfo().getCostmsg());
            // The duration text is appended to the tv_durata2 string with no separator added here.
            holder.getTvSubtitle().setText(getResources().getString(R.string.tv_durata2) + item.getDuration().getDescription());

            // The star is filled only when this item and zone are already a favourite; otherwise
            // its tag stays null and the first tap adds it.
            if (isInFavourites(item.getId(), zoneId, null)) {
                holder.getIv().setImageResource(R.drawable.star_azure_full);
                holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
            }

        }

        /**
         * The favourite key is the item id and zone id as ints plus a plate, passed here as null.
         * Both ids must be non-null.
         */
        private boolean isInFavourites(Long id, Long zoneId, String targa) {
            return DBHelper.getInstance(PreferitiParcheggiSelectedFragment.this.getActivity()).isInFavourite(id.intValue(), zoneId.intValue(), targa);
        }

        @Override
        public int getItemCount() {
            // One row for a present item, none when it is null.
            return item != null ? 1 : 0;
        }

        /**
         * Lets the fragment's listeners rebind the row without reaching into RecyclerView.Adapter
         * directly.
         */
        public void notifyThatDataSetChanged() {
            notifyDataSetChanged();
        }

        /**
         * Holds the card views and forwards clicks. The star toggle is handled here and saved to
         * DBHelper; every click, the star included, is then passed to the adapter's clickListener.
         */
        public class ParcheggiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private TextView tv_title;
            private TextView tv_subtitle;
            private TextView tv_description;
            private TextView tv_localizzami;
            private TextView tv_price;
            private TextView tv_price2;

            private ImageView iv_preferiti;

            private LinearLayout ll_zone;
            private Button b_acquista;

            public ParcheggiViewHolder(View itemView) {
                super(itemView);

                tv_title = ((TextView) itemView.findViewById(R.id.tv_title));
                tv_subtitle = ((TextView) itemView.findViewById(R.id.tv_subtitle));
                tv_description = ((TextView) itemView.findViewById(R.id.tv_description));
                tv_localizzami = ((TextView) itemView.findViewById(R.id.tv_localizzami));
                tv_price = ((TextView) itemView.findViewById(R.id.tv_price));
                tv_price2 = ((TextView) itemView.findViewById(R.id.tv_price2));

                iv_preferiti = ((ImageView) itemView.findViewById(R.id.iv_preferiti));

                ll_zone = ((LinearLayout) itemView.findViewById(R.id.ll_zone));

                b_acquista = (Button) itemView.findViewById(R.id.b_acquista);

                // The buy button, star, locate link and zone row all share this holder's onClick;
                // long-click is not registered on any view.
                b_acquista.setOnClickListener(this);
                iv_preferiti.setOnClickListener(this);
                tv_localizzami.setOnClickListener(this);
                ll_zone.setOnClickListener(this);
            }

            public LinearLayout getLlZone() {
                return ll_zone;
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

            public Button getBAcquista() {
                return b_acquista;
            }


            /**
             * Star taps flip the tag state, update the icon and save the new state to DBHelper;
             * all clicks are then passed on to clickListener.
             */
            @Override
            public void onClick(View view) {
                if(view.getId() == R.id.iv_preferiti){
                    // A null tag means the row was bound as not favourite, so the first tap always
                    // adds. After that the stored boolean is flipped: true becomes false with an
                    // empty star, false becomes true with a full star.
                    boolean changeState = iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null;
                    if(changeState){
                        iv_preferiti.setImageResource(R.drawable.star_azure_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    }else{
                        if((boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)){
                            iv_preferiti.setImageResource(R.drawable.star_azure);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                        }else{
                            iv_preferiti.setImageResource(R.drawable.star_azure_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                        }
                    }

                    // Stores the new state for this item, zone and zoneText; zoneId must be
                    // non-null for intValue.
                    DBHelper.getInstance(getActivity()).putFavouriteService(item.getId().intValue(), zoneId.intValue(), zoneText, (boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));

                } else if(view.getId() == R.id.b_acquista || view.getId() == ll_zone.getId()){
                }
                // Buy, locate and zone clicks are handled by clickListener; the star click also
                // reaches it, where no branch matches its id.
                if (clickListener != null) {
                    clickListener.onItemClick(getAdapterPosition(), view);
                }
            }

            @Override
            public boolean onLongClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemLongClick(getAdapterPosition(), view);
                }
                return false;
            }
        }
    }

    /**
     * Adapter for the expanded plate list: one row per stored plate, followed by one trailing "add
     * plate" row. It also caps the list's height once more than three rows exist.
     */
    class TargheRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type of the add row, the only row when there are no plates; contentViewType marks
         * plate rows.
         */
        private static final int headerViewType = 0;
        private static final int contentViewType = 1;


        private List<Targhe>       objects;
        private Context            context;
        private IViewHolderClickListener clickListener;
        /**
         * Set once setMaxHeight has resized the list; cleared by notifyThatDataSetChanged so a
         * reload can resize again.
         */
        private boolean resized = false;

        public TargheRecyclerViewAdapter(Context context, List<Targhe> objects) {
            this.objects = objects;
            this.context = context;
            clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, View view) {
                    Log.d(S_TAG, "TargheRecyclerViewAdapter onItemClick " + position);
                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d(S_TAG, "TargheRecyclerViewAdapter onItemLongClick " + position);
                }
            };
        }

        /**
         * When the list has more than three rows (at least three plates plus the add row), its
         * height is fixed to 3.2 times the first row's measured height. For example, a 50 px row
         * gives (int)(50 × 3.2) = 160 px, so extra rows scroll. The ivv view in the first row is
         * also aligned to the parent's right.
         */
        private void setMaxHeight() {
            try {
                Log.d(S_TAG, "TargheRecyclerViewAdapter setMaxHeight ");
                // If the first row is not laid out yet, findViewByPosition returns null. The
                // resulting exception is caught below and resized stays false, so a later
                // onCreateViewHolder call tries again.
                if (getItemCount() > 3 && !resized) {
                    View v = rv_targhe.getLayoutManager().findViewByPosition(0);
                    View ivv = v.findViewById(R.id.ivv);
                    RelativeLayout.LayoutParams lpEditParams = (RelativeLayout.LayoutParams) ivv.getLayoutParams();

                    // measure(0, 0) uses UNSPECIFIED specs, so the row reports its natural height
                    // regardless of the list's current size.
                    v.measure(0, 0);

                    double f = 3.2;

                    // New layout params replace the list's own, so any rules the layout had on
                    // rv_targhe are dropped.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (v.getMeasuredHeight() * f));
                    rv_targhe.setLayoutParams(lp);

                    lpEditParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    ivv.setLayoutParams(lpEditParams);

                    resized = true;
                }
            } catch (Exception e) {
                // A failed resize is only logged; the list keeps its current height.
                Log.d(S_TAG, "TargheRecyclerViewAdapter setMaxHeight exc: " + e);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Called on each new holder, which is how the height cap is retried until it succeeds.
            setMaxHeight();

            RecyclerView.ViewHolder viewHolder;
            if (viewType == headerViewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.parcheggi_targa_item_add_card_layout, parent, false);
                viewHolder = new AggiungiTargheViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.parcheggi_targa_item_card_layout, parent, false);
                viewHolder = new TargheViewHolder(view);
            }
            return viewHolder;
        }

        /**
         * With no plates, position 0 is the add row. Otherwise positions 0 to size-1 are plates
         * and position size is the add row; for 2 plates, positions 0 and 1 are plates and 2 is
         * the add row.
         */
        @Override
        public int getItemViewType(int position) {
            if (objects == null || objects.size() == 0) {
                return headerViewType;
            } else {
                if (objects != null) {
                    // the "add plate" row comes after the plates
                    if (position == objects.size()) {
                        return headerViewType;
                    }else {
                        return contentViewType;
                    }
                } else {
                    return headerViewType;
                }
            }
        }


        /**
         * Add rows need no binding. Plate rows set the radio button, title, optional description
         * and the icon that collapses the list.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (getItemViewType(position)) {
                case headerViewType:
                    break;
                case contentViewType:

                    // The radio is checked when the plate title equals the preferred plate's
                    // title; with no preferred plate the radio state is not set here.
                    Targhe pt = TargheContentManager.getPreferredTarga();
                    if (pt != null) {
                        if (pt.getTitle().equals(objects.get(position).getTitle())) {
                            ((TargheViewHolder) viewHolder).getRb().setChecked(true);
                        } else {
                            ((TargheViewHolder) viewHolder).getRb().setChecked(false);
                        }
                    }

                    TargheViewHolder targhe = ((TargheViewHolder)viewHolder);
                    targhe.getTvTitle().setText(objects.get(position).getTitle());

                    if (objects.get(position).getDescription() != null && !objects.get(position).getDescription().isEmpty()) {
                        targhe.getTvDescription().setVisibility(View.VISIBLE);
                        targhe.getTvDescription().setText(objects.get(position).getDescription());
                    } else {
                        targhe.getTvDescription().setVisibility(View.GONE);
                    }

                    // Only the first row shows the collapse icon.
                    if (position != 0) {
                        ((TargheViewHolder) viewHolder).getIv().setVisibility(View.GONE);
                    } else {
                        ((TargheViewHolder) viewHolder).getIv().setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public int getItemCount() {
            // Always one more than the plate count for the add row; a null list still gives the
            // single add row.
            return objects != null ? objects.size() + 1 : 1;
        }

        /**
         * Reloads the plates from TargheContentManager and redraws, and clears resized so the
         * height cap is worked out again for the new count.
         */
        public void notifyThatDataSetChanged(){
            resized = false;

            // The old list is emptied before the field is pointed at the fresh list from
            // TargheContentManager.
            objects.clear();

            objects = TargheContentManager.getTarghe(getActivity());
            try {
                notifyDataSetChanged();
            }catch (Exception e){
                Log.d(S_TAG, "notifyDataSetChanged exception " + e);
            }
        }

        /**
         * Plate row holder. The icon collapses the list back to the summary; the radio makes this
         * plate the preferred one and then collapses. Every click is also passed to the logging
         * clickListener.
         */
        public class TargheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private TextView  tv_title;
            private TextView tv_description;

            private ImageView iv;
            private RadioButton rb;

            public TargheViewHolder(View itemView) {
                super(itemView);

                tv_title = ((TextView) itemView.findViewById(R.id.tv_title));
                tv_description = ((TextView) itemView.findViewById(R.id.tv_description));

                iv = ((ImageView) itemView.findViewById(R.id.iv));
                rb = ((RadioButton) itemView.findViewById(R.id.rb_select));
                // Row layouts may carry the icon as iv or ivv; whichever exists is used.
                if(iv == null){
                    iv = ((ImageView) itemView.findViewById(R.id.ivv));
                }

                if(iv != null) {
                    iv.setOnClickListener(this);
                }
                if(rb != null) {
                    rb.setOnClickListener(this);
                }
            }

            public TextView getTvTitle() {
                return tv_title;
            }

            public TextView getTvDescription() {
                return tv_description;
            }

            public ImageView getIv() {
                return iv;
            }

            public RadioButton getRb() {
                return rb;
            }


            @Override
            public void onClick(View view) {
                // Collapsing hides the list and its container and shows the summary row again.
                if(iv != null && view.getId() == iv.getId()){
                    rv_targhe.setVisibility(View.GONE);
                    rl_mie_targhe.setVisibility(View.GONE);
                    rl_mia_targa.setVisibility(View.VISIBLE);
                }else if(view.getId() == rb.getId()){
                    // The radio is unchecked at once; the preferred plate is stored by the row's
                    // title text, and the checked state shown later comes from onBindViewHolder.
                    rb.setChecked(false);
                    TargheContentManager.setPreferredTarga(context, tv_title.getText().toString());
                    rv_targhe.setVisibility(View.GONE);
                    rl_mie_targhe.setVisibility(View.GONE);
                    rl_mia_targa.setVisibility(View.VISIBLE);
                }
                // The adapter's clickListener only logs the position.
                clickListener.onItemClick(getAdapterPosition(), view);
            }

            @Override
            public boolean onLongClick(View view) {
                clickListener.onItemLongClick(getAdapterPosition(), view);
                return false;
            }
        }

        /**
         * Holder for the trailing add row: the icon toggles the input submenu, the add button
         * saves a new plate, and any other tap on the row opens the submenu.
         */
        public class AggiungiTargheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private TextView  tv_title;
            private TextView tv_description;

            private EditText et_targa;
            private EditText et_description;

            private RelativeLayout rl_add_targa;
            private Button b_aggiungi;
            private ImageView iv;

            public AggiungiTargheViewHolder(View itemView) {
                super(itemView);

                tv_title = ((TextView) itemView.findViewById(R.id.tv_title));
                tv_description = ((TextView) itemView.findViewById(R.id.tv_description));

                et_targa = ((EditText) itemView.findViewById(R.id.et_targa));
                et_description = ((EditText) itemView.findViewById(R.id.et_description));

                rl_add_targa = ((RelativeLayout) itemView.findViewById(R.id.rl_aggiungi_targa_submenu));
                b_aggiungi = ((Button) itemView.findViewById(R.id.b_aggiungi));
                iv = ((ImageView) itemView.findViewById(R.id.iv));

                b_aggiungi.setOnClickListener(this);
                if(iv != null) {
                    iv.setOnClickListener(this);
                }
                // The whole row also listens, which is how taps outside the icon and button land
                // in the final branch of onClick.
                itemView.setOnClickListener(this);
            }

            public TextView getTvTitle() {
                return tv_title;
            }

            public TextView getTvDescription() {
                return tv_description;
            }

            public EditText getEtTarga() {
                return et_targa;
            }

            public EditText getEtDescription() {
                return et_description;
            }

            public ImageView getIv() {
                return iv;
            }

            @Override
            public void onClick(View view) {
                // The icon shows a close image while the submenu is open and an add image while it
                // is closed.
                if(view.getId() == R.id.iv){
                    if(rl_add_targa.getVisibility() == View.GONE) {
                        ((ImageView) view).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    }else{
                        ((ImageView) view).setBackgroundResource(R.drawable.ico_add_cccccc);
                        rl_add_targa.setVisibility(View.GONE);
                    }

                }else if(view.getId() == b_aggiungi.getId()){
                    // An empty plate field shows a toast and nothing is saved.
                    if(et_targa.getText() == null || et_targa.getText().length() == 0){
                        Toast.makeText(rl_add_targa.getContext(), "Inserisci il numero di targa", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Unlike the add form in setTargheView, the plate and description are stored
                    // as typed, with no case changes, and an empty description is stored as an
                    // empty string.
                    TargheContentManager.addNewTarga(getActivity(), new Targhe(et_targa.getText().toString(), et_description.getText() != null ? et_description.getText().toString() : null));

                    // Tries to close the keyboard through each possible window token, then falls
                    // back to a toggle for implicitly shown input.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focusView = getActivity().getCurrentFocus();
                    if(focusView != null) {

                        imm.hideSoftInputFromInputMethod(focusView.getRootView().getWindowToken(), 0);
                        imm.hideSoftInputFromInputMethod(focusView.getWindowToken(), 0);

                        imm.hideSoftInputFromInputMethod(et_targa.getWindowToken(), 0);
                        imm.hideSoftInputFromInputMethod(et_description.getWindowToken(), 0);
                        imm.hideSoftInputFromInputMethod(et_targa.getRootView().getWindowToken(), 0);
                    }

                    // Then the icon two levels up the view tree is reset to the add image, both
                    // fields are cleared and lose focus, and the submenu is hidden. This depends
                    // on the button sitting two levels below the view that holds iv.
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                    ((View) view.getParent().getParent()).findViewById(R.id.iv).setBackgroundResource(R.drawable.ico_add_cccccc);
                    et_targa.setText(null);
                    et_description.setText(null);
                    if (focusView != null) {
                        focusView.clearFocus();
                    }
                    et_targa.clearFocus();
                    et_targa.getRootView().clearFocus();
                    et_description.clearFocus();
                    rl_add_targa.setVisibility(View.GONE);
                }else{
                    // Opens the submenu only if closed and switches the icon to close; this branch
                    // never closes it.
                    if(rl_add_targa.getVisibility() == View.GONE) {
                        ((ImageView) view.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    }
                }
                // Like the plate rows, every click ends with the logging clickListener, except the
                // early return on an empty plate.
                clickListener.onItemClick(getAdapterPosition(), view);
            }

            @Override
            public boolean onLongClick(View view) {
                clickListener.onItemLongClick(getAdapterPosition(), view);
                return false;
            }
        }
    }


}

/*
 * Shows the items of one parking Service in a searchable list, with the user's Targhe entries and
 * an add form below it. The service is looked up by type "parking", the "name" argument and the
 * "title" argument, so setArguments must run before onViewCreated. onViewCreated builds both
 * adapters, inflates the Targhe card through setTargheView and creates two content-manager
 * listeners. onResume registers those listeners under the class's simple name, and onPause removes
 * them. A buy tap goes from ParcheggiViewHolder.onClick to the adapter's clickListener, then to
 * syncData or buyService, and ends in sendSms; zone choices travel between these steps as view
 * tags.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.contentmanager.observables.ITargheContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.network.DownloadDataManager;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are filled in onViewCreated and setTargheView, and the listeners and onResume
 * read them without null checks. They can therefore only be used after the view has been created.
 */
public class ParcheggiFragment extends Fragment {
    private static final String S_TAG = "ParcheggiFragment";
    /**
     * The service listener is created in onViewCreated and registered in onResume under the key
     * ParcheggiFragment.class.getSimpleName(). onPause removes it by that same key.
     */
    private IServicesContentManagerObservable serviceListener;
    /**
     * The Targhe listener is added at the end of onViewCreated and again in onResume, under the
     * same key as serviceListener. onPause removes it.
     */
    private ITargheContentManagerObservable listenerTarghe;
    private RecyclerView rv_parcheggi;
    private RecyclerView rv_targhe;
    private TextView tv_title_targhe;
    private View v_search_line;
    private SearchView searchView;
    private RelativeLayout rl_aggiungi_targa;
    /**
     * rl_mia_targa is the single row that shows one entry (the first, or the preferred one).
     * rl_mie_targhe and rv_targhe form the expanded list, and rl_aggiungi_targa is the add form
     * used when the list is empty. setTargheView assigns all three.
     */
    private RelativeLayout rl_mia_targa;
    private RelativeLayout rl_mie_targhe;
    private RelativeLayout rl_targhe;
    /**
     * title and service_name are filled only by setArguments. They are passed as the last two
     * arguments of every service lookup, and title is also written into the action bar in
     * onResume.
     */
    private String title;
    private String service_name;

    public ParcheggiFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.parcheggi_fragment_layout, container, false);
    }

    /**
     * The order matters here. The search view is styled before adapters exist, the service is
     * looked up before checkSearchViewPresence and the adapter use it, and setTargheView must
     * finish before the listeners, which read rl_mia_targa and rl_mie_targhe, can run.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rv_parcheggi = (RecyclerView)view.findViewById(R.id.rv_parcheggi);
        // Fixed size lets RecyclerView skip measuring itself again when adapter contents change.
        // The Targhe list still has its height set explicitly by
        // TargheRecyclerViewAdapter.setMaxHeight.
        rv_parcheggi.setHasFixedSize(true);
        rv_targhe = (RecyclerView)view.findViewById(R.id.rv_targhe);
        rv_targhe.setHasFixedSize(true);
        searchView = (SearchView)view.findViewById(R.id.sv);
        v_search_line = view.findViewById(R.id.v_search_line);
        tv_title_targhe = (TextView)view.findViewById(R.id.tv_title_targhe);

        setSearchView();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv_parcheggi.setLayoutManager(llm);
        LinearLayoutManager llm_targhe = new LinearLayoutManager(getActivity());
        llm_targhe.setOrientation(LinearLayoutManager.VERTICAL);
        rv_targhe.setLayoutManager(llm_targhe);

        // One vertical divider instance decorates both lists. Its orientation comes from the first
        // layout manager, which is also vertical.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_parcheggi.getContext(),
                llm.getOrientation());
        rv_parcheggi.addItemDecoration(dividerItemDecoration);
        rv_targhe.addItemDecoration(dividerItemDecoration);

        // The result feeds the search box check, the service adapter, the logo and the tutorial
        // check. The adapter constructor copies service.getItems(), so this lookup has to return a
        // service that has a list of items.
        Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(),
                "parking", service_name, title);

        // This runs once here with the full item list. Later it runs again only from
        // ParcheggiRecyclerViewAdapter.notifyThatDataSetChanged, not after a search narrows the
        // list.
        checkSearchViewPresence(service);

        ParcheggiRecyclerViewAdapter parcheggiAdapter = new ParcheggiRecyclerViewAdapter(getActivity(), service);
        rv_parcheggi.setAdapter(parcheggiAdapter);

        rl_targhe = (RelativeLayout)view.findViewById(R.id.rl_targhe);

        // The adapter gets the entries as they are now. Its notifyThatDataSetChanged reloads them
        // from TargheContentManager whenever a listener reports a change.
        TargheRecyclerViewAdapter targheAdapter = new TargheRecyclerViewAdapter(getActivity(),
                TargheContentManager.getTarghe(getActivity()));
        rv_targhe.setAdapter(targheAdapter);
        // setTargheView inflates the card into rl_targhe and assigns rl_mie_targhe,
        // rl_aggiungi_targa and rl_mia_targa. The listeners created below depend on these fields.
        setTargheView();

        // On "Targhe" the listener collapses the list back to the single row, but only when that
        // row is hidden, and then reloads the Targhe adapter. On "Parcheggi" it reloads the
        // service adapter, which also re-runs the search box check. Any other string, or null, is
        // ignored.
        serviceListener = new IServicesContentManagerObservable() {
            @Override
            public void onContentChange(@Nullable String contentViewType) {
                if (contentViewType != null) {
                    if (contentViewType == "Targhe") {
                        // rl_mia_targa is GONE while the expanded list is open or while the add
                        // form is showing. In that state a change brings back the single row,
                        // filled from the first entry.
                        if (rl_mia_targa.getVisibility() == View.GONE) {
                            rv_targhe.setVisibility(View.GONE);
                            rl_mie_targhe.setVisibility(View.GONE);
                            // The row shows the first entry's title. When the list is empty it
                            // gets null text, and the description block below is skipped.
                            List<Targhe> targhe = TargheContentManager.getTarghe(getActivity());
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhe.size() > 0 ? targhe.get(0).getTitle() : null);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).clearFocus();
                            if (targhe.size() > 0) {
                                // With a description, the description view is shown and
                                // CENTER_VERTICAL is removed from the title so the two stack.
                                // Without one, the description is hidden and the title is centred
                                // in the row. The same pattern is repeated in the other listener,
                                // in onResume and in setTargheView.
                                if (targhe.get(0).getDescription() != null && !targhe.get(0).getDescription().isEmpty()) {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.GONE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.VISIBLE);
                                    }
                                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rlp.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
                                    ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhe.get(0).getDescription());
                                } else {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.VISIBLE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.GONE);
                                    }
                                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
                                }
                            }

                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).clearFocus();
                            // Tapping the single row opens the expanded list. rv_targhe ends
                            // VISIBLE after the two calls, and the row itself is hidden until a
                            // collapse brings it back.
                            rl_mia_targa.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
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
                    } else if (contentViewType == "Parcheggi") {
                        ((ParcheggiRecyclerViewAdapter) rv_parcheggi.getAdapter()).notifyThatDataSetChanged();
                    }
                }
            }
        };

        // The "Targhe" case is handled as in serviceListener. "PreferredTarga" instead rewrites
        // the single row with the preferred entry whether or not the row is visible, then reloads
        // the Targhe adapter so the radio buttons follow the new choice.
        listenerTarghe = new ITargheContentManagerObservable() {
            @Override
            public void onContentChange(@Nullable String contentViewType) {
                if (contentViewType != null) {
                    if (contentViewType == "Targhe") {
                        if (rl_mia_targa.getVisibility() == View.GONE) {
                            rv_targhe.setVisibility(View.GONE);
                            rl_mie_targhe.setVisibility(View.GONE);
                            List<Targhe> targhe = TargheContentManager.getTarghe(getActivity());
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhe.size() > 0 ? targhe.get(0).getTitle() : null);
                            if (targhe.size() > 0) {
                                if (targhe.get(0).getDescription() != null && !targhe.get(0).getDescription().isEmpty()) {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.GONE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.VISIBLE);
                                    }
                                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rlp.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
                                    ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhe.get(0).getDescription());
                                } else {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.VISIBLE) {
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.GONE);
                                    }
                                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
                                }
                            }

                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).clearFocus();
                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).clearFocus();
                            rl_mia_targa.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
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
                    } else if (contentViewType == "PreferredTarga") {
                        // targa is used without a null check. The "PreferredTarga" branch
                        // therefore relies on a preferred entry existing when the event arrives,
                        // for example after TargheViewHolder.onClick calls setPreferredTarga.
                        Targhe targa = TargheContentManager.getPreferredTarga();
                        Log.d("contentViewType", "contentViewType TargheContentManager.PreferredTarga");
                        ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targa.getTitle());
                        if (targa.getDescription() != null && !targa.getDescription().isEmpty()) {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.GONE) {
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.VISIBLE);
                            }
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targa.getDescription());
                            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                            rlp.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
                        } else {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.VISIBLE) {
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.GONE);
                            }
                            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
                        }
                        ((TargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();
                    }
                }
            }
        };

        // tv_logo carries the service name as a text fallback for the logo image. Both the Glide
        // listener and the no-icon branch write to it.
        final TextView tv = (TextView)view.findViewById(R.id.tv_logo);
        final String text = service.getName();

        // When there is an icon, Glide loads it as a bitmap from the asset URL with a transparent
        // placeholder. The listener clears the fallback text once the image is ready and restores
        // the name if loading fails. Returning false from both callbacks lets Glide go on with its
        // default handling of the target.
        if (service.getIcon() != null && !service.getIcon().isEmpty()) {

            Glide.with(getActivity())
                    .load(Utils.buildAssetUrl(getActivity(), service.getIcon()))
                    .asBitmap()
                    .placeholder(R.color.colorTransparent)
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            tv.setText(text);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            tv.setText(null);
                            return false;
                        }
                    })
                    .into((ImageView)view.findViewById(R.id.iv_logo));
        } else {
            // A missing or empty icon leaves the logo image empty and shows only the service name.
            tv.setText(text);
        }

        // setHeaderImageViews does its own service lookup instead of reusing the service read
        // above.
        setHeaderImageViews(view);

        // The tutorial opens at most once per service id. It needs non-empty info, no earlier
        // showing and a network connection. The shown flag is set before the delayed open, so a
        // tutorial that never opens, because the fragment detached, is not tried again.
        if (service.getInfo() != null && !service.getInfo().isEmpty() && !ServicesContentManager.isTutorialShown(getActivity(), service.getId()) && Utils.connectionStatus(getActivity())) {
            ServicesContentManager.setIsTutorialShown(getActivity(), service.getId(), true);
            final String info = service.getInfo();
            // The tutorial opens 350 ms later on a Timer thread, so it is posted back to the UI
            // thread. If the fragment is detached by then, there is no activity and the tutorial is
            // not opened. The timer is cancelled so its thread ends.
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
            }, 350);
        }

        // Adding the listener here means Targhe events are handled from view creation on, before
        // onResume adds it again under the same key.
        TargheContentManager.addListener(ParcheggiFragment.class.getSimpleName(), listenerTarghe);
    }

    /**
     * Builds the online asset URL from the service's info value and opens WebViewTutorialFragment
     * through the current communication activity listener, with the URL under the "info" key.
     */
    private void showTutorial(String info) {
        Bundle bundle = new Bundle();
        bundle.putString("info", Utils.buildAssetUrlOnline(getActivity(), info));
        GoQuickApplication.getCurrentCommunicationActivityListener()
                .openFragment(WebViewTutorialFragment.class, bundle);
    }

    /**
     * Each header icon carries its target string in its view tag. Site and info open the online
     * asset URL in a web fragment, mail goes to Utils.sendEmail and telephone to Utils.openDialer.
     * setHeaderImageViews only attaches this listener to icons it has tagged, so the toast
     * branches cover a tag that is null when the tap happens.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_sito:
                    if (view.getTag() != null) {
                        GoQuickApplication.getCurrentCommunicationActivityListener()
                                .launchWebFragment(Utils.buildAssetUrlOnline(getActivity(), (String) view.getTag()), null);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_sito_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.iv_info:
                    if (view.getTag() != null) {
                        GoQuickApplication.getCurrentCommunicationActivityListener()
                                .launchWebFragment(Utils.buildAssetUrlOnline(getActivity(), (String) view.getTag()), null);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_info_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.iv_mail:
                    if (view.getTag() != null) {
                        Utils.sendEmail(getActivity(), (String) view.getTag());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_mail_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.iv_telefono:
                    if (view.getTag() != null) {
                        Utils.openDialer(getActivity(), (String) view.getTag());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_telephone_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Each of web, email, info and telephone is handled in the same way. A non-empty value becomes
     * the matching icon's tag and the icon gets headerClickListener; a null or empty value hides
     * the icon.
     */
    private void setHeaderImageViews(View view) {
        Service s = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(),
                Constants.SERVICES_TYPE.PARKING.toString(), service_name, title);

        if (s.getWeb() != null && !s.getWeb().isEmpty()) {
            view.findViewById(R.id.iv_sito).setTag(s.getWeb());
            view.findViewById(R.id.iv_sito).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_sito).setVisibility(View.GONE);
        }

        if (s.getEmail() != null && !s.getEmail().isEmpty()) {
            view.findViewById(R.id.iv_mail).setTag(s.getEmail());
            view.findViewById(R.id.iv_mail).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_mail).setVisibility(View.GONE);
        }

        if (s.getInfo() != null && !s.getInfo().isEmpty()) {
            view.findViewById(R.id.iv_info).setTag(s.getInfo());
            view.findViewById(R.id.iv_info).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_info).setVisibility(View.GONE);
        }

        if (s.getTelephone() != null && !s.getTelephone().isEmpty()) {
            view.findViewById(R.id.iv_telefono).setTag(s.getTelephone());
            view.findViewById(R.id.iv_telefono).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_telefono).setVisibility(View.GONE);
        }
    }

    /**
     * The search box appears only when the service has more than 4 items. For example, 5 items
     * show it with a 10 dp top margin on tv_title_targhe, and 4 items hide it with a 0 margin.
     * Each branch acts only on a real visibility change, so calling this again with the same count
     * changes nothing.
     */
    private void checkSearchViewPresence(Service s) {
        if (s != null && s.getItems() != null && s.getItems().size() > 4) {
            if (searchView.getVisibility() == View.GONE) {
                searchView.setVisibility(View.VISIBLE);
                v_search_line.setVisibility(View.VISIBLE);
                // The Targhe title sits below the search line, so its margin follows whether that
                // line is shown.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tv_title_targhe.getLayoutParams();
                rlp.topMargin = (int)Utils.dp2px(getActivity(), 10);
                tv_title_targhe.setLayoutParams(rlp);
            }
        } else {
            if (searchView.getVisibility() == View.VISIBLE) {
                searchView.setVisibility(View.GONE);
                v_search_line.setVisibility(View.GONE);
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tv_title_targhe.getLayoutParams();
                rlp.topMargin = (int)Utils.dp2px(getActivity(), 0);
                tv_title_targhe.setLayoutParams(rlp);
            }
        }
    }

    /**
     * Only keys that are present and non-null overwrite the fields. A bundle without "title", or a
     * null bundle, leaves the earlier value in place. The values must be set before onViewCreated,
     * which uses them for the service lookup.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            String s = null;
            if ((s = args.getString("title", null)) != null) {
                title = s;
            }
            if ((s = args.getString("name", null)) != null) {
                service_name = s;
            }
        }
    }

    /**
     * The action bar title is set only when title is known. This cast expects the host to be an
     * AppCompatActivity whose support action bar has a custom view containing tv_title.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (title != null) {
            ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(title);
        }
        // Registering here pairs with the removal in onPause, so no content change reaches these
        // views while the fragment is paused.
        ServicesContentManager.addListener(ParcheggiFragment.class.getSimpleName(), serviceListener);
        TargheContentManager.addListener(ParcheggiFragment.class.getSimpleName(), listenerTarghe);
        // When a preferred entry exists, the single row shows it, replacing the first entry that
        // setTargheView placed there. With none, the row keeps what it had. The title and
        // description layout follows the same rule as in the listeners.
        Targhe targa = TargheContentManager.getPreferredTarga();
        if (targa != null) {
            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targa.getTitle());
            if (targa.getDescription() != null && !targa.getDescription().isEmpty()) {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.GONE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.VISIBLE);
                }
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rlp.removeRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targa.getDescription());
            } else {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.VISIBLE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.GONE);
                }
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp);
            }
        }
    }

    /**
     * Both listeners are removed by the class-name key, so content changes are not delivered to
     * this fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        ServicesContentManager.removeListener(ParcheggiFragment.class.getSimpleName());
        TargheContentManager.removeListener(ParcheggiFragment.class.getSimpleName());
    }

    /**
     * Inflates the Targhe card and puts it into one of two states. With no entries it shows the
     * add form and wires its buttons. Otherwise it shows the single row with the first entry and
     * wires the tap that opens the list.
     */
    private void setTargheView() {
        List<Targhe> targhe = TargheContentManager.getTarghe(getActivity());

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With attachToRoot set to true, inflate returns rl_targhe itself, not the card. The
        // lookups below therefore search the whole container, and the click listener set further
        // down is on rl_targhe.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.parcheggi_targa_card_layout, rl_targhe, true);
        rl_mie_targhe = (RelativeLayout) view.findViewById(R.id.rl_mie_targhe);
        rl_aggiungi_targa = (RelativeLayout) view.findViewById(R.id.rl_aggiungi_targa);
        rl_mia_targa = (RelativeLayout) view.findViewById(R.id.rl_mia_targa);
        // A null list and an empty list are treated the same. The add form is the only panel
        // shown, and nothing fills rl_mia_targa until a listener's "Targhe" branch finds that row
        // GONE.
        if (targhe == null || targhe.size() == 0) {
            rl_aggiungi_targa.setVisibility(View.VISIBLE);
            rl_mia_targa.setVisibility(View.GONE);
            rl_mie_targhe.setVisibility(View.GONE);
            final RelativeLayout rl_aggiungi_targa_submenu = (RelativeLayout) view.findViewById(R.id.rl_aggiungi_targa_submenu);
            // An empty plate field only shows a toast and keeps the form open. Otherwise the entry
            // is saved, the keyboard is dismissed and both the submenu and the form are hidden.
            rl_aggiungi_targa_submenu.findViewById(R.id.b_aggiungi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText targa = (EditText) rl_aggiungi_targa_submenu.findViewById(R.id.et_targa);
                    if (targa.getText() == null || targa.getText().length() == 0) {
                        Toast.makeText(rl_aggiungi_targa_submenu.getContext(),
                                getString(R.string.alert_message_no_targa_inserted), Toast.LENGTH_SHORT).show();
                    } else {
                        EditText descr = (EditText) rl_aggiungi_targa_submenu.findViewById(R.id.et_description);
                        String descr_str = null;
                        if (descr.getText() != null && descr.getText().length() > 0) {
                            // The description is stored with its first character in upper case and
                            // the rest in lower case. For example, "vAN rossa" becomes "V" plus
                            // "an rossa", giving "Van rossa", and "x" becomes "X". An empty field
                            // stays null.
                            descr_str  = descr.getText().toString().substring(0, 1).toUpperCase();
                            descr_str += descr.getText().toString().substring(1).toLowerCase();
                        }
                        // The Targhe title is stored in upper case, so "ab12cd" is saved as
                        // "AB12CD". The title is also the value compared when choosing the
                        // preferred entry.
                        Targhe t = new Targhe(targa.getText().toString().toUpperCase(), descr_str);
                        TargheContentManager.addNewTarga(getActivity(), t);

                        // The first call passes the focused root view's window token. After that
                        // the soft keyboard is toggled with HIDE_IMPLICIT_ONLY, and focus is
                        // cleared from both fields.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View v = getActivity().getCurrentFocus();
                        if (v != null) {
                            imm.hideSoftInputFromInputMethod(v.getRootView().getWindowToken(), 0);
                        }

                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        targa.clearFocus();
                        descr.clearFocus();
                        rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                        rl_aggiungi_targa.setVisibility(View.GONE);
                    }
                }
            });

            // A tap anywhere in the container opens the submenu and switches the icon to close. It
            // never closes the submenu; only the icon does that.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rl_aggiungi_targa_submenu.getVisibility() == View.GONE) {
                        ((ImageView) view.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The icon toggles the submenu. Its background shows close while the submenu is open
            // and add while it is hidden.
            view.findViewById(R.id.iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rl_aggiungi_targa_submenu.getVisibility() == View.VISIBLE) {
                        rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                        ((ImageView)view).setBackgroundResource(R.drawable.ico_add_cccccc);
                    } else {
                        ((ImageView)view).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // The single row starts with the entry at index 0, not with the preferred one.
            // onResume replaces it when a preferred entry exists.
            rl_aggiungi_targa.setVisibility(View.GONE);
            rl_mia_targa.setVisibility(View.VISIBLE);
            rl_mie_targhe.setVisibility(View.GONE);
            ((TextView)rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhe.get(0).getTitle());
            if (targhe.get(0).getDescription() != null && !targhe.get(0).getDescription().isEmpty()) {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.GONE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.VISIBLE);
                }
                RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rlp2.removeRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp2);
                ((TextView)rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhe.get(0).getDescription());
            } else {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == TextView.VISIBLE) {
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(TextView.GONE);
                }
                RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(rlp2);
            }
            // Tapping the row opens the expanded list and hides the row, as in the listeners.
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
     * Restyles the search view's inner parts, found by their ids: text size, paddings and margins,
     * and the magnifier icon, which is moved to the end. It also wires each text change to the
     * service adapter's filter.
     */
    private void setSearchView() {
        final AutoCompleteTextView queryTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the icon moves focus to the query field so the user can type at once.
                queryTextView.requestFocus();
            }
        });
        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5F);
        searchView.setPadding(0, 0, 0, 0);
        queryTextView.setPadding(0, 0, 0, 0);
        searchText.setPadding(1, 0, 1, 0);
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.setPadding(0, 0, 0, 0);
        ((LinearLayout.LayoutParams) searchEditFrame.getLayoutParams()).topMargin = 0;
        ((LinearLayout.LayoutParams) searchEditFrame.getLayoutParams()).bottomMargin = 0;
        searchEditFrame.setBottom(0);
        searchEditFrame.setTop(0);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the service list. The adapter check matters because
                // this listener is wired before onViewCreated sets the adapter. Any exception from
                // filtering is swallowed, so a failed filter leaves the list as it was. Returning
                // true marks the change as handled.
                try {
                    if (rv_parcheggi.getAdapter() != null) {
                        ((ParcheggiRecyclerViewAdapter) rv_parcheggi.getAdapter()).getFilter().filter(newText);
                    }
                } catch (Exception e) {
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. The list has
                // already been filtered by the text changes.
                return false;
            }
        });
        // move the search icon to the end of its container
        ViewGroup parent = (ViewGroup) searchIcon.getParent();
        searchIcon.setImageResource(R.drawable.cerca);
        searchIcon.setPadding(0, 0, 0, 0);
        parent.setPadding(0, 0, 0, 0);
        parent.removeView(searchIcon);
        parent.addView(searchIcon);
    }

    /**
     * The adapter shows the items of one Service. objects holds the service whose item list the
     * filter replaces, and originalObjects keeps the unfiltered items that every search starts
     * from. Row clicks reach clickListener, which runs the buy flow.
     */
    class ParcheggiRecyclerViewAdapter extends RecyclerView.Adapter<ParcheggiRecyclerViewAdapter.ParcheggiViewHolder> implements Filterable {
        private Service objects;
        private List<ServiceItem> originalObjects;
        private Context context;
        private IViewHolderClickListener clickListener;

        public ParcheggiRecyclerViewAdapter(final Context context, final Service objects) {
            this.objects = objects;
            // The copy keeps the full list when publishResults swaps the service's items, so
            // clearing the search can bring every item back.
            this.originalObjects = new ArrayList<ServiceItem>(objects.getItems());
            this.context = context;
            // Every click on a row's wired views arrives here with the holder's adapter position.
            // Positions refer to the current, possibly filtered, list in objects.
            clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(final int position, final View view) {
                    Log.d("ParcheggiRecyclerViewAd", "onItemClick " + position);
                    // The buy button is made non-clickable at once so a second tap cannot start a
                    // parallel purchase. The alert callbacks, the catch block, syncData's failure
                    // paths and sendSms make it clickable again.
                    if (view.getId() == R.id.b_acquista) {
                        view.setClickable(false);
                        try {
                            // The item is read again from the content manager by id, so the
                            // availability check uses stored data rather than the adapter's copy.
                            ServiceItem serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), objects.getItems().get(position).getId());
                            if (serviceItem != null) {
                                // No zone, or an empty SMS text on the item's first zone, means the
                                // ticket cannot be bought, so the user sees an alert and nothing
                                // else happens.
                                if (serviceItem.getZone() == null || serviceItem.getZone().getZones().get(0).getSmstext().equalsIgnoreCase("")) {
                                    Utils.showAlert(getActivity(),
                                            null,
                                            getString(R.string.alert_message_biglietto_non_disponibile),
                                            R.string.alert_ok,
                                            -1,
                                            new IAlertListener() {
                                                @Override
                                                public void onResult(int code) {
                                                    view.setClickable(true);
                                                }
                                            });
                                    return;
                                }
                            }
                            // With current data the purchase goes on at once. Otherwise the user
                            // is asked to update; a positive code from the alert is taken as yes
                            // and starts syncData, and any other answer re-enables the button.
                            if (((GoQuickApplication)getActivity().getApplicationContext()).isDataUpdated()) {
                                buyService(objects, position, view);
                            } else {
                                Utils.showAlert(getActivity(),
                                        getString(R.string.alert_title_update_required),
                                        getString(R.string.alert_message_update_required),
                                        R.string.alert_yes,
                                        R.string.alert_no,
                                        new IAlertListener() {
                                            @Override
                                            public void onResult(int code) {
                                                if (code > 0) {
                                                    syncData(objects, position, view);
                                                } else {
                                                    view.setClickable(true);
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            view.setClickable(true);
                        }
                    } else if (view.getId() == R.id.tv_localizzami) {
                        // The tv_localizzami tap only shows an alert saying the function is not
                        // available.
                        Utils.showAlert(context, context.getString(R.string.alert_title_no_function), context.getString(R.string.alert_message_no_function));
                    } else if (view.getId() == R.id.ll_zone){

                    }
                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d("ParcheggiRecyclerViewAd", "onItemLongClick " + position);
                }

                // Shows a progress dialog, configures DownloadDataManager with the service,
                // position and view, and starts the sync. The listener gets those three values
                // back. On success it re-reads the item and either buys or reports that the item
                // is gone; on failure it alerts and re-enables the button.
                void syncData(final Service service, final int position, final View view) {
                    ProgressDialog progressDialog = null;

                    try {
                        // If the dialog cannot be created or shown, the exception is ignored and
                        // the sync still runs. progressDialog may then be null, which is why the
                        // dismiss below is wrapped in a try.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage("Download dati aggiornati in corso...");
                        progressDialog.show();
                    } catch (Exception e) {

                    }

                    // The manager is configured through setters before syncData is called. The
                    // listener's arguments are the values set here, not the outer ones.
                    DownloadDataManager ddm = DownloadDataManager.getInstance(context);
                    ddm.setService(service);
                    ddm.setPosition(position);
                    ddm.setView(view);
                    final ProgressDialog finalProgressDialog = progressDialog;
                    ddm.setDownloadDataManagerListener(new DownloadDataManager.DownloadDataManagerListener() {
                        @Override
                        public void onCompleted(boolean ok, Service service, int position, View view) {
                            try {
                                finalProgressDialog.dismiss();
                            } catch (Exception e) {

                            }
                            if (ok) {
                                ServiceItem serviceItem = null;
                                try {
                                    // After the sync the item is looked up again by id. A missing
                                    // item, or a position that no longer exists, leaves
                                    // serviceItem null.
                                    serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), service.getItems().get(position).getId());
                                } catch (Exception e) {

                                }
                                if (serviceItem == null) {
                                    Utils.showAlert(context, "Dati scaricati", "Dati scaricati servizio non presente");
                                    ((ParcheggiRecyclerViewAdapter)rv_parcheggi.getAdapter()).notifyThatDataSetChanged();
                                    if (view instanceof Button) {
                                        ((Button)view).setClickable(true);
                                    }
                                } else {
                                    buyService(service, position, view);
                                }
                            } else {
                                Utils.showAlert(context,
                                        context.getString(R.string.alert_title_no_data_updated),
                                        context.getString(R.string.alert_message_no_data_updated));
                                if (view instanceof Button) {
                                    ((Button)view).setClickable(true);
                                }
                            }
                        }
                    });
                    ddm.syncData();
                }

                // Runs the checks needed before sending and returns early, with the button
                // re-enabled, when one fails. For items with a zone, the button must carry an SMS
                // text from a chosen zone. If that text contains "<targa>", a preferred Targhe
                // entry must exist. When all checks pass, sendSms is called.
                void buyService(final Service service, final int position, final View view) {
                    if (service.getItems().get(position).getZone() == null) {
                        if (service.getInfo() != null &&
                                service.getSms() != null &&
                                service.getItems().get(position).getZone() != null &&
                                service.getItems().get(position).getZone().getZones() != null &&
                                !service.getItems().get(position).getZone().getZones().get(0).getSmstext().isEmpty() &&
                                !service.getSms().isEmpty()) {
                            // preferred Targhe required
                            if (TargheContentManager.getPreferredTarga() == null) {
                                Utils.showAlert(getActivity(),
                                        getString(R.string.alert_title_no_vehicles_inserted),
                                        getString(R.string.alert_message_no_vehicles_inserted));
                                if (view instanceof Button) {
                                    ((Button) view).setClickable(true);
                                }
                                return;
                            }
                        }
                    } else {
                        if (service.getItems().get(position).getZone() != null &&
                                service.getItems().get(position).getZone().getZones() != null) {
                            // sms_tag is null when no zone has been chosen. onBindViewHolder
                            // clears it for rows that need a choice, and the zone dialogs set it
                            // when the user selects a zone.
                            if (view.getTag(R.string.sms_tag) == null) {
                                Toast.makeText(getActivity(), getString(R.string.alert_message_no_zona_selected), Toast.LENGTH_SHORT).show();
                                if (view instanceof Button) {
                                    ((Button) view).setClickable(true);
                                }
                                return;
                            } else if (((String) view.getTag(R.string.sms_tag)).contains("<targa>")) {
                                // The "<targa>" placeholder means the message needs the preferred
                                // entry's title. Without a preferred entry the user is told to add
                                // one.
                                if (TargheContentManager.getPreferredTarga() == null) {
                                    Utils.showAlert(getActivity(),
                                            getString(R.string.alert_title_no_vehicles_inserted),
                                            getString(R.string.alert_message_no_vehicles_inserted));
                                    if (view instanceof Button) {
                                        ((Button) view).setClickable(true);
                                    }
                                    return;
                                }
                            }
                        }
                    }

                    sendSms(position, view);
                }

                // Builds the SMS text from the tags on the buy button. With the "manage_sms"
                // preference it asks for confirmation and sends from within the app; without it,
                // it opens the messaging app prefilled. Any SMS text containing "targa" gets the
                // preferred entry's title passed to Utils.buildSmsText and Utils.sendSms.
                void sendSms(final int position, final View view) {
                    final String zoneText = (String)view.getTag(R.string.zone_text_tag);
                    final String smsText = (String)view.getTag(R.string.sms_tag);
                    // Unboxing expects zone_id_tag to hold a Long. The binding code and the zone
                    // dialogs set it on the button together with sms_tag.
                    final int id_zone = ((Long)view.getTag(R.string.zone_id_tag)).intValue();
                    String text = Utils.buildSmsText(smsText,
                            smsText.contains("targa") ? TargheContentManager.getPreferredTarga().getTitle() : null,
                            zoneText);

                    // The confirmation message is filled with the service's SMS destination first
                    // and the built text second.
                    String message = String.format(getString(R.string.msg_alert_acquisto),
                            ParcheggiRecyclerViewAdapter.this.objects.getSms(),
                            text);

                    // The preferences file is named after the app_name string, and "manage_sms"
                    // defaults to false. By default, then, the else branch opens the messaging
                    // app.
                    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
                    boolean manageSms = sp.getBoolean("manage_sms", false);
                    if (manageSms) {
                        Utils.showAlert(getActivity(),
                                getString(R.string.app_name),
                                message,
                                R.string.alert_yes,
                                R.string.alert_no,
                                new IAlertListener() {
                                    @Override
                                    public void onResult(int code) {
                                        if (code > 0) {
                                            // The button is re-enabled whatever the send result.
                                            // The preferred entry's title and description are
                                            // passed only when the SMS text contains "targa".
                                            boolean ok = Utils.sendSms(getActivity(),
                                                    ParcheggiRecyclerViewAdapter.this.objects.getSms(),
                                                    ParcheggiRecyclerViewAdapter.this.objects.getSender(),
                                                    text,
                                                    smsText.contains("targa") ? TargheContentManager.getPreferredTarga().getTitle() : null,
                                                    smsText.contains("targa") ? TargheContentManager.getPreferredTarga().getDescription() : null,
                                                    ParcheggiRecyclerViewAdapter.this.objects.getItems().get(position).getId().intValue(),
                                                    id_zone,
                                                    zoneText,
                                                    1000);
                                            if (view instanceof Button) {
                                                ((Button) view).setClickable(true);
                                            }
                                            if (ok) {
                                                // Only a successful send is logged. The event
                                                // records type, city, service name, item
                                                // description, zone text, the preferred title or
                                                // null, and "ok", and then the user sees the sent
                                                // confirmation.
                                                MyFirebaseAnalytics.getInstance(context).logEvent("buy_ticket_android",
                                                        ParcheggiRecyclerViewAdapter.this.objects.getType(),
                                                        ParcheggiRecyclerViewAdapter.this.objects.getCity(),
                                                        ParcheggiRecyclerViewAdapter.this.objects.getName(),
                                                        ParcheggiRecyclerViewAdapter.this.objects.getItems().get(position).getDescription(),
                                                        zoneText,
                                                        TargheContentManager.getPreferredTarga() != null ? TargheContentManager.getPreferredTarga().getTitle() : null,
                                                        "ok");
                                                Utils.showAlert(getActivity(),
                                                        null,
                                                        getString(R.string.alert_message_sms_sent),
                                                        R.string.alert_ok,
                                                        -1,
                                                        new IAlertListener() {
                                                            @Override
                                                            public void onResult(int code) {

                                                            }
                                                        });
                                            }
                                        } else {
                                            if (view instanceof Button) {
                                                ((Button) view).setClickable(true);
                                            }
                                        }
                                    }
                                });
                    } else {
                        if (view instanceof Button) {
                            ((Button) view).setClickable(true);
                        }
                        // An ACTION_VIEW intent with an "sms:" URI and an "sms_body" extra opens a
                        // messaging app with the recipient and text filled in. The button was
                        // re-enabled just before, because no result comes back from that app.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + ParcheggiRecyclerViewAdapter.this.objects.getSms()));
                        intent.putExtra("sms_body", text);
                        startActivity(intent);
                    }
                }
            };
        }

        /**
         * Inflates one card per row without attaching it; RecyclerView adds it to the parent.
         */
        @Override
        public ParcheggiViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.parcheggi_card_layout, viewGroup, false);
            return new ParcheggiViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ParcheggiViewHolder holder, final int position) {
            // The star starts empty, so a recycled holder does not keep another row's favourite.
            holder.getIv().setImageResource(R.drawable.star_azure);
            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, false);
            // Rows whose item has a zone with a non-empty zones list show the zone row. The nested
            // check repeats the null checks and adds the size test. Items without zones take the
            // last else branch and hide the zone row.
            if (objects.getItems().get(position).getZone() != null &&
                    objects.getItems().get(position).getZone().getZones() != null) {
                if (objects.getItems().get(position).getZone() != null &&
                        objects.getItems().get(position).getZone().getZones() != null &&
                        objects.getItems().get(position).getZone().getZones().size() > 0) {
                    holder.getLlZone().setVisibility(View.VISIBLE);
                    // A typez that is null, "N" or empty hides the zone row and silently uses the
                    // first zone, in the else branch. Any other typez shows the row, either as a
                    // chooser or as a fixed single zone.
                    if (objects.getItems().get(position).getZone().getTypez() != null &&
                            !objects.getItems().get(position).getZone().getTypez().equals("N") &&
                            !objects.getItems().get(position).getZone().getTypez().equals("")) {
                        // The user must choose a zone when there are several, or when there is
                        // exactly one and typez is "V", which means the zone is typed in by hand.
                        // The zone tags, and the buy button's, are cleared here, so a recycled
                        // holder does not keep an earlier row's choice.
                        if (objects.getItems().get(position).getZone().getZones().size() > 1 ||
                                objects.getItems().get(position).getZone().getZones().size() == 1 &&
                                        objects.getItems().get(position).getZone().getTypez().equals("V")) {
                            ((TextView)holder.getLlZone().findViewById(R.id.tv_zone)).setText(getResources().getString(R.string.insert_stallo));
                            holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_id_tag, null);
                            holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_text_tag, null);
                            holder.getBAcquista().setTag(R.string.sms_tag, null);
                            holder.getBAcquista().setTag(R.string.zone_id_tag, null);
                            holder.getBAcquista().setTag(R.string.zone_text_tag, null);
                            // This replaces the holder's own listener on ll_zone, so for these
                            // rows a zone tap opens a dialog and no longer reaches
                            // ParcheggiViewHolder.onClick. The dialog shown depends on typez: "C"
                            // opens the list, "A" the autocomplete and "V" the typed entry; other
                            // values do nothing.
                            holder.getLlZone().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String typez = objects.getItems().get(position).getZone().getTypez();
                                    if (typez.equals("C")) {
                                        // show Choose a zone list view
                                        showZoneDialogView(holder, objects.getItems().get(position).getId(), position);
                                    } else if (typez.equals("A")) {
                                        // show Choose a zone autocomplete text view
                                        showZoneActvDialogView(holder, objects.getItems().get(position).getId(), objects.getItems().get(position).getZone().getZones(), position);
                                    } else if (typez.equals("V")) {
                                        // show Enter a zone edit text view
                                        showZoneEditTextDialogView(holder, objects.getItems().get(position).getId(), objects.getItems().get(position).getZone().getZones(), position);
                                    }
                                }
                            });
                        } else if (objects.getItems().get(position).getZone().getZones().size() == 1) {
                            // With exactly one zone, and typez not "V", there is nothing to
                            // choose. The listener is removed and the zone's name, id and price
                            // are written straight onto the row and the buy button.
                            holder.getLlZone().setOnClickListener(null);
                            holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_text_tag, objects.getItems().get(position).getZone().getZones().get(0).getName());
                            holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_id_tag, objects.getItems().get(position).getZone().getZones().get(0).getId());
                            ((TextView)holder.getLlZone().findViewById(R.id.tv_zone)).setText(objects.getItems().get(position).getZone().getZones().get(0).getName());
                            // tv_price2's plain tag holds the price as a Double. The (double) cast
                            // unboxes it for formatting, and the result is followed by the item's
                            // currency.
                            holder.getTvPrice2().setTag(objects.getItems().get(position).getZone().getZones().get(0).getPrice());
                            holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation((double)holder.getTvPrice2().getTag()) + " " + objects.getItems().get(position).getCurrency());

                            // Copying price, SMS text, zone id and zone name onto the button lets
                            // buyService and sendSms proceed without any dialog.
                            holder.getBAcquista().setTag(R.string.price_tag, objects.getItems().get(position).getZone().getZones().get(0).getPrice());
                            holder.getBAcquista().setTag(R.string.sms_tag, objects.getItems().get(position).getZone().getZones().get(0).getSmstext());
                            holder.getBAcquista().setTag(R.string.zone_id_tag, objects.getItems().get(position).getZone().getZones().get(0).getId());
                            holder.getBAcquista().setTag(R.string.zone_text_tag, objects.getItems().get(position).getZone().getZones().get(0).getName());

                            // For a fixed zone, the favourite is looked up by item id and zone id
                            // with no text.
                            if (!objects.getItems().get(position).getZone().getTypez().equals("V") &&
                                    isInFavourites(objects.getItems().get(position).getId(), objects.getItems().get(position).getZone().getZones().get(0).getId(), null)) {
                                holder.getIv().setImageResource(R.drawable.star_azure_full);
                                holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
                            }
                        }
                    } else {
                        // With a hidden zone row, the first zone still supplies every tag and the
                        // price. The favourite lookup here also passes the zone name as its text.
                        holder.getLlZone().setVisibility(View.GONE);
                        holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_text_tag, objects.getItems().get(position).getZone().getZones().get(0).getName());
                        holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_id_tag, objects.getItems().get(position).getZone().getZones().get(0).getId());
                        holder.getTvPrice2().setTag(objects.getItems().get(position).getZone().getZones().get(0).getPrice());
                        holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation((double)holder.getTvPrice2().getTag()) + " " + objects.getItems().get(position).getCurrency());

                        holder.getBAcquista().setTag(R.string.price_tag, objects.getItems().get(position).getZone().getZones().get(0).getPrice());
                        holder.getBAcquista().setTag(R.string.sms_tag, objects.getItems().get(position).getZone().getZones().get(0).getSmstext());
                        holder.getBAcquista().setTag(R.string.zone_id_tag, objects.getItems().get(position).getZone().getZones().get(0).getId());
                        holder.getBAcquista().setTag(R.string.zone_text_tag, objects.getItems().get(position).getZone().getZones().get(0).getName());

                        if (isInFavourites(objects.getItems().get(position).getId(), objects.getItems().get(position).getZone().getZones().get(0).getId(), objects.getItems().get(position).getZone().getZones().get(0).getName())) {
                            holder.getIv().setImageResource(R.drawable.star_azure_full);
                            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
                        }
                    }

                    // Rows that need a choice show no price until a dialog sets one, so a recycled
                    // row's earlier price does not linger.
                    if (objects.getItems().get(position).getZone().getZones().size() > 1 ||
                            objects.getItems().get(position).getZone().getZones().size() == 1 &&
                                    objects.getItems().get(position).getZone().getTypez().equals("V")) {
                        holder.getTvPrice2().setText(null);
                    }
                }
            } else {
                holder.getLlZone().setVisibility(View.GONE);
            }
            holder.getTvTitle().setText(objects.getItems().get(position).getDescription());

            // Every row shows the same cost message, read from DBHelper's info record. The
            // subtitle joins the tv_durata2 label with the item's duration description.
            holder.getTvDescription().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
            holder.getTvSubtitle().setText(getResources().getString(R.string.tv_durata2) + objects.getItems().get(position).getDuration().getDescription());
        }

        /**
         * The lookup converts both Longs to int, so neither id may be null.
         */
        private boolean isInFavourites(Long id, Long id_zone, String autocomplete) {
            return DBHelper.getInstance(getActivity()).isInFavourite(id.intValue(), id_zone.intValue(), autocomplete);
        }

        @Override
        public int getItemCount() {
            // A missing service or item list gives an empty list instead of an exception.
            return objects != null && objects.getItems() != null ? objects.getItems().size() : 0;
        }

        public void notifyThatDataSetChanged() {
            // This reloads the service from the content manager, which drops any filter currently
            // applied. originalObjects is refreshed from it, so later searches run over the new items.
            this.objects = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(),
                    "parking", service_name, title);
            if (objects != null && objects.getItems() != null)
                originalObjects = new ArrayList<ServiceItem>(objects.getItems());
            // The item count may have changed, so the search box is shown or hidden again for the
            // new count.
            checkSearchViewPresence(objects);
            notifyDataSetChanged();
        }

        /**
         * The holder binds its views once and sends taps on the buy button, star, tv_localizzami
         * and zone row to its own onClick. The star toggle is handled locally there before every
         * tap is passed on to the adapter's clickListener.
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
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
                tv_description = (TextView) itemView.findViewById(R.id.tv_description);
                tv_localizzami = (TextView) itemView.findViewById(R.id.tv_localizzami);
                tv_price = (TextView) itemView.findViewById(R.id.tv_price);
                tv_price2 = (TextView) itemView.findViewById(R.id.tv_price2);

                iv_preferiti = (ImageView) itemView.findViewById(R.id.iv_preferiti);
                ll_zone = (LinearLayout) itemView.findViewById(R.id.ll_zone);

                b_acquista = (Button)itemView.findViewById(R.id.b_acquista);

                // ll_zone's listener set here is replaced by onBindViewHolder on rows that have a
                // selectable or a fixed zone.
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

            public TextView getTvPrice2() { return tv_price2; }

            public ImageView getIv() {
                return iv_preferiti;
            }

            public Button getBAcquista() {
                return b_acquista;
            }

            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.iv_preferiti) {
                    // An item without zones has no zone to keep as a favourite.
                    if (objects.getItems().get(getAdapterPosition()).getZone() == null ||
                            objects.getItems().get(getAdapterPosition()).getZone().getZones() == null ||
                            objects.getItems().get(getAdapterPosition()).getZone().getZones().isEmpty()) {
                        Toast.makeText(getActivity(), getString(R.string.alert_message_biglietto_non_disponibile), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A null or false tag means the star is off, and the tap turns it on. When the
                    // zone row is visible, a zone must have been chosen first, meaning
                    // zone_text_tag is set; otherwise a toast appears and nothing is stored. A
                    // true tag turns the star off.
                    if (iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null ||
                            !(boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)) {
                        if (ll_zone.getVisibility() == View.GONE) {
                            iv_preferiti.setImageResource(R.drawable.star_azure_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                        } else {
                            if (ll_zone.findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag) == null) {
                                Toast.makeText(getActivity(), getString(R.string.alert_message_no_zona_selected), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            iv_preferiti.setImageResource(R.drawable.star_azure_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                        }
                    } else {
                        if ((boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)) {
                            iv_preferiti.setImageResource(R.drawable.star_azure);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                        }
                    }

                    // Either way, the favourite is written with the item id, the zone id and zone
                    // text from tv_zone's tags, and the star's new state. The (long) cast expects
                    // zone_id_tag to hold a Long.
                    if (ll_zone.getVisibility() == View.GONE) {
                        long id_zone = (long)ll_zone.findViewById(R.id.tv_zone).getTag(R.string.zone_id_tag);
                        String autocomplete = (String)ll_zone.findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag);
                        DBHelper.getInstance(getActivity()).putFavouriteService(objects.getItems().get(getAdapterPosition()).getId().intValue(),
                                (int)id_zone,
                                autocomplete,
                                (boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
                    } else {
                        long id_zone = (long)ll_zone.findViewById(R.id.tv_zone).getTag(R.string.zone_id_tag);
                        String autocomplete = (String)ll_zone.findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag);
                        DBHelper.getInstance(getActivity()).putFavouriteService(objects.getItems().get(getAdapterPosition()).getId().intValue(),
                                (int)id_zone,
                                autocomplete,
                                (boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));

                    }
                } else if (view.getId() == R.id.tv_localizzami) {

                } else if (view.getId() == R.id.ll_zone){

                }

                // The star tap is also passed on, but clickListener only acts on the buy button
                // and tv_localizzami, so it goes no further there.
                if (clickListener != null) {
                    clickListener.onItemClick(getAdapterPosition(), view);
                }
            }

            /**
             * Returning false leaves the long press unconsumed, so the normal click handling can
             * still follow.
             */
            @Override
            public boolean onLongClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemLongClick(getAdapterPosition(), view);
                }
                return  false;
            }
        }

        /**
         * Dialog view enter zona edit text
         *
         * @param holder
         */
        private void showZoneEditTextDialogView(final ParcheggiViewHolder holder, final Long id, final List<Zone> zone, final int position) {
            // Lets the user type a zone as a letter followed by a number. The first letter picks
            // the first zone whose name starts with it, case-insensitive, and the number must lie
            // in that zone's "min-max" range. On success the row and the buy button get the typed
            // zone; otherwise an alert appears and the dialog stays open.
            final View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.scegli_zona_edittext_alert_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true)
                    .setView(viewInflated)
                    .setTitle(null)
                    .setCancelable(true);
            final AlertDialog dialog = builder.create();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(S_TAG, "onCancel");
                }
            });

            // ADJUST_RESIZE shrinks the dialog window when the keyboard opens, keeping the OK
            // button reachable.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            final EditText et = (EditText) viewInflated.findViewById(R.id.et);
            viewInflated.findViewById(R.id.b_annulla).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            viewInflated.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (et.getText() != null && !et.getText().toString().isEmpty()) {
                        char c = et.getText().toString().toUpperCase().charAt(0);
                        for (int i = 0; i < zone.size(); i++) {
                            if (zone.get(i).getName() != null &&
                                    zone.get(i).getName().length() > 0 &&
                                    zone.get(i).getName().toUpperCase().charAt(0) == c) {
                                // The zone value is read as "min-max". For example, "1-200" gives
                                // min 1 and max 200, and these bounds are inclusive.
                                String[] s = zone.get(i).getValue().split("-");
                                int min = Integer.parseInt(s[0]);
                                int max = Integer.parseInt(s[1]);
                                try {
                                    // The text after the first character must be an integer. "a7"
                                    // gives 7, while "a" or "ax" throws NumberFormatException and
                                    // shows the validation alert.
                                    int n = Integer.parseInt(et.getText().toString().substring(1));
                                    if (n <= max && n >= min) {
                                        // The number is padded to three digits after the
                                        // upper-case letter. With a zone named "A…", "a7" becomes
                                        // "A007", and 1234 stays "A1234".
                                        String zoneText = c + String.format("%03d", n);
                                        // The price, SMS text and zone id on the button come from
                                        // the first zone in the list, while tv_zone's id tag comes
                                        // from the matching zone i.
                                        holder.getTvPrice().setTag(R.string.sms_tag, zone.get(0).getSmstext());
                                        holder.getTvPrice2().setTag(zone.get(0).getPrice());

                                        holder.getBAcquista().setTag(R.string.price_tag, zone.get(0).getPrice());
                                        holder.getBAcquista().setTag(R.string.sms_tag, zone.get(0).getSmstext());
                                        holder.getBAcquista().setTag(R.string.zone_position, 0);
                                        holder.getBAcquista().setTag(R.string.zone_id_tag, zone.get(0).getId());
                                        holder.getBAcquista().setTag(R.string.zone_text_tag, zoneText);

                                        holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_text_tag, zoneText);
                                        holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_id_tag, zone.get(i).getId());
                                        ((TextView)holder.getLlZone().findViewById(R.id.tv_zone)).setText((String)holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag));
                                        holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation((double)holder.getTvPrice2().getTag()) + " " + objects.getItems().get(position).getCurrency());

                                        // The favourite lookup includes the typed text, so two
                                        // numbers in the same zone are separate favourites.
                                        if (isInFavourites(id, (long)holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_id_tag), zoneText)) {
                                            holder.getIv().setImageResource(R.drawable.star_azure_full);
                                            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
                                        } else {
                                            holder.getIv().setImageResource(R.drawable.star_azure);
                                            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, false);
                                        }

                                        dialog.dismiss();
                                    } else {
                                        Utils.showAlert(getActivity(), getString(R.string.alert_message_zone_validation_error_title), getString(R.string.alert_message_zone_validation_error_message));
                                    }
                                } catch (NumberFormatException e) {
                                    Utils.showAlert(getActivity(), getString(R.string.alert_message_zone_validation_error_title), getString(R.string.alert_message_zone_validation_error_message));
                                }

                                // The search stops at the first zone whose initial matches,
                                // whether the number was valid or not; later zones with the same
                                // initial are never tried.
                                return;
                            }
                        }

                        // No zone name starts with the typed letter, so the input is rejected and
                        // the dialog stays open.
                        Utils.showAlert(getActivity(), getString(R.string.alert_message_zone_validation_error_title), getString(R.string.alert_message_zone_validation_error_message));

                    } else {
                        Utils.showAlert(getActivity(), getString(R.string.alert_message_zone_validation_error_title), getString(R.string.alert_message_zone_validation_error_message));
                    }
                }
            });
            // Showing a dialog on an activity that is finishing can fail because its window is
            // going away, so the dialog is only shown while the activity is still active.
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
        }

        /**
         * Dialog view autocomplete text view
         *
         * @param holder
         */
        private void showZoneActvDialogView(final ParcheggiViewHolder holder, final Long id, final List<Zone> zone, final int position) {
            // Suggests zone names as the user types. Picking a suggestion stores that zone's tags
            // on the row and the button, and OK copies the chosen name, price and favourite state
            // onto the row. The zone list is used in the order given.
            final View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.scegli_zona_actv_alert_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true)
                    .setView(viewInflated)
                    .setTitle(null)
                    .setCancelable(true);
            final AlertDialog dialog = builder.create();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(S_TAG, "onCancel");
                }
            });

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            final AutoCompleteTextView actv = (AutoCompleteTextView)viewInflated.findViewById(R.id.actv);
            String[] zoneNames = new String[zone.size()];
            for (int i = 0; i < zone.size(); i++) {
                zoneNames[i] = zone.get(i).getName();
            }

            ArrayAdapter adapter = new ArrayAdapter<String>
                    (getActivity(), android.R.layout.simple_dropdown_item_1line, zoneNames);

            actv.setAdapter(adapter);

            viewInflated.findViewById(R.id.b_annulla).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            viewInflated.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK applies only a zone already stored in zone_text_tag, set by a picked
                    // suggestion or earlier. Text typed without picking a suggestion is not
                    // applied, and the dialog just closes.
                    if (holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag) != null) {
                        ((TextView)holder.getLlZone().findViewById(R.id.tv_zone)).setText((String)holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag));
                        holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation((double)holder.getTvPrice2().getTag()) + " " + objects.getItems().get(position).getCurrency());
                        if (isInFavourites(id, (long)holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_id_tag), null)) {
                            holder.getIv().setImageResource(R.drawable.star_azure_full);
                            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
                        } else {
                            holder.getIv().setImageResource(R.drawable.star_azure);
                            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, false);
                        }
                    }
                    dialog.dismiss();
                }
            });

            actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.d(S_TAG, "onItemClick");

                    // The zone is found by exact, case-sensitive equality between a zone name and
                    // the field's text, and the first match wins.
                    for (int j = 0; j < zone.size(); j++) {
                        if (zone.get(j).getName().equals(actv.getText().toString())) {
                            holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_id_tag, zone.get(j).getId());
                            holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_text_tag, zone.get(j).getName());

                            holder.getTvPrice().setTag(R.string.sms_tag, zone.get(j).getSmstext());
                            holder.getTvPrice2().setTag(zone.get(j).getPrice());

                            holder.getBAcquista().setTag(R.string.price_tag, zone.get(j).getPrice());
                            holder.getBAcquista().setTag(R.string.sms_tag, zone.get(j).getSmstext());
                            holder.getBAcquista().setTag(R.string.zone_position, j);
                            holder.getBAcquista().setTag(R.string.zone_id_tag, zone.get(j).getId());

                            break;
                        }
                    }
                }
            });

            actv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        int len = editable.length();
                    }
                }
            });

            if (!getActivity().isFinishing()) {
                dialog.show();
            }
        }

        /**
         * Dialog view choose zona list view
         *
         * @param holder
         */
        private void showZoneDialogView(final ParcheggiViewHolder holder, final Long id, final int position) {
            // The dialog cannot be cancelled, so only the cancel and OK buttons close it. Zones
            // are sorted by order before being listed, so list row i is zone i.
            final View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.scegli_zona_alert_layout, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false)
                    .setView(viewInflated)
                    .setTitle(null)
                    .setCancelable(false);
            final AlertDialog dialog = builder.create();

            List<Zone> zone = objects.getItems().get(position).getZone().getZones();
            Collections.sort(zone, new Comparator<Zone>() {
                @Override
                public int compare(Zone lhs, Zone rhs) {
                    // Subtracting the orders gives ascending order. For orders 3 and 1 the result
                    // is 2, which is positive, so the zone with order 1 comes first.
                    return lhs.getOrder().intValue() - rhs.getOrder().intValue();
                }
            });

            List<String> zoneNames = new ArrayList<>();
            for (int i = 0; i < zone.size(); i++) {
                zoneNames.add(zone.get(i).getName());
            }

            ArrayAdapter adapter = new ArrayAdapter<String>
                    (getActivity(), R.layout.scegli_zone_list_item_layout , zoneNames);

            ((ListView)viewInflated.findViewById(R.id.lv_zone)).setAdapter(adapter);

            final String selezione = ((TextView)holder.getLlZone().findViewById(R.id.tv_zone)).getText().toString();
            final ListView lv = (ListView)viewInflated.findViewById(R.id.lv_zone);

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            ((ListView)viewInflated.findViewById(R.id.lv_zone)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The index i is valid for both zone and zoneNames because zoneNames was built
                    // from the sorted zone list in the same order.
                    holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_id_tag, zone.get(i).getId());
                    holder.getLlZone().findViewById(R.id.tv_zone).setTag(R.string.zone_text_tag, zoneNames.get(i));

                    // The tapped child is highlighted and every other visible child is cleared,
                    // marking the current selection before OK.
                    for (int j = 0; j < lv.getChildCount(); j++) {
                        if (i == j) {
                            lv.getChildAt(j).setBackgroundColor(Utils.getColor(getActivity(), R.color.colorlightGrayAlphed));
                        } else {
                            lv.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                    holder.getTvPrice().setTag(R.string.sms_tag, zone.get(i).getSmstext());
                    holder.getTvPrice2().setTag(zone.get(i).getPrice());

                    holder.getBAcquista().setTag(R.string.price_tag, zone.get(i).getPrice());
                    holder.getBAcquista().setTag(R.string.sms_tag, zone.get(i).getSmstext());
                    holder.getBAcquista().setTag(R.string.zone_position, i);
                    holder.getBAcquista().setTag(R.string.zone_id_tag, zone.get(i).getId());
                }
            });

            viewInflated.findViewById(R.id.b_annulla).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // As in the autocomplete dialog, OK applies a stored zone choice to the row and
            // refreshes the price and star. With no choice it just dismisses.
            viewInflated.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag) != null) {
                        ((TextView)holder.getLlZone().findViewById(R.id.tv_zone)).setText((String)holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_text_tag));
                        holder.getTvPrice2().setText(Utils.doubleToItalianRappresentation((double)holder.getTvPrice2().getTag()) + " " + objects.getItems().get(position).getCurrency());
                        if (isInFavourites(id, (long)holder.getLlZone().findViewById(R.id.tv_zone).getTag(R.string.zone_id_tag), null)) {
                            holder.getIv().setImageResource(R.drawable.star_azure_full);
                            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
                        } else {
                            holder.getIv().setImageResource(R.drawable.star_azure);
                            holder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, false);
                        }
                    }
                    dialog.dismiss();
                }
            });
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
        }

        /**
         * A new Filter is built on every call. performFiltering runs off the UI thread and always
         * reads originalObjects; publishResults runs on the UI thread and swaps the service's
         * items. An empty or null query restores the full list.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Log.d("ParcheggiRecyclerViewAd", "performFiltering");

                    List<ServiceItem> servicesItem = null;

                    if (constraint == null || constraint.length() == 0) {
                        Log.d("ParcheggiRecyclerViewAd", "performFiltering a");
                        servicesItem = originalObjects;
                    } else {
                        Log.d("ParcheggiRecyclerViewAd", "performFiltering b");
                        // The query is lower-cased once here, and getFilteredResults lower-cases
                        // it again along with each description.
                        constraint = constraint.toString().toLowerCase();
                        servicesItem = getFilteredResults(constraint.toString());
                    }

                    Log.d("ParcheggiRecyclerViewAd", "performFiltering originalObjects size " + originalObjects.size());
                    Log.d("ParcheggiRecyclerViewAd", "performFiltering return filteredResults of size " + servicesItem.size());

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = servicesItem;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Log.d("ParcheggiRecyclerViewAd", "publishResults");
                    // The service's items are replaced by the result, so positions used by clicks
                    // and binding refer to the filtered list until the next query or reload.
                    objects.setItems((List<ServiceItem>)results.values);
                    notifyDataSetChanged();
                }

                protected List<ServiceItem> getFilteredResults(String constraint) {
                    List<ServiceItem> results = new ArrayList<>();

                    for (ServiceItem item : originalObjects) {
                        // The match is a case-insensitive substring test on the item description.
                        // For example, the query "ar" matches "Parcheggio Centro".
                        if (item.getDescription().toLowerCase().contains(constraint.toLowerCase())) {
                            results.add(item);
                        }
                    }
                    return results;
                }
            };
        }
    };

    /**
     * Shows each Targhe entry followed by one trailing add row, so the count is always one more
     * than the number of entries. When there are more than three rows, the list height is capped
     * at about three rows.
     */
    class TargheRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Targhe> objects;
        private Context context;
        private IViewHolderClickListener clickListener;
        /**
         * resized keeps setMaxHeight to one successful resize per data set, and
         * notifyThatDataSetChanged sets it back to false.
         */
        private boolean resized = false;

        public TargheRecyclerViewAdapter(final Context context, final List<Targhe> objects) {
            this.objects = objects;
            this.context = context;
            clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(final int position, final View view) {
                    Log.d("TargheRecyclerViewAdapt", "onItemClick " + position);
                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d("TargheRecyclerViewAdapt", "onItemLongClick " + position);
                }
            };
        }

        /**
         * This runs from onCreateViewHolder. With more than 3 rows, counting the add row, it
         * measures the row at position 0 and makes rv_targhe 3.2 rows tall; a 60 px row gives 192
         * px. If that row is not laid out yet, findViewByPosition returns null and the exception
         * is logged. resized then stays false and the next onCreateViewHolder tries again.
         */
        private void setMaxHeight() {
            try {
                Log.d("TargheRecyclerViewAdapt", "setMaxHeight ");
                if (getItemCount() > 3 && !resized) {
                    View v = rv_targhe.getLayoutManager().findViewByPosition(0);
                    View vv = v.findViewById(R.id.ivv);
                    RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) vv.getLayoutParams();
                    v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int)(v.getMeasuredHeight() * 3.2)
                    );
                    // The new params carry only width and height, so they replace rv_targhe's
                    // earlier layout params entirely.
                    rv_targhe.setLayoutParams(rlp2);
                    vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    vv.setLayoutParams(vlp);

                    resized = true;
                }
            } catch (Exception e) {
                Log.d("TargheRecyclerViewAdapt", "setMaxHeight exc: " + e);
            }
        }

        private static final int headerViewType = 0;
        private static final int contentViewType = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            setMaxHeight();
            if (viewType == headerViewType) {
                View v = LayoutInflater.from(context).inflate(R.layout.parcheggi_targa_item_add_card_layout, viewGroup, false);
                return new AggiungiTargheViewHolder(v);
            } else {
                View v = LayoutInflater.from(context).inflate(R.layout.parcheggi_targa_item_card_layout, viewGroup, false);
                return new TargheViewHolder(v);
            }
        }

        /**
         * The add row is the last position. For 2 entries, positions 0 and 1 are content and
         * position 2 is the add row; with no entries, position 0 is the add row.
         */
        @Override
        public int getItemViewType(int position) {
            if (objects != null && objects.size() != 0) {
                if (objects != null) {
                    if (position == objects.size()) {
                        return headerViewType;
                    } else {
                        return contentViewType;
                    }
                }
                return headerViewType;
            } else {
                return headerViewType;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case headerViewType:
                    break;

                case contentViewType:
                    // The radio is checked when the row's title equals the preferred entry's
                    // title. With no preferred entry, the radio's state is not touched here.
                    Targhe preferredTarga = TargheContentManager.getPreferredTarga();
                    if (preferredTarga != null) {
                        if (preferredTarga.getTitle().equals(objects.get(position).getTitle())) {
                            ((TargheViewHolder)holder).getRb().setChecked(true);
                        } else {
                            ((TargheViewHolder)holder).getRb().setChecked(false);
                        }
                    }
                    ((TargheViewHolder)holder).getTvTitle().setText(objects.get(position).getTitle());
                    if (objects.get(position).getDescription() != null &&!objects.get(position).getDescription().isEmpty()) {
                        ((TargheViewHolder)holder).getTvDescription().setVisibility(View.VISIBLE);
                        ((TargheViewHolder)holder).getTvDescription().setText(objects.get(position).getDescription());
                    } else {
                        ((TargheViewHolder)holder).getTvDescription().setVisibility(View.GONE);
                    }
                    // Only the first row shows iv, and tapping it collapses the list back to the
                    // single row.
                    if (position != 0) {
                        ((TargheViewHolder)holder).getIv().setVisibility(View.GONE);
                    } else {
                        ((TargheViewHolder)holder).getIv().setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the trailing add row, so an empty or null list still shows the add
            // row.
            return objects != null ? 1 + objects.size() : 1;
        }

        /**
         * resized is cleared so the height is worked out again for the new count. The entries are
         * re-read from TargheContentManager, and an exception from notifyDataSetChanged is logged
         * rather than thrown.
         */
        public void notifyThatDataSetChanged() {
            resized = false;
            this.objects = TargheContentManager.getTarghe(getActivity());
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.d("ParcheggiFragment", "notifyDataSetChanged exception " + e);
            }
        }

        /**
         * Handles two taps. iv collapses the list to the single row, and the radio makes this
         * row's entry the preferred one, by title, before collapsing. When the row layout has no
         * R.id.iv, the R.id.ivv view is used in its place.
         */
        public class TargheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView tv_title;
            private TextView tv_description;
            private ImageView iv;
            private RadioButton rb;

            public TargheViewHolder(View itemView) {
                super(itemView);

                tv_title = (TextView)itemView.findViewById(R.id.tv_title);
                tv_description = (TextView)itemView.findViewById(R.id.tv_description);
                iv = (ImageView)itemView.findViewById(R.id.iv);
                rb = (RadioButton)itemView.findViewById(R.id.rb_select);

                if (iv == null) {
                    iv = (ImageView) itemView.findViewById(R.id.ivv);
                }

                if (iv != null) {
                    iv.setOnClickListener(this);
                }

                if (rb != null) {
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
                if (iv != null && view.getId() == iv.getId()) {
                    rv_targhe.setVisibility(View.GONE);
                    rl_mie_targhe.setVisibility(View.GONE);
                    rl_mia_targa.setVisibility(View.VISIBLE);
                } else if (view.getId() == rb.getId()){
                    // The radio is unchecked right away. Its checked state then comes from
                    // onBindViewHolder's title comparison on the next rebind.
                    rb.setChecked(false);
                    TargheContentManager.setPreferredTarga(context, tv_title.getText().toString());
                    rv_targhe.setVisibility(View.GONE);
                    rl_mie_targhe.setVisibility(View.GONE);
                    rl_mia_targa.setVisibility(View.VISIBLE);
                }
                // Every tap is also passed to the adapter's clickListener, which only logs it.
                clickListener.onItemClick(getAdapterPosition(), view);
            }

            @Override
            public boolean onLongClick(View view) {
                clickListener.onItemLongClick(getAdapterPosition(), view);
                return false;
            }
        }

        /**
         * Handles the add row inside the Targhe list. iv toggles the add submenu, a tap elsewhere
         * on the row only opens it, and b_aggiungi saves a new entry when the plate field is not
         * empty.
         */
        public class AggiungiTargheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView tv_title;
            private TextView tv_description;
            private EditText et_targa;
            private EditText et_description;
            private RelativeLayout rl_add_targa;
            private Button b_aggiungi;
            private ImageView iv;

            public AggiungiTargheViewHolder(View itemView) {
                super(itemView);
                tv_title = (TextView)itemView.findViewById(R.id.tv_title);
                tv_description = (TextView)itemView.findViewById(R.id.tv_description);
                et_targa = (EditText)itemView.findViewById(R.id.et_targa);
                et_description = (EditText)itemView.findViewById(R.id.et_description);
                rl_add_targa = (RelativeLayout)itemView.findViewById(R.id.rl_aggiungi_targa_submenu);
                b_aggiungi = (Button)itemView.findViewById(R.id.b_aggiungi);
                iv = (ImageView)itemView.findViewById(R.id.iv);

                b_aggiungi.setOnClickListener(this);
                itemView.setOnClickListener(this);
                if (iv != null) {
                    iv.setOnClickListener(this);
                }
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

                if (view.getId() == R.id.b_aggiungi) {
                    if (et_targa.getText() == null || et_targa.getText().length() == 0) {
                        Toast.makeText(rl_add_targa.getContext(),
                                getString(R.string.alert_message_no_targa_inserted), Toast.LENGTH_SHORT).show();
                    } else {

                        // The text is stored as typed, unlike the form in setTargheView, which
                        // upper-cases the title and capitalises the description. An empty
                        // description field gives an empty string here, not null.
                        Targhe t = new Targhe(et_targa.getText().toString(), et_description.getText() != null ? et_description.getText().toString() : null);
                        TargheContentManager.addNewTarga(getActivity(), t);

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        View v = getActivity().getCurrentFocus();
                        if (v != null) {
                            imm.hideSoftInputFromInputMethod(v.getRootView().getWindowToken(), 0);
                            imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
                            imm.hideSoftInputFromInputMethod(et_targa.getWindowToken(), 0);
                            imm.hideSoftInputFromInputMethod(et_description.getWindowToken(), 0);
                        }

                        // After the keyboard is dismissed, both fields are emptied and focus is
                        // cleared, so the next add starts blank.
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        et_targa.setText(null);
                        et_description.setText(null);
                        if (v != null) {
                            v.clearFocus();
                        }
                        et_targa.clearFocus();
                        et_description.clearFocus();
                        ((View)view.getParent().getParent()).findViewById(R.id.iv).setBackgroundResource(R.drawable.ico_add_cccccc);
                        // The icon was reset just above through view.getParent().getParent(),
                        // which expects b_aggiungi to sit two levels below a view that contains
                        // R.id.iv.
                        rl_add_targa.setVisibility(View.GONE);
                    }
                } else if (view.getId() == R.id.iv) {
                    if (rl_add_targa.getVisibility() == View.GONE) {
                        ((ImageView) view).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    } else {
                        rl_add_targa.setVisibility(View.GONE);
                        ((ImageView) view).setBackgroundResource(R.drawable.ico_add_cccccc);
                    }
                } else {
                    // A tap on the row outside the button and icon only opens the submenu; it
                    // never closes it.
                    if (rl_add_targa.getVisibility() == View.GONE) {
                        ((ImageView) view.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    }
                }
                clickListener.onItemClick(getAdapterPosition(), view);
            }

            @Override
            public boolean onLongClick(View view) {
                clickListener.onItemLongClick(getAdapterPosition(), view);
                return false;
            }
        }
    };

    /**
     * A holder of a title, subtitle, description, price and zone names. Its fields are set only by
     * the constructor and have getters but no setters.
     */
    public static class Parcheggi {
        private String title;
        private String subtitle;
        private String description;
        private String price;
        private List<String> zone;

        public Parcheggi(String title, String subtitle, String description, String price, List<String> zone) {
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.price = price;
            this.zone = zone;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getPrice() {
            return price;
        }

        public String getDescription() {
            return description;
        }

        public List<String> getZone() {
            return zone;
        }
    }

    /**
     * Targa
     */
    public static class Targhe {
        /**
         * The title is what setPreferredTarga receives from TargheViewHolder and what
         * onBindViewHolder compares to mark the preferred row.
         */
        private String title;
        private String description;

        public Targhe(String title, String description) {
            this.title = title;
            this.description = description;
        }

        /**
         * The fields are read in order. A missing "title" leaves both fields null, and a missing
         * "description" keeps the title and leaves the description null. The JSONException is only
         * printed.
         */
        public Targhe(JSONObject jsonObject) {
            try {
                title = jsonObject.getString("title");
                description = jsonObject.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Android's JSONObject.put removes the key when the value is null. A null description is
         * therefore written with no "description" key, and reading it back through the JSON
         * constructor leaves the description null.
         */
        public JSONObject toJsonObject() {
            JSONObject root = null;
            try {
                root = new JSONObject();
                root.put("title", title);
                root.put("description", description);
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSONException the method returns null instead of a partly filled object.
                root = null;
            }
            return root;
        }
    }
}

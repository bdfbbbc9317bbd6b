/*
 * Shows the items of the "ztl" service picked by the title and name arguments, lets the user
 * search them, star them and buy one by SMS, and manages a card of Targhe entries, one of which
 * must be preferred before buying. setArguments stores the lookup keys. onViewCreated runs
 * setReferences, which builds both lists, the header icons and two change listeners, and calls
 * setTargheView to fill rl_mie_targhe, rl_aggiungi_targa and rl_mia_targa, which the listeners and
 * onResume later use. onResume registers the listeners and onPause removes them. A buy tap runs
 * from ZtlViewHolder through the adapter's click listener to an optional data sync, buyService and
 * sendSms.
 */
package it.h3g.mobileticketing.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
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
import it.h3g.mobileticketing.MyFirebaseAnalytics;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.contentmanager.observables.ITargheContentManagerObservable;
import it.h3g.mobileticketing.fragments.ParcheggiFragment.Targhe;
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
 * Fragment che mostra i tipi di abbonamenti ztl
 *
 */
public class ZtlFragment extends Fragment
{
    /**
     * Set only by setArguments, from the keys "title" and "name". Together with the fixed type
     * "ztl" they select the Service in setReferences, setHeaderImageViews and the adapter's
     * reload. Each lookup repeats the same query, so the arguments must be in place before the
     * view is created. onResume also writes title into the action bar's custom view.
     */
    private String title, service_name;
    /**
     * Shared by the four header icons. setHeaderImageViews stores each icon's value as its view
     * tag, and this listener reads that tag back, so the icon itself carries the address, number
     * or page to open. When the tag is null, a toast naming the missing kind of data is shown
     * instead.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // The web and info icons take the same path: the tag is turned into a full address
                // by Utils.buildAssetUrlOnline and opened in the web fragment of the current
                // communication activity listener.
                case R.id.iv_sito:
                    if (v.getTag() == null)
                        Toast.makeText(getActivity(), getString(R.string.toast_message_sito_absent), Toast.LENGTH_SHORT).show();
                    else
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrlOnline(getActivity(), (String) v.getTag()), null);
                    break;

                // The telephone tag is handed to the system dialer through Utils.openDialer.
                case R.id.iv_telefono:
                    if (v.getTag() == null)
                        Toast.makeText(getActivity(), getString(R.string.toast_message_telephone_absent), Toast.LENGTH_SHORT).show();
                    else
                        Utils.openDialer(getActivity(), (String) v.getTag());
                    break;

                // The mail tag goes to Utils.sendEmail, which opens a mail composer for that
                // address.
                case R.id.iv_mail:
                    if (v.getTag() == null)
                        Toast.makeText(getActivity(), getString(R.string.toast_message_mail_absent), Toast.LENGTH_SHORT).show();
                    else
                        Utils.sendEmail(getActivity(), (String) v.getTag());
                    break;

                case R.id.iv_info:
                    if (v.getTag() == null)
                        Toast.makeText(getActivity(), getString(R.string.toast_message_info_absent), Toast.LENGTH_SHORT).show();
                    else
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrlOnline(getActivity(), (String) v.getTag()), null);
                    break;

            } /* end switch */

        }
    };

    /**
     * Both are created in setReferences and registered in onResume under the key ZtlFragment's
     * simple name, then removed in onPause. Between onPause and the next onResume, content changes
     * are not applied to this screen. A later onResume only refreshes the preferred entry.
     */
    private IServicesContentManagerObservable serviceListener;
    private ITargheContentManagerObservable listenerTarghe;

    /**
     * Shown only while the service has more than four items. checkSearchViewPresence switches it
     * on or off together with v_search_line.
     */
    private SearchView searchView;
    private View v_search_line;

    /**
     * rv_ztl lists the service items through ZtlRecyclerViewAdapter. rv_targhe lists the Targhe
     * entries plus one trailing add row through ZtlTargheRecyclerViewAdapter.
     */
    private RecyclerView rv_ztl,
    rv_targhe;

    /**
     * rl_targhe is the container that setTargheView inflates the card into. The other three are
     * looked up inside that card and stay null until setTargheView runs, so onResume and the
     * listeners depend on setReferences having completed first.
     */
    private RelativeLayout rl_targhe,
    rl_aggiungi_targa,
    rl_mie_targhe,
    rl_mia_targa;

    /**
     * Its top margin follows the search box: 0 dp when the box is hidden and 10 dp when it is
     * shown, so the section title does not crowd the search line.
     */
    private TextView tv_title_targhe;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ztl_fragment_layout,
                                            container,
                                            false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // All wiring happens here, once the view tree exists. It runs on every view creation, so
        // the adapters and listeners are rebuilt each time the view is recreated.
        setReferences(view);
    }

    private void setReferences(View view)
    {
        rv_ztl = (RecyclerView) view.findViewById(R.id.rv_ztl);
        // Content changes do not resize the RecyclerView itself, so item updates skip a full
        // relayout of the list's own bounds.
        rv_ztl.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv_ztl.setLayoutManager(llm);
        // The same DividerItemDecoration instance is also added to rv_targhe below, so both lists
        // draw the same vertical divider.
        DividerItemDecoration decoration = new DividerItemDecoration(rv_ztl.getContext(), llm.getOrientation());
        rv_ztl.addItemDecoration(decoration);

        rv_targhe = (RecyclerView) view.findViewById(R.id.rv_targhe);
        rv_targhe.setHasFixedSize(true);
        LinearLayoutManager llm_targhe = new LinearLayoutManager(getActivity());
        llm_targhe.setOrientation(LinearLayoutManager.VERTICAL);
        rv_targhe.setLayoutManager(llm_targhe);
        rv_targhe.addItemDecoration(decoration);

        // setSearchView installs the query listener before the adapter exists. That listener
        // checks for a null adapter each time the text changes.
        searchView = (SearchView) view.findViewById(R.id.sv);
        setSearchView();

        // These two views must be assigned before checkSearchViewPresence runs just below, because
        // it changes their visibility and layout params.
        v_search_line = view.findViewById(R.id.v_search_line);
        tv_title_targhe = (TextView)view.findViewById(R.id.tv_title_targhe);

        // The code needs a non-null result: the adapter constructor and service.getName()
        // dereference it without a check.
        Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(), "ztl", service_name, title);
        checkSearchViewPresence(service);
        // The adapter copies the item list, so later filtering can replace the service's items and
        // still restore the full set.
        ZtlRecyclerViewAdapter ztlAdapter = new ZtlRecyclerViewAdapter(getActivity(), service);
        rv_ztl.setAdapter(ztlAdapter);

        rl_targhe = (RelativeLayout)view.findViewById(R.id.rl_targhe);
        // The adapter receives the list as returned now; it reloads it from TargheContentManager
        // on each notifyThatDataSetChanged. setTargheView must run right after, since it creates
        // rl_mia_targa and the other card views that the listeners below use.
        ZtlTargheRecyclerViewAdapter targheAdapter = new ZtlTargheRecyclerViewAdapter(getActivity(), TargheContentManager.getTarghe(getActivity()));
        rv_targhe.setAdapter(targheAdapter);
        setTargheView();

        // Reacts to three type strings. "Targhe" collapses the Targhe card to its first entry when
        // rl_mia_targa is hidden, then reloads rv_targhe. "PreferredTarga" rewrites rl_mia_targa
        // from the preferred entry. "Parcheggi" reloads rv_ztl. A null type does nothing.
        serviceListener = new IServicesContentManagerObservable()
        {
            @Override
            public void onContentChange(@Nullable String type)
            {
                if (type != null)
                {
                    // rl_mia_targa is GONE either while the list is open or in the empty add-form
                    // state. In both cases the card is reset to the collapsed view of the first
                    // entry. For example, after the first entry is added through the form, this
                    // branch is what makes it appear.
                    if (type == "Targhe")
                    {
                        if (rl_mia_targa.getVisibility() == View.GONE)
                        {
                            rv_targhe.setVisibility(View.GONE);
                            rl_mie_targhe.setVisibility(View.GONE);
                            // The collapsed view shows the first element of the list, which need
                            // not be the preferred one. An empty list sets the title to null and
                            // leaves the description untouched.
                            List<Targhe> targhe_list = TargheContentManager.getTarghe(getActivity());
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhe_list.size() > 0 ? targhe_list.get(0).getTitle() : null);
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).clearFocus();
                            if (targhe_list.size() > 0)
                            {
                                // A non-empty description shows the description view and removes
                                // CENTER_VERTICAL, so the title sits above the text. Otherwise the
                                // description is hidden and the title is centered in the row. The
                                // params object is changed in place, and setLayoutParams is called
                                // again so the view picks up the new rule.
                                if (targhe_list.get(0).getDescription() != null
                                        && !targhe_list.get(0).getDescription().isEmpty())
                                {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                                    params.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                                    ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhe_list.get(0).getDescription());
                                }
                                else
                                {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                                }
                            }
                            rl_mia_targa
                                    .findViewById(R.id.tv_description_mia_targa).clearFocus();
                            // Tapping the collapsed entry expands the card: rl_mie_targhe and
                            // rv_targhe end visible and rl_mia_targa hides. Rows in rv_targhe
                            // collapse it again.
                            rl_mia_targa
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            rl_mie_targhe.setVisibility(View.VISIBLE);
                                            rv_targhe.setVisibility(View.GONE);
                                            rv_targhe.setVisibility(View.VISIBLE);
                                            rl_mia_targa.setVisibility(View.GONE);
                                        }
                                    });
                            // Made visible only after its texts are filled, so it never shows
                            // stale content from a previous state.
                            rl_mia_targa.setVisibility(View.VISIBLE);
                            rl_mia_targa.clearFocus();
                        }
                        ((ZtlTargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();
                    }
                    else if (type == "PreferredTarga")
                    {
                        // getPreferredTarga is dereferenced without a null check, so this branch
                        // expects a preferred entry to exist whenever this event arrives. Unlike
                        // the same branch in listenerTarghe, it does not reload rv_targhe.
                        Targhe preferredTarga = TargheContentManager.getPreferredTarga();
                        ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(preferredTarga.getTitle());
                        if (preferredTarga.getDescription() != null
                                && !preferredTarga.getDescription().isEmpty())
                        {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                            params.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(preferredTarga.getDescription());
                        }
                        else
                        {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                        }
                    }
                    else if (type == "Parcheggi")
                    {
                        ((ZtlRecyclerViewAdapter) rv_ztl.getAdapter()).notifyThatDataSetChanged();
                    }
                }
            }
        };

        // Handles the same "Targhe" and "PreferredTarga" events for TargheContentManager, with the
        // same card logic as serviceListener. On "Targhe" it also clears the title focus. On
        // "PreferredTarga" it reloads rv_targhe too, so the radio buttons follow the new preferred
        // entry. There is no "Parcheggi" branch.
        listenerTarghe = new ITargheContentManagerObservable()
        {
            @Override
            public void onContentChange(@Nullable String type)
            {
                if (type != null)
                {
                    if (type == "Targhe")
                    {
                        if (rl_mia_targa.getVisibility() == View.GONE)
                        {
                            rv_targhe.setVisibility(View.GONE);
                            rl_mie_targhe.setVisibility(View.GONE);
                            List<Targhe> targhe_list = TargheContentManager.getTarghe(getActivity());
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targhe_list.size() > 0 ? targhe_list.get(0).getTitle() : null);
                            if (targhe_list.size() > 0)
                            {
                                if (targhe_list.get(0).getDescription() != null
                                        && !targhe_list.get(0).getDescription().isEmpty())
                                {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                                    params.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                                    ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targhe_list.get(0).getDescription());
                                }
                                else
                                {
                                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                                }
                            }
                            rl_mia_targa
                                    .findViewById(R.id.tv_title_mia_targa).clearFocus();
                            rl_mia_targa
                                    .findViewById(R.id.tv_description_mia_targa).clearFocus();
                            rl_mia_targa
                                    .setOnClickListener(new View.OnClickListener()
                            {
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
                        ((ZtlTargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();
                    }
                    else if (type == "PreferredTarga")
                    {
                        // As in serviceListener, a preferred entry must exist when this event
                        // fires.
                        Targhe preferredTarga = TargheContentManager.getPreferredTarga();
                        ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(preferredTarga.getTitle());
                        if (preferredTarga.getDescription() != null
                                && !preferredTarga.getDescription().isEmpty())
                        {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                            params.removeRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(preferredTarga.getDescription());
                        }
                        else
                        {
                            if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                        }
                        ((ZtlTargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();
                    }
                }
            }
        };

        // tv_logo is the text fallback for the service logo. With an icon, Glide loads it into
        // iv_logo: on failure the service name is written into tv_logo, and on success the text is
        // cleared so only the image shows. Without an icon, the name is shown straight away.
        final TextView tv = (TextView)view.findViewById(R.id.tv_logo);
        final String text = service.getName();
        if (service.getIcon() != null && !service.getIcon().isEmpty())
        {
            Glide
                    .with(getActivity())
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
                    .into(((ImageView)view.findViewById(R.id.iv_logo)));
        }
        else
            tv.setText(text);

        // setHeaderImageViews fetches the service again with the same keys and wires the four
        // contact icons.
        setHeaderImageViews(view);

        // The tutorial opens at most once per service id. It needs a non-empty info value, no
        // earlier flag for that id and a working connection. When offline, the flag is not set, so
        // a later view creation with a connection tries again.
        if(service.getInfo() != null && !service.getInfo().isEmpty())
            if(!ServicesContentManager.isTutorialShown(getActivity(), service.getId()))
                if (Utils.connectionStatus(getActivity()))
                {
                    // The flag is stored before the delayed open. If the fragment detaches within
                    // the delay, the tutorial is skipped for good for that id.
                    ServicesContentManager.setIsTutorialShown(getActivity(), service.getId(), true);

                    final String info = service.getInfo();
                    // The tutorial opens after a 350 ms delay on a Timer thread and is posted back
                    // to the UI thread. If the fragment is detached by then, there is no activity
                    // and the tutorial is not opened. The timer is cancelled so its thread ends.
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

    /**
     * Apre il fragment contenente il tutorial via webview
     */
    private void showTutorial(String url)
    {
        // The tutorial page address is built from the info value with Utils.buildAssetUrlOnline
        // and handed over under the key "info".
        Bundle bundle = new Bundle();
        bundle.putString("info", Utils.buildAssetUrlOnline(getActivity(), url));
        GoQuickApplication.getCurrentCommunicationActivityListener().openFragment(WebViewTutorialFragment.class, bundle);
    }

    /**
     * Each of the four contact fields either tags its icon with the value and attaches
     * headerClickListener, or hides the icon when the value is null or empty. Nothing here makes a
     * hidden icon visible again; a fresh view starts from the layout's own visibility.
     */
    private void setHeaderImageViews(View v)
    {
        Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(),
                                                                                                       "ztl",
                                                                                                       service_name,
                                                                                                       title);
        if(service.getWeb() != null && !service.getWeb().isEmpty())
        {
            v.findViewById(R.id.iv_sito).setTag(service.getWeb());
            v.findViewById(R.id.iv_sito).setOnClickListener(headerClickListener);
        }
        else
            v.findViewById(R.id.iv_sito).setVisibility(View.GONE);

        if(service.getEmail() != null && !service.getEmail().isEmpty())
        {
            v.findViewById(R.id.iv_mail).setTag(service.getEmail());
            v.findViewById(R.id.iv_mail).setOnClickListener(headerClickListener);
        }
        else
            v.findViewById(R.id.iv_mail).setVisibility(View.GONE);

        if(service.getInfo() != null && !service.getInfo().isEmpty())
        {
            v.findViewById(R.id.iv_info).setTag(service.getInfo());
            v.findViewById(R.id.iv_info).setOnClickListener(headerClickListener);
        }
        else
            v.findViewById(R.id.iv_info).setVisibility(View.GONE);

        if(service.getTelephone() != null && !service.getTelephone().isEmpty())
        {
            v.findViewById(R.id.iv_telefono).setTag(service.getTelephone());
            v.findViewById(R.id.iv_telefono).setOnClickListener(headerClickListener);
        }
        else
            v.findViewById(R.id.iv_telefono).setVisibility(View.GONE);
    }

    /**
     * Captures the lookup keys whenever arguments are set. A key that is missing leaves the
     * previous value in place, which is null for a new instance. It must run before onViewCreated,
     * since setReferences uses both keys.
     */
    @Override
    public void setArguments(Bundle bundle)
    {
        super.setArguments(bundle);

        if (bundle != null)
        {
            String value = bundle.getString("title",
                                                                null);
            if (value != null)
                title = value;

            value = bundle.getString("name",
                                                    null);
            if (value != null)
                service_name = value;
        }
    }

    /**
     * Assumes the host is an AppCompatActivity whose action bar has a custom view containing
     * tv_title. Clearing the search focus keeps the keyboard from opening on return. This method
     * touches rl_mia_targa, so it relies on setTargheView having run in onViewCreated.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(title != null)
            ((TextView) ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(title);

        if (searchView != null)
            searchView.clearFocus();

        // Registration is keyed by the class's simple name, so calling it again on each resume
        // targets the same slot that onPause removes.
        ServicesContentManager.addListener(ZtlFragment.class.getSimpleName(),
                                                            serviceListener);

        TargheContentManager.addListener(ZtlFragment.class.getSimpleName(),
                listenerTarghe);

        // Only the texts of the collapsed entry are refreshed; visibility is left unchanged. With
        // no preferred entry, the card keeps whatever setTargheView or the listeners last put
        // there.
        Targhe preferredTarga = TargheContentManager.getPreferredTarga();
        if (preferredTarga != null)
        {
            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(preferredTarga.getTitle());
            if (preferredTarga.getDescription() != null
                    && !preferredTarga.getDescription().isEmpty())
            {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(preferredTarga.getDescription());
            }
            else
            {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
            }
        }
    }

    /**
     * Paired with the registrations in onResume, so the listeners never touch this fragment's
     * views while it is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        ServicesContentManager.removeListener(ZtlFragment.class.getSimpleName());
        TargheContentManager.removeListener(ZtlFragment.class.getSimpleName());
    }


    /**
     * Builds the Targhe card in one of two states. With no entries, only rl_aggiungi_targa shows,
     * with an add form. With entries, the first one appears collapsed in rl_mia_targa and expands
     * into rv_targhe on tap. This runs once per view creation; later changes go through the
     * listeners.
     */
    private void setTargheView()
    {
        List<Targhe> list = TargheContentManager.getTarghe(getActivity());

        // With a root and attachToRoot true, inflate returns the root, so v is rl_targhe itself
        // and the lookups below search the card just added to it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.ztl_targa_card_layout, rl_targhe, true);

        rl_mie_targhe = (RelativeLayout)v.findViewById(R.id.rl_mie_targhe);
        rl_aggiungi_targa = (RelativeLayout)v.findViewById(R.id.rl_aggiungi_targa);
        rl_mia_targa = (RelativeLayout)v.findViewById(R.id.rl_mia_targa);

        // Null and empty lists both lead to the add-form state.
        if (list == null
                || list.size() == 0)
        {
            rl_aggiungi_targa.setVisibility(View.VISIBLE);
            rl_mia_targa.setVisibility(View.GONE);
            rl_mie_targhe.setVisibility(View.GONE);

            // The submenu holds et_targa, et_description and b_aggiungi; it is shown or hidden by
            // the icon and container taps below.
            RelativeLayout rl_aggiungi_targa_submenu = (RelativeLayout)v.findViewById(R.id.rl_aggiungi_targa_submenu);

            rl_aggiungi_targa_submenu
                    .findViewById(R.id.b_aggiungi)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText et_targa = (EditText)rl_aggiungi_targa_submenu.findViewById(R.id.et_targa);
                            // An empty entry text only shows a toast; nothing is stored and the
                            // form stays open.
                            if (et_targa.getText() == null || et_targa.getText().length() == 0)
                                Toast.makeText(rl_aggiungi_targa_submenu.getContext(), getString(R.string.alert_message_no_targa_inserted), Toast.LENGTH_SHORT).show();
                            else
                            {
                                EditText et_description = ((EditText)rl_aggiungi_targa_submenu.findViewById(R.id.et_description));
                                // The description is normalised to a capital first letter with the
                                // rest lower-case. For example, "hOME car" becomes "Home car". An
                                // empty field is stored as null.
                                String description = (et_description.getText() != null) && (et_description.getText().length() > 0) ?
                                                            (et_description.getText().toString().substring(0, 1).toUpperCase() + et_description.getText().toString().substring(1).toLowerCase())
                                                            :
                                                            null;
                                // The entry text is stored upper-cased, so "ab123cd" is saved as
                                // "AB123CD". If the manager then reports a "Targhe" change, the
                                // listener branch shows the new entry, because rl_mia_targa is
                                // GONE in this state.
                                TargheContentManager.addNewTarga(getActivity(),
                                                                  new Targhe(et_targa.getText().toString().toUpperCase(), description));

                                // The keyboard is dismissed through the focused view's window
                                // token. toggleSoftInput then flips the keyboard's current
                                // visibility.
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                View focusedView = getActivity().getCurrentFocus();
                                if (focusedView != null)
                                    inputMethodManager.hideSoftInputFromInputMethod(
                                            focusedView
                                                    .getRootView()
                                                    .getWindowToken(), 0);
                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                // Both the submenu and rl_aggiungi_targa are hidden. Until a
                                // listener shows rl_mia_targa, the card shows nothing.
                                et_targa.clearFocus();
                                et_description.clearFocus();
                                rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                                rl_aggiungi_targa.setVisibility(View.GONE);
                            }
                        }
                    });
            // A tap anywhere on the container only opens the submenu and switches the icon to the
            // close image. Closing is done only through the icon's own listener.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rl_aggiungi_targa_submenu.getVisibility() == View.GONE)
                    {
                        ((ImageView)v.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The icon toggles both ways: an open submenu closes and shows the add image; a closed
            // one opens and shows the close image.
            v.findViewById(R.id.iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rl_aggiungi_targa_submenu.getVisibility() == View.VISIBLE)
                    {
                        rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                        ((ImageView)v).setBackgroundResource(R.drawable.ico_add_cccccc);
                    }
                    else
                    {
                        ((ImageView)v).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
        else
        {
            // Non-empty list: the card starts collapsed on the first entry, with the same title
            // and description layout rule used by the listeners.
            rl_aggiungi_targa.setVisibility(View.GONE);
            rl_mia_targa.setVisibility(View.VISIBLE);
            rl_mie_targhe.setVisibility(View.GONE);
            ((TextView)rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(list.get(0).getTitle());
            if (list.get(0).getDescription() != null
                    && !list.get(0).getDescription().isEmpty())
            {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(list.get(0).getDescription());
            }
            else
            {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams());
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(params);
            }
            // Expands the card into the full list, hiding the collapsed entry.
            rl_mia_targa
                    .setOnClickListener(new View.OnClickListener()
                    {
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
     * An inner class, so it uses the fragment's activity, strings, rv_ztl and lookup keys
     * directly. objects is the displayed Service, whose item list the filter replaces.
     * originalObjects is the full list each search starts from. The reload method refetches both.
     */
    class ZtlRecyclerViewAdapter extends RecyclerView.Adapter<ZtlRecyclerViewAdapter.ZtlViewHolder>
            implements Filterable
    {
        /**
         * Holds one ztl_card_layout row. Both the buy button and the star send their clicks here;
         * a star click toggles the favourite, and every click is then passed on to the adapter's
         * clickListener with the adapter position.
         */
        public class ZtlViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener,
                View.OnLongClickListener
        {
            private Button b_acquista;
            ImageView iv_preferiti;
            private TextView tv_title,
                    tv_subtitle,
                    tv_description,
                    tv_price,
                    tv_price2;
            public ZtlViewHolder(View cardView)
            {
                super(cardView);
                tv_title = (TextView)cardView.findViewById(R.id.tv_title);
                tv_subtitle = (TextView)cardView.findViewById(R.id.tv_subtitle);
                tv_description = (TextView)cardView.findViewById(R.id.tv_description);
                tv_price = (TextView)cardView.findViewById(R.id.tv_price);
                tv_price2 = (TextView)cardView.findViewById(R.id.tv_price2);
                iv_preferiti = (ImageView)cardView.findViewById(R.id.iv_preferiti);
                b_acquista = (Button) cardView.findViewById(R.id.b_acquista);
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
            public void onClick(View v)
            {
                // The star's state lives in the view tag under R.string.add_parcheggi_iv_tag_key.
                // A null tag counts as off and turns on. onBindViewHolder always sets the tag, so
                // null appears only before the first bind.
                if (v.getId() == R.id.iv_preferiti)
                {
                    if (iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null)
                    {
                        iv_preferiti.setImageResource(R.drawable.star_green_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    }
                    else
                    {
                        if ((Boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key))
                        {
                            iv_preferiti.setImageResource(R.drawable.star_green);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                        }
                        else
                        {
                            iv_preferiti.setImageResource(R.drawable.star_green_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                        }
                    }

                    // Persists the new state for the item id and its first zone id.
                    // getAdapterPosition indexes the list as currently displayed, which after a
                    // search is the filtered list. The item needs at least one zone here.
                    DBHelper
                            .getInstance(getActivity())
                            .putFavouriteService(objects.getItems().get(getAdapterPosition()).getId().intValue(),
                                                                  objects.getItems().get(getAdapterPosition()).getZone().getZones().get(0).getId().intValue(),
                                                                  null,
                                                                  (Boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
                }

                // clickListener is set in the constructor and not reassigned, so buy taps always
                // reach it.
                if (clickListener != null)
                    clickListener.onItemClick(getAdapterPosition(), v);
            }

            @Override
            public boolean onLongClick(View v)
            {
                if (clickListener != null)
                    clickListener.onItemLongClick(getAdapterPosition(), v);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        }

        private Context context;
        /**
         * The Service whose item list is displayed. publishResults replaces its items with the
         * search results, and notifyThatDataSetChanged replaces the whole object.
         */
        private Service objects;
        /**
         * The unfiltered items that every search starts from, and that an empty query restores.
         */
        private List<ServiceItem> originalObjects;
        private IViewHolderClickListener clickListener;

        /**
         * The copy of the item list is taken before any filtering, so the full set survives later
         * setItems calls. objects and its item list must both be non-null.
         */
        public ZtlRecyclerViewAdapter(Context context, Service objects)
        {
            this.objects = objects;
            this.originalObjects = new ArrayList<>(objects.getItems());
            this.context = context;
            // Inside this listener, objects names the constructor parameter, captured when the
            // adapter was built. After notifyThatDataSetChanged, the field points to a newly
            // fetched Service while this capture keeps the first one. sendSms reads the field
            // explicitly through ZtlRecyclerViewAdapter.this.
            this.clickListener = new IViewHolderClickListener() {

                @Override
                public void onItemClick(final int position, final View v)
                {
                    Log.d("ZtlRecyclerViewAdapter", "onItemClick " + position);
                    // Star clicks also arrive here and are only logged; the purchase flow starts
                    // only from b_acquista.
                    if (v.getId() == R.id.b_acquista)
                    {
                        final Button b = (Button) v;
                        // The button is made unclickable to block repeated taps. Each branch below
                        // makes it clickable again when its step ends, whether through an alert
                        // callback, a failed check, a finished sync or the SMS step. Any exception
                        // in this block also restores it.
                        b.setClickable(false);
                        try
                        {
                            // The item is looked up again by id, so current data decides. An empty
                            // SMS text on its first zone means the item cannot be bought, and the
                            // alert re-enables the button when dismissed.
                            ServiceItem item = ServicesContentManager.getServiceItemForId(getActivity(), objects.getItems().get(position).getId());
                            if (item != null && item.getZone().getZones().get(0).getSmstext().equalsIgnoreCase(""))
                                Utils.showAlert(getActivity(), null, getString(R.string.alert_message_biglietto_non_disponibile), R.string.alert_ok, -1, new IAlertListener()
                                {
                                    @Override
                                    public void onResult(int button) {
                                        b.setClickable(true);
                                    }
                                });
                            else if(((GoQuickApplication) getActivity().getApplicationContext()).isDataUpdated())
                                this.buyService(objects, position, v);
                            else
                            {
                                Utils.showAlert(getActivity(),
                                                    getString(R.string.alert_title_update_required),
                                                    getString(R.string.alert_message_update_required),
                                                    R.string.alert_yes, R.string.alert_no, new IAlertListener()
                                    {
                                        @Override
                                        public void onResult(int button) {
                                            if(button > 0)
                                                syncData(objects, position, v);
                                            else
                                                b.setClickable(true);
                                        }
                                    });
                            }
                        }
                        catch (Exception e){ b.setClickable(true); }
                    }
                }

                @Override
                public void onItemLongClick(int position, View v) {
                    Log.d("ZtlRecyclerViewAdapter", "onItemLongClick " + position);
                }

                // Shows an indeterminate progress dialog, then hands the service, position and
                // view to the DownloadDataManager singleton, which passes them back in
                // onCompleted. Creating and dismissing the dialog are each wrapped in try, so a
                // dialog failure neither stops the sync nor breaks the callback. The listener is
                // set before syncData starts.
                void syncData(final Service service, final int position, final View v)
                {
                    ProgressDialog dialog = null;
                    try
                    {
                        dialog = new ProgressDialog(context);
                        dialog.setIndeterminate(true);
                        dialog.setMessage("Download dati aggiornati in corso...");
                        dialog.show();
                    }
                    catch(Exception e){}
                    DownloadDataManager downloadDataManager = DownloadDataManager.getInstance(context);
                    downloadDataManager.setService(service);
                    downloadDataManager.setPosition(position);
                    downloadDataManager.setView(v);

                    final ProgressDialog finalProgressDialog = dialog;
                    downloadDataManager.setDownloadDataManagerListener(new DownloadDataManager.DownloadDataManagerListener()
                    {
                        @Override
                        public void onCompleted(boolean result, Service service, int position, View v)
                        {
                            try{ finalProgressDialog.dismiss(); }catch(Exception e){}
                            if (result)
                            {
                                ServiceItem item = null;
                                try
                                {
                                    // After a successful sync the item is resolved again by id at
                                    // the same position. A null result, including one from an
                                    // exception, means the service no longer offers it: the list
                                    // is reloaded and the button re-enabled.
                                    item = ServicesContentManager.getServiceItemForId(getActivity(), service.getItems().get(position).getId());
                                }
                                catch (Exception e) {}
                                if (item == null)
                                {
                                    Utils.showAlert(context, "Dati scaricati", "Dati scaricati servizio non pi\u00f9 disponibile");
                                    ((ZtlRecyclerViewAdapter)rv_ztl.getAdapter()).notifyThatDataSetChanged();
                                    if (v instanceof Button)
                                        ((Button)v).setClickable(true);
                                }
                                else
                                    buyService(service, position, v);
                            }
                            else
                            {
                                Utils.showAlert(context,
                                                    context.getString(R.string.alert_title_no_data_updated),
                                                    context.getString(R.string.alert_message_no_data_updated));
                                if (v instanceof Button)
                                    ((Button)v).setClickable(true);
                            }
                        }
                    });
                    downloadDataManager.syncData();
                }

                // Checks run in order so each null test comes before the access it protects. The
                // service needs info and an SMS number, and the item needs a first zone with
                // non-empty SMS text. A preferred Targhe entry must also exist, since its title
                // goes into the message. Each failure re-enables the button and stops.
                void buyService(final Service service, final int position, final View v)
                {
                    if (service.getInfo() == null ||
                            service.getSms() == null ||
                            service.getItems().get(position).getZone() == null ||
                            service.getItems().get(position).getZone().getZones() == null ||
                            service.getItems().get(position).getZone().getZones().size() <= 0 ||
                            service.getItems().get(position).getZone().getZones().get(0).getSmstext().isEmpty() ||
                            service.getSms().isEmpty())
                    {
                        Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
                        if (v instanceof Button)
                            ((Button)v).setClickable(true);
                    }
                    else
                    {
                        if (TargheContentManager.getPreferredTarga() == null)
                        {
                            Utils.showAlert(getActivity(),
                                                  getString(R.string.alert_title_no_vehicles_inserted),
                                                  getString(R.string.alert_message_no_vehicles_inserted));
                            if (v instanceof Button)
                                ((Button)v).setClickable(true);
                            return;
                        }
                        sendSms(position, v);
                    }
                }

                // The message text comes from Utils.buildSmsText, using the first zone's SMS text
                // and the preferred entry's title. When the "manage_sms" preference is true, a
                // confirm dialog leads to Utils.sendSms inside the app. When it is false, the
                // default, the system SMS app opens with the text filled in.
                void sendSms(final int position, final View v)
                {
                    final String textToSend = Utils.buildSmsText(ZtlRecyclerViewAdapter.this.objects.getItems().get(position).getZone().getZones().get(0).getSmstext(),
                                                                                      TargheContentManager.getPreferredTarga().getTitle(),
                                                                                      null);

                    final String alertMessage = String.format(getString(R.string.msg_alert_acquisto),
                                                                            ZtlRecyclerViewAdapter.this.objects.getSms(),
                                                                            textToSend);
                    // The preference file is named after the app_name string, and the flag
                    // defaults to false when absent.
                    if (getActivity()
                            .getSharedPreferences(getString((R.string.app_name)), Context.MODE_PRIVATE).getBoolean("manage_sms", false))
                        Utils.showAlert(getActivity(),
                                            getString(R.string.app_name),
                                            alertMessage,
                                            R.string.alert_yes, R.string.alert_no,
                                            new IAlertListener()
                        {
                            @Override
                            public void onResult(int button)
                            {
                                // Only a button value above zero sends. Either way the button
                                // becomes clickable again.
                                if(button > 0)
                                {
                                    boolean result = Utils.sendSms(getActivity(),
                                                                                       ZtlRecyclerViewAdapter.this.objects.getSms(),
                                                                                       ZtlRecyclerViewAdapter.this.objects.getSender(),
                                                                                       textToSend,
                                                                                       TargheContentManager.getPreferredTarga().getTitle(),
                                                                                       TargheContentManager.getPreferredTarga().getDescription(),
                                                                                       ZtlRecyclerViewAdapter.this.objects.getItems().get(position).getId().intValue(),
                                                                                       ZtlRecyclerViewAdapter.this.objects.getItems().get(position).getZone().getZones().get(0).getId().intValue(),
                                                                                       null,
                                                                                       1000);
                                    if (v instanceof Button)
                                        ((Button)v).setClickable(true);

                                    // On success a "buy_ticket_android" event records the service
                                    // type, city, item name and description, then a sent alert is
                                    // shown.
                                    if (result)
                                    {
                                        MyFirebaseAnalytics
                                                .getInstance(context)
                                                .logEvent("buy_ticket_android",
                                                          ZtlRecyclerViewAdapter.this.objects.getType(),
                                                          ZtlRecyclerViewAdapter.this.objects.getCity(),
                                                          ZtlRecyclerViewAdapter.this.objects.getItems().get(position).getName(),
                                                          ZtlRecyclerViewAdapter.this.objects.getItems().get(position).getDescription(),
                                                          "",
                                                          "",
                                                          "ok");
                                        Utils.showAlert(getActivity(), null, getString(R.string.alert_message_sms_sent), R.string.alert_ok, -1, new IAlertListener()
                                        {
                                            @Override
                                            public void onResult(int button) {}
                                        });
                                    }
                                }
                                else
                                {
                                    if (v instanceof Button)
                                        ((Button)v).setClickable(true);
                                }
                            }
                        });
                    else
                    {
                        if (v instanceof Button)
                            ((Button)v).setClickable(true);
                        // The sms: URI carries the service number, and the "sms_body" extra
                        // carries the prepared text for the SMS app. The button is re-enabled
                        // first, since this screen is left right after.
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + ZtlRecyclerViewAdapter.this.objects.getSms()));
                        sendIntent.putExtra("sms_body", textToSend);
                        startActivity(sendIntent);
                    } /* escape if necessario visualizzare messaggio di alert */
                }
            };
        }

        @Override
        public ZtlViewHolder onCreateViewHolder(
                                ViewGroup parent, int type)
        {
            // The row is inflated against parent for correct layout params but not attached;
            // RecyclerView attaches it.
            View v = LayoutInflater.from(context).inflate(R.layout.ztl_card_layout, parent, false);
            return new ZtlViewHolder(v);
        }

        /**
         * The title shows the item's description. The description line shows the same cost message
         * from DBHelper on every row. The subtitle joins the tv_durata2 string with the duration
         * text. The price uses the first zone: a zero price shows the dipende_dalla_targa text,
         * any other value is formatted by Utils.doubleToItalianRappresentation followed by a space
         * and the item currency.
         */
        @Override
        public void onBindViewHolder(ZtlViewHolder ztlVH,
                                     int pos)
        {
            ztlVH.getTvTitle().setText(objects.getItems().get(pos).getDescription());
            ztlVH.getTvDescription().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
            ztlVH.getTvSubtitle().setText(getResources().getString(R.string.tv_durata2) + objects.getItems().get(pos).getDuration().getDescription());
            if ((objects.getItems().get(pos).getZone() != null) &&
                    (objects.getItems().get(pos).getZone().getZones() != null) &&
                    (objects.getItems().get(pos).getZone().getZones().size() > 0))
            {
                if (objects.getItems().get(pos).getZone().getZones().get(0).getPrice().doubleValue() == 0)
                    ztlVH.getTvPrice2().setText(getString(R.string.dipende_dalla_targa));
                else
                    ztlVH.getTvPrice2().setText(Utils.doubleToItalianRappresentation(objects.getItems().get(pos).getZone().getZones().get(0).getPrice().doubleValue()) + " " + objects.getItems().get(pos).getCurrency());
            }

            // The star is set either way, so a recycled holder does not keep the star and tag
            // from its previous binding.
            if (isInFavourites(objects.getItems().get(pos).getId()))
            {
                ztlVH.getIv().setImageResource(R.drawable.star_green_full);
                ztlVH.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
            }
            else
            {
                ztlVH.getIv().setImageResource(R.drawable.star_green);
                ztlVH.getIv().setTag(R.string.add_parcheggi_iv_tag_key, false);
            }
        }

        /**
         * Scans every stored favourite on each bind and matches only on the service item id, so a
         * favourite saved for any zone of the item lights its star. A null favourites array counts
         * as none.
         */
        private boolean isInFavourites(Long id)
        {
            DBHelper.Favourite[] favourites = DBHelper.getInstance(getActivity()).getAllFavourites();
            if (favourites == null)
                return false;
            for (int i = 0; i < favourites.length; i++)
                if(favourites[i].getServiceItemId() == id.longValue())
                    return true;
            return false;
        }

        /**
         * A missing service or item list shows an empty list rather than failing.
         */
        @Override
        public int getItemCount() { return (objects != null) && (objects.getItems() != null) ? objects.getItems().size() : 0; }

        public void notifyThatDataSetChanged()
        {
            // The service is reloaded from the content manager, which replaces any filtered items,
            // and the search list is refreshed from it. The active search text is not re-applied.
            objects = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(),
                                                                                       "ztl",
                                                                                       service_name,
                                                                                       title);
            if (objects != null && objects.getItems() != null)
                originalObjects = new ArrayList<>(objects.getItems());
            // The search box visibility is recomputed from the full reloaded list.
            checkSearchViewPresence(objects);
            super.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter()
        {
            // Android runs performFiltering on a worker thread and publishResults on the UI
            // thread. An empty or null query returns originalObjects itself, not a copy, so
            // afterwards the displayed items and the full list are the same list object.
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    Log.d("ZtlRecyclerViewAdapter", "performFiltering");
                    List<ServiceItem> searchedData;

                    if (constraint == null || constraint.length() == 0)
                    {
                        Log.d("ZtlRecyclerViewAdapter", "performFiltering a");
                        searchedData = originalObjects;
                    }
                    else
                    {
                        Log.d("ZtlRecyclerViewAdapter", "performFiltering b");
                        // The query is lowercased here, and getFilteredResults lowercases it again
                        // before matching.
                        String search = constraint.toString().toLowerCase();
                        searchedData = getFilteredResults(search);
                    }
                    Log.d("ZtlRecyclerViewAdapter", "performFiltering originalObjects size " + originalObjects.size());
                    Log.d("ZtlRecyclerViewAdapter", "performFiltering return filteredResults of size " + searchedData.size());
                    FilterResults results = new FilterResults();
                    results.values = searchedData;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    Log.d("ZtlRecyclerViewAdapter", "publishResults");
                    // The result replaces the service's items directly, so getItemCount and
                    // onBindViewHolder see only the matches.
                    objects.setItems((List<ServiceItem>) results.values);
                    ZtlRecyclerViewAdapter.this.notifyDataSetChanged();
                }
            };
        }

        /**
         * Keeps items whose description contains the query, ignoring case. For example, "ann"
         * keeps "Annual pass" and drops "Daily pass". Items keep their original order, and an item
         * with a null description would throw here.
         */
        protected List<ServiceItem> getFilteredResults(String search)
        {
            List<ServiceItem> results = new ArrayList<>();

            for (ServiceItem item : originalObjects)
                if (item.getDescription().toLowerCase().contains(search.toLowerCase()))
                    results.add(item);
            return results;
        }
    }

    /**
     * The search box is shown only above four items: four items hide it, five show it. Changes
     * happen only on a transition, so margins are not reapplied when the state is already right.
     * Filtering does not call this, so narrowing to a few matches keeps the box visible.
     */
    private void checkSearchViewPresence(Service service)
    {
        if (service == null ||
                service.getItems() == null ||
                service.getItems().size() <= 4)
        {
            if (searchView.getVisibility() == View.VISIBLE)
            {
                searchView.setVisibility(View.GONE);
                v_search_line.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv_title_targhe.getLayoutParams();
                params.topMargin = (int) Utils.dp2px(getActivity(), 0);
                tv_title_targhe.setLayoutParams(params);
            }
        }
        else
        {
            if (searchView.getVisibility() == View.GONE)
            {
                searchView.setVisibility(View.VISIBLE);
                v_search_line.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_title_targhe.getLayoutParams();
                params.topMargin = (int) Utils.dp2px(getActivity(), 10);
                tv_title_targhe.setLayoutParams(params);
            }
        }
    }

    /**
     * Restyles SearchView's inner views, found by their ids search_src_text, search_mag_icon and
     * search_edit_frame, so those ids must exist inside the widget. It also wires the live filter
     * and moves the magnifier icon.
     */
    private void setSearchView()
    {
        final AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Tapping the magnifier focuses the text field, which brings up the keyboard.
                searchTextView.requestFocus();
            }
        });

        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5F);

        searchView.setPadding(0, 0, 0, 0);
        searchTextView.setPadding(0, 0, 0, 0);
        searchText.setPadding(1, 0, 1, 0);

        LinearLayout searchGroup = (LinearLayout)searchView.findViewById(R.id.search_edit_frame);
        searchGroup.setPadding(0, 0, 0, 0);
        ((LinearLayout.LayoutParams)searchGroup.getLayoutParams()).topMargin = 0;
        ((LinearLayout.LayoutParams)searchGroup.getLayoutParams()).bottomMargin = 0;
        searchGroup.setBottom(0);
        searchGroup.setTop(0);

        // Every text change, including clearing the box, runs the adapter's filter. Any exception
        // while filtering is swallowed. Returning false from submit leaves that event to
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String s)
            {
                try{if (rv_ztl.getAdapter() != null) ((ZtlRecyclerViewAdapter)rv_ztl.getAdapter()).getFilter().filter(s);}catch(Exception e){}
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s)
            {
                return false;
            }
        });

        // Removing and re-adding the icon makes it the last child of its group, so it is laid out
        // after the text field.
        ViewGroup group = (ViewGroup)searchButton.getParent();
        searchButton.setImageResource(R.drawable.cerca);
        searchButton.setPadding(0, 0, 0, 0);
        group.setPadding(0, 0, 0, 0);
        group.removeView(searchButton);
        group.addView(searchButton);
    }

    /**
     * An immutable holder of four display strings, set once in the constructor and exposed through
     * getters.
     */
    public static class Ztl
    {
        private String
            title,
            subtitle,
            description,
            price;

        public Ztl(String title,
                    String subtitle,
                    String description,
                    String price)
        {
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.price = price;
        }

        public String getTitle() { return title; }
        public String getSubtitle() { return subtitle; }
        public String getPrice() { return price; }
        public String getDescription() { return description; }
    }

    /**
     * Shows one row per Targhe entry plus one add row at the end. With a null or empty list, the
     * add row is the only row. Rows are created with setMaxHeight, which caps the list's height
     * once it grows. notifyThatDataSetChanged reloads the entries and allows that cap to be
     * recomputed.
     */
    public class ZtlTargheRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        /**
         * The add row: the iv icon toggles the form, b_aggiungi stores a new entry, and a tap
         * anywhere else on the card opens the form. Unlike the form in setTargheView, text is
         * stored as typed, without upper-casing or description normalising, and an empty
         * description is stored as an empty string.
         */
        public class AggiungiTargheViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener,
                View.OnLongClickListener
        {
            private TextView tv_title,
                    tv_description;
            private EditText et_targa,
                    et_description;
            private RelativeLayout rl_add_targa;
            Button b_aggiungi;
            ImageView iv;
            public AggiungiTargheViewHolder(View cardView)
            {
                super(cardView);
                tv_title = (TextView)cardView.findViewById(R.id.tv_title);
                tv_description = (TextView)cardView.findViewById(R.id.tv_description);
                et_targa = (EditText) cardView.findViewById(R.id.et_targa);
                et_description = (EditText) cardView.findViewById(R.id.et_description);
                rl_add_targa = (RelativeLayout)cardView.findViewById(R.id.rl_aggiungi_targa_submenu);
                b_aggiungi = (Button) cardView.findViewById(R.id.b_aggiungi);
                iv = (ImageView)cardView.findViewById(R.id.iv);
                b_aggiungi.setOnClickListener(this);
                if (iv != null)
                    iv.setOnClickListener(this);
                cardView.setOnClickListener(this);
            }

            public TextView getTvTitle() { return tv_title; }
            public TextView getTvDescription() { return tv_description; }
            public EditText getEtTarga() { return et_targa; }
            public EditText getEtDescription() { return et_description; }
            public ImageView getIv() { return iv; }
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.iv)
                {
                    if (rl_add_targa.getVisibility() == View.GONE)
                    {
                        ((ImageView)v).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rl_add_targa.setVisibility(View.GONE);
                        ((ImageView)v).setBackgroundResource(R.drawable.ico_add_cccccc);
                    }
                }
                else if (v.getId() == R.id.b_aggiungi)
                {
                    // An empty entry text shows a toast and returns before clickListener is
                    // called.
                    if (et_targa.getText() == null || et_targa.getText().length() == 0)
                    {
                        Toast.makeText(rl_add_targa.getContext(), getString(R.string.alert_message_no_targa_inserted), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        TargheContentManager
                                .addNewTarga(getActivity(),
                                             new Targhe(et_targa.getText().toString(),
                                                             et_description.getText() != null ? et_description.getText().toString() : null));

                        // The keyboard is dismissed using four window tokens: the root view's, the
                        // focused view's and both fields'. toggleSoftInput then flips its current
                        // visibility.
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focusedView = getActivity().getCurrentFocus();
                        if (focusedView != null)
                        {
                            inputMethodManager.hideSoftInputFromInputMethod(
                                    focusedView
                                            .getRootView()
                                            .getWindowToken(), 0);

                            inputMethodManager.hideSoftInputFromInputMethod(
                                    focusedView
                                            .getWindowToken(), 0);

                            inputMethodManager.hideSoftInputFromInputMethod(
                                    et_targa
                                            .getWindowToken(), 0);

                            inputMethodManager.hideSoftInputFromInputMethod(
                                    et_description
                                            .getWindowToken(), 0);
                        }
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // After the fields are cleared, the icon is reset to the add image by
                        // looking two parents above the button, so b_aggiungi must stay two levels
                        // below a view that contains iv.
                        et_targa.setText(null);
                        ((View)v.getParent().getParent()).findViewById(R.id.iv).setBackgroundResource(R.drawable.ico_add_cccccc);
                        et_description.setText(null);
                        if (focusedView != null)
                            focusedView.clearFocus();
                        et_targa.clearFocus();
                        et_description.clearFocus();
                        rl_add_targa.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Here v is the card itself, so v.findViewById finds its own iv. This branch
                    // only opens the form.
                    if (rl_add_targa.getVisibility() == View.GONE)
                    {
                        ((ImageView)v.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    }
                }
                // The click listener of this adapter only logs the position.
                clickListener.onItemClick(getAdapterPosition(), v);
            }

            @Override
            public boolean onLongClick(View v)
            {
                clickListener.onItemLongClick(getAdapterPosition(), v);
                return false;
            }
        }

        /**
         * One entry row. Both the icon and the radio button collapse the card back to
         * rl_mia_targa, and the radio button first makes this entry the preferred one by its
         * displayed title. Entries with equal titles cannot be told apart this way.
         */
        public class TargheViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener,
                View.OnLongClickListener
        {
            private TextView tv_title,
                    tv_description;
            private ImageView iv;
            private RadioButton rb;
            public TargheViewHolder(View cardView)
            {
                super(cardView);
                tv_title = (TextView)cardView.findViewById(R.id.tv_title);
                tv_description = (TextView)cardView.findViewById(R.id.tv_description);
                iv = (ImageView)cardView.findViewById(R.id.iv);
                rb = (RadioButton)cardView.findViewById(R.id.rb_select);
                // The row layout may name its icon either iv or ivv, so both ids are tried.
                if (iv == null)
                    iv = (ImageView)cardView.findViewById(R.id.ivv);
                if (iv != null)
                    iv.setOnClickListener(this);
                if (rb != null)
                    rb.setOnClickListener(this);
            }

            public TextView getTvTitle() { return tv_title; }
            public TextView getTvDescription() { return tv_description; }
            public ImageView getIv() { return iv; }
            public RadioButton getRb() { return rb; }

            @Override
            public void onClick(View v) {
                if (iv != null && v.getId() == iv.getId())
                {
                    rv_targhe.setVisibility(View.GONE);
                    rl_mie_targhe.setVisibility(View.GONE);
                    rl_mia_targa.setVisibility(View.VISIBLE);
                }
                else if (v.getId() == rb.getId())
                {
                    // The radio is unchecked at once. Its shown state is decided in
                    // onBindViewHolder by comparing titles with the preferred entry after the list
                    // is refreshed.
                    rb.setChecked(false);
                    TargheContentManager.setPreferredTarga(getActivity(), tv_title.getText().toString());
                    rv_targhe.setVisibility(View.GONE);
                    rl_mie_targhe.setVisibility(View.GONE);
                    rl_mia_targa.setVisibility(View.VISIBLE);
                }

                clickListener.onItemClick(getAdapterPosition(), v);
            }

            @Override
            public boolean onLongClick(View v) {
                clickListener.onItemLongClick(getAdapterPosition(), v);
                return false;
            }
        }

        /**
         * View types: the add row uses headerViewType and each entry uses contentViewType.
         */
        private static final int headerViewType = 0;
        private static final int contentViewType = 1;
        /**
         * Makes the height cap apply once; notifyThatDataSetChanged clears it so the next row
         * creation can measure again.
         */
        private boolean resized = false;
        private List<Targhe> objects;
        private Context context;
        private IViewHolderClickListener clickListener;

        public ZtlTargheRecyclerViewAdapter(Context context, List<Targhe> objects)
        {
            this.objects = objects;
            this.context = context;
            this.clickListener = new IViewHolderClickListener() {

                @Override
                public void onItemClick(int position, View v)
                {
                    Log.d("TargheRecyclerViewAdapt", "onItemClick " + position);
                }

                @Override
                public void onItemLongClick(int position, View v) {
                    Log.d("TargheRecyclerViewAdapt", "onItemLongClick " + position);
                }
            };
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                                            ViewGroup parent, int type)
        {
            RecyclerView.ViewHolder vh;

            // Called on each row creation, so the cap is tried as soon as enough rows exist.
            setMaxHeight();

            if (type == headerViewType)
            {
                View v = LayoutInflater.from(context).inflate(R.layout.ztl_targa_item_add_card_layout, parent, false);
                vh = new AggiungiTargheViewHolder(v);
            }
            else
            {
                View v = LayoutInflater.from(context).inflate(R.layout.parcheggi_targa_item_card_layout, parent, false);
                vh = new TargheViewHolder(v);
            }
            return vh;
        }

        /**
         * Above three rows, counting the add row, the height of rv_targhe is fixed to 3.2 times
         * the measured first row. For example, a 60 px row gives (int)(60 × 3.2) = 192 px. The new
         * params replace every rule rv_targhe had. If row 0 is not laid out yet, the exception is
         * logged, resized stays false and a later call retries.
         */
        private void setMaxHeight()
        {
            try
            {
                Log.d("TargheRecyclerViewAdapt", "setMaxHeight ");
                if ((getItemCount() > 3)
                        && !resized)
                {
                    View v = rv_targhe.getLayoutManager().findViewByPosition(0);

                    View iv = v.findViewById(R.id.ivv);
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)iv.getLayoutParams();

                    v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int h = (int)(v.getMeasuredHeight() * 3.2);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                    rv_targhe.setLayoutParams(params);

                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    iv.setLayoutParams(params2);
                    resized = true;
                }
            }
            catch (Exception e)
            {
                Log.d("TargheRecyclerViewAdapt", "setMaxHeight exc: " + e);
            }
        }

        /**
         * For a list of two, positions 0 and 1 are entries and position 2 is the add row. A null
         * or empty list makes every position the add row.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (objects == null || objects.size() == 0)
                return headerViewType;
            else if (objects != null)
                if (position == objects.size())
                    return headerViewType;
                else
                    return contentViewType;
            else
                return headerViewType;
        }

        /**
         * The add row has nothing to bind. Entry rows hide an empty description, show the collapse
         * icon only on the first row, and check the radio only when the title equals the preferred
         * one. With no preferred entry, the radio keeps its previous state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh,
                                     int pos)
        {
            switch (getItemViewType(pos))
            {
                case headerViewType:
                    break;

                case contentViewType:
                    TargheViewHolder vhh = (TargheViewHolder)vh;
                    vhh.getTvTitle().setText(objects.get(pos).getTitle());
                    if (objects.get(pos).getDescription() == null
                            || objects.get(pos).getDescription().isEmpty())
                        vhh.getTvDescription().setVisibility(View.GONE);
                    else
                    {
                        vhh.getTvDescription().setVisibility(View.VISIBLE);
                        vhh.getTvDescription().setText(objects.get(pos).getDescription());
                    }

                    if (pos != 0)
                        vhh.getIv().setVisibility(View.GONE);
                    else
                        vhh.getIv().setVisibility(View.VISIBLE);

                    Targhe preferredTarga = TargheContentManager.getPreferredTarga();
                    if (preferredTarga != null)
                    {
                        Log.d("contentViewType", "contentViewType getPreferredTarga " + preferredTarga.getTitle());
                        if (preferredTarga.getTitle().equals(objects.get(pos).getTitle()))
                            vhh.getRb().setChecked(true);
                        else
                            vhh.getRb().setChecked(false);
                    }
                    break;

                default: break;
            }
        }

        /**
         * Always one more than the entries, for the trailing add row; a null list gives one.
         */
        @Override
        public int getItemCount() { return objects != null ? objects.size() + 1 : 1; }

        /**
         * Reloads the entries from TargheContentManager and clears resized so the height cap is
         * measured again. Exceptions from the notify call are logged and dropped.
         */
        public void notifyThatDataSetChanged()
        {
            resized = false;
            objects = TargheContentManager.getTarghe(getActivity());
            try{notifyDataSetChanged();}catch(Exception e){ Log.d("ZTLFragment", "notifyDataSetChanged exception " + e); }
        }
    }
}

/*
 * Shows one ZTL service item with a buy row, the service's logo and contact icons, and a card for
 * the user's vehicle plates. setArguments stores the title, service name, item id and zone id, and
 * onViewCreated, through setReferences and setTargheView, uses them to look up the service and
 * item and build both lists and the plate card. The plate card has three states kept in shared
 * fields: a single card with one plate, the expanded list of all plates, and an add form when
 * there are none. Listeners built in setReferences are registered in onResume and removed in
 * onPause, so content changes redraw these views only while the fragment is resumed. Buying sends
 * an SMS for the preferred plate after a confirmation alert.
 */
package it.h3g.mobileticketing.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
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
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

import java.util.List;

public class PreferitiZtlSelectedFragment extends Fragment {
    private static String S_TAG = "PreferitiZtlSelectedFragment";
    /**
     * Set from the zoneId argument only when present; ZtlViewHolder saves it with the item id when
     * a favourite is toggled.
     */
    private Long zoneId;
    /**
     * Id of the item to show, from the serviceItemId argument; used to pick that item out of the
     * looked-up service.
     */
    private Long serviceItemId;
    /**
     * Passed as the third lookup key for the service and shown in the action bar by onResume.
     */
    private String title;
    /**
     * Passed as the second lookup key, after the type "ztl".
     */
    private String service_name;
    private RecyclerView rv_ztl;
    private RecyclerView rv_targhe;
    private RelativeLayout rl_targhe;
    /**
     * The three parts of the plate card, assigned in setTargheView; the listeners, the row click
     * handlers and onResume show and hide them to switch between single card, expanded list and
     * add form.
     */
    private RelativeLayout rl_mia_targa, rl_mie_targhe, rl_aggiungi_targa;
    /**
     * Registered with ServicesContentManager in onResume; the value left here is the one assigned
     * last in onViewCreated.
     */
    private IServicesContentManagerObservable serviceListener;
    /**
     * Registered with TargheContentManager in onResume; assigned only in setReferences, when both
     * service and item are found.
     */
    private ITargheContentManagerObservable listenerTarghe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ztl_fragment_layout, container, false);
    }

    /**
     * Builds the screen once the layout exists. setReferences runs first and needs rv_ztl,
     * rv_targhe and rl_targhe in the view; the rest of this method then sets up the ZTL list
     * again, so the adapter and serviceListener it assigns are the ones in place when onResume
     * registers the listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setReferences(view);
        // The search field and its underline are part of the inflated layout but are hidden on
        // this screen.
        view.findViewById(R.id.sv).setVisibility(View.GONE);
        view.findViewById(R.id.v_search_line).setVisibility(View.GONE);

        // Clears the top margin of the plates title; dp2px of 0 gives 0 pixels at any density.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.tv_title_targhe).getLayoutParams();
        layoutParams.topMargin = (int) Utils.dp2px(getActivity(), 0);
        view.findViewById(R.id.tv_title_targhe).setLayoutParams(layoutParams);

        // lista
        rv_ztl = (RecyclerView) view.findViewById(R.id.rv_ztl);
        rv_ztl.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_ztl.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_ztl.getContext(), layoutManager.getOrientation());
        rv_ztl.addItemDecoration(dividerItemDecoration);
        // Same lookup as in setReferences, by type "ztl", service_name and title; a null result
        // leaves the list without an adapter and skips the logo and the header icons.
        Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(), "ztl", service_name, title);
        ServiceItem item = null;
        if (service != null) {
            // Scans every item without stopping, so if two items share serviceItemId the last one
            // wins; with no match item stays null.
            for (int i = 0; i < service.getItems().size(); i++) {
                if(service.getItems().get(i).getId()!=null && service.getItems().get(i).getId().equals(serviceItemId))
                    item=service.getItems().get(i);
            }

            // Replaces the adapter set in setReferences and is built even when item is null, in
            // which case getItemCount reports zero rows.
            final ZtlRecyclerViewAdapter recyclerViewAdapter = new ZtlRecyclerViewAdapter(getActivity(), item, service);
            rv_ztl.setAdapter(recyclerViewAdapter);
            // Replaces the listener built in setReferences; any services change handled by this
            // one only redraws the single buy row, whatever the message.
            serviceListener = new IServicesContentManagerObservable() {
                @Override
                public void onContentChange(@Nullable String message) {
                    ((ZtlRecyclerViewAdapter) rv_ztl.getAdapter()).notifyThatDataSetChanged();
                }
            };

            // titolo e logo
            final TextView tv_logo = (TextView) view.findViewById(R.id.tv_logo);
            // The service name is the fallback text when there is no icon or the icon fails to
            // load.
            final String text = service.getName();
            // A non-empty icon path is turned into a URL by Utils.buildAssetUrl and loaded as a
            // bitmap, with a transparent placeholder until it arrives.
            if (service.getIcon() != null && !service.getIcon().isEmpty())
                Glide.with(getActivity()).load(Utils.buildAssetUrl(getActivity(), service.getIcon())).asBitmap().placeholder(R.color.colorTransparent).listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // On failure the name stands in for the logo; returning false lets Glide
                        // go on with its own handling of the target.
                        tv_logo.setText(text);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Once the bitmap is ready the text is cleared so only the image shows.
                        tv_logo.setText(null);
                        return false;
                    }
                }).into(((ImageView) view.findViewById(R.id.iv_logo)));
            else
                tv_logo.setText(text);

            // Shows or hides the web, mail, info and telephone icons from the service's fields.
            setHeaderImageViews(service, view);


        }
    }

    /**
     * Wires both lists and the plate card. It needs a service matching the lookup and an item
     * found by ServicesContentManager.getServiceItemForId; if either is missing, rl_targhe, the
     * plate card fields and both listeners stay unset, which is why onResume checks rl_mia_targa
     * for null.
     */
    private void setReferences(View view) {
        rv_ztl = (RecyclerView) view.findViewById(R.id.rv_ztl);
        rv_ztl.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_ztl.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_ztl.getContext(), layoutManager.getOrientation());
        rv_ztl.addItemDecoration(dividerItemDecoration);

        rv_targhe = (RecyclerView) view.findViewById(R.id.rv_targhe);
        rv_targhe.setHasFixedSize(true);
        LinearLayoutManager layoutManager_targhe = new LinearLayoutManager(getActivity());
        layoutManager_targhe.setOrientation(LinearLayoutManager.VERTICAL);
        rv_targhe.setLayoutManager(layoutManager_targhe);
        // The plates list reuses the divider decoration built for rv_ztl.
        rv_targhe.addItemDecoration(dividerItemDecoration);

        Service service = ServicesContentManager.getServiceForTypeNameAndCity(getActivity(), "ztl", service_name, title);
        if (service != null) {

        // Unlike onViewCreated, the item is fetched by id from ServicesContentManager rather than
        // from the service's own item list.
        ServiceItem item = ServicesContentManager.getServiceItemForId(getActivity(),serviceItemId);
        if(item!=null){
            final ZtlRecyclerViewAdapter recyclerViewAdapter = new ZtlRecyclerViewAdapter(getActivity(), item, service);
            rv_ztl.setAdapter(recyclerViewAdapter);

            rl_targhe = (RelativeLayout)  view.findViewById(R.id.rl_targhe);
            // The plates adapter starts from the current list in TargheContentManager and keeps
            // that reference until notifyThatDataSetChanged swaps it.
            final ZtlTargheRecyclerViewAdapter recyclerViewAdapterTargh = new ZtlTargheRecyclerViewAdapter(getActivity(), TargheContentManager.getTarghe(getActivity()));
            rv_targhe.setAdapter(recyclerViewAdapterTargh);
            // Must run before the listeners below can fire, because it assigns rl_mia_targa,
            // rl_mie_targhe and rl_aggiungi_targa, which they use.
            setTargheView();

            // Handles three messages: Targhe rebuilds the single card from the first plate and
            // redraws the plates list, PreferredTarga puts the preferred plate on the card, and
            // Parcheggi redraws the buy row. A null message or any other text does nothing.
            serviceListener = new IServicesContentManagerObservable() {
                @Override
                public void onContentChange(@Nullable String message) {
                    if(message!=null){
                        if(message=="Targhe"){
                            // The card is rebuilt only while it is hidden, that is while the list
                            // is expanded or the add form shows, and this collapses the view back
                            // to the single card; when the card is already visible only the list
                            // is redrawn.
                            if(rl_mia_targa.getVisibility()==View.GONE){
                                rv_targhe.setVisibility(View.GONE);
                                rl_mie_targhe.setVisibility(View.GONE);
                                List<ParcheggiFragment.Targhe> targheList = TargheContentManager.getTarghe(getActivity());

                                ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText((targheList.size()>0 ? targheList.get(0).getTitle() : null ));
                                // With an empty plate list the title was set to null just above
                                // and the description is left as it was.
                                if (targheList.size()>0) {
                                    // A description takes the title off the vertical centre so
                                    // title and description stack; without one the description is
                                    // hidden and the title is centred. For example a plate with
                                    // description "Auto" shows two lines, a plate with none shows
                                    // one centred line.
                                    if (targheList.get(0).getDescription() != null && !targheList.get(0).getDescription().isEmpty()) {
                                        if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);

                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                        rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);

                                        ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targheList.get(0).getDescription());
                                    } else {

                                        if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);

                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                        rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);
                                    }
                                }
                                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).clearFocus();
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).clearFocus();

                                // The click handler is set again so the card, once shown, expands
                                // into the full list when tapped.
                                rl_mia_targa.setOnClickListener(new View.OnClickListener() {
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
                            ((ZtlTargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();

                        }
                        else if(message=="PreferredTarga"){
                            // Shows the preferred plate as TargheContentManager reports it; the
                            // card's visibility is not changed.
                            ParcheggiFragment.Targhe targa= TargheContentManager.getPreferredTarga();
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targa.getTitle());

                            if (targa.getDescription() != null && !targa.getDescription().isEmpty()) {
                                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);

                                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targa.getDescription());
                            } else {

                                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);
                            }

                        }
                        else if(message=="Parcheggi"){
                            ((ZtlRecyclerViewAdapter) rv_ztl.getAdapter()).notifyThatDataSetChanged();
                        }
                    }
                }
            };
            // Same handling as serviceListener for Targhe and PreferredTarga, and after
            // PreferredTarga it also redraws the plates list so each row's radio button is set
            // again from the new preferred plate; other messages are ignored.
            listenerTarghe = new ITargheContentManagerObservable() {
                @Override
                public void onContentChange(@Nullable String message) {
                    if(message!=null){
                        if(message=="Targhe"){
                            if(rl_mia_targa.getVisibility()==View.GONE){
                                rv_targhe.setVisibility(View.GONE);
                                rl_mie_targhe.setVisibility(View.GONE);
                                List<ParcheggiFragment.Targhe> targheList = TargheContentManager.getTarghe(getActivity());

                                ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText((targheList.size()>0 ? targheList.get(0).getTitle() : null ));
                                if (targheList.size()>0) {
                                    if (targheList.get(0).getDescription() != null && !targheList.get(0).getDescription().isEmpty()) {
                                        if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);

                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                        rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);

                                        ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targheList.get(0).getDescription());
                                    } else {

                                        if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                            rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);

                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                        rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);
                                    }
                                }
                                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).clearFocus();
                                rl_mia_targa.findViewById(R.id.tv_description_mia_targa).clearFocus();

                                rl_mia_targa.setOnClickListener(new View.OnClickListener() {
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
                            ((ZtlTargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();

                        }
                        else if(message=="PreferredTarga"){
                            // Fills the card from the preferred plate without changing which part
                            // of the plate card is visible.
                            ParcheggiFragment.Targhe targa= TargheContentManager.getPreferredTarga();
                            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targa.getTitle());

                            if (targa.getDescription() != null && !targa.getDescription().isEmpty()) {
                                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);

                                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targa.getDescription());
                            } else {

                                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);
                            }
                            ((ZtlTargheRecyclerViewAdapter) rv_targhe.getAdapter()).notifyThatDataSetChanged();

                        }
                    }
                }
            };
            // Tapping the single card expands it: the heading for all plates and the list become
            // visible and the card hides.
            rl_mia_targa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    rl_mie_targhe.setVisibility(View.VISIBLE);
                    rv_targhe.setVisibility(View.GONE);
                    rv_targhe.setVisibility(View.VISIBLE);
                    rl_mia_targa.setVisibility(View.GONE);
                }
            });
            // titolo e logo
            final TextView tv_logo = (TextView) view.findViewById(R.id.tv_logo);
            final String text = service.getName();
            // Same logo handling as in onViewCreated: icon when it loads, service name as text
            // when there is no icon or it fails.
            if (service.getIcon() != null && !service.getIcon().isEmpty())
                Glide.with(getActivity()).load(Utils.buildAssetUrl(getActivity(), service.getIcon())).asBitmap().placeholder(R.color.colorTransparent).listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        tv_logo.setText(text);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        tv_logo.setText(null);
                        return false;
                    }
                }).into(((ImageView) view.findViewById(R.id.iv_logo)));
            else
                tv_logo.setText(text);

            setHeaderImageViews(service, view);
        }

    }
    }

    /**
     * Removes both listeners under the key used in onResume, the class's simple name, so content
     * changes while paused do not touch these views.
     */
    @Override
    public void onPause() {
        super.onPause();
        ServicesContentManager.removeListener(PreferitiZtlSelectedFragment.class.getSimpleName());
        TargheContentManager.removeListener(PreferitiZtlSelectedFragment.class.getSimpleName());
    }

    /**
     * Inflates the plate card into rl_targhe and picks its starting state from the stored plates:
     * none shows the add form, otherwise the single card with the first plate. Because
     * attachToRoot is true, inflate returns rl_targhe itself, so view below is the container
     * rather than the card.
     */
    private void setTargheView() {
        List<ParcheggiFragment.Targhe> targheList = TargheContentManager.getTarghe(getActivity());
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.ztl_targa_card_layout, rl_targhe, true);

        rl_mie_targhe=(RelativeLayout)view.findViewById(R.id.rl_mie_targhe);
        rl_aggiungi_targa=(RelativeLayout)view.findViewById(R.id.rl_aggiungi_targa);
        rl_mia_targa=(RelativeLayout)view.findViewById(R.id.rl_mia_targa);

        // A null list and an empty list are treated the same, as no plates.
        if (targheList == null || targheList.size() == 0) {
            rl_aggiungi_targa.setVisibility(View.VISIBLE);
            rl_mia_targa.setVisibility(View.GONE);
            rl_mie_targhe.setVisibility(View.GONE);

            // The add form inside the card; it starts in whatever visibility the layout gives it
            // and is toggled by the handlers below.
            final RelativeLayout rl_aggiungi_targa_submenu = (RelativeLayout) view.findViewById(R.id.rl_aggiungi_targa_submenu);

            rl_aggiungi_targa_submenu.findViewById(R.id.b_aggiungi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText et_targa = ((EditText) rl_aggiungi_targa_submenu.findViewById(R.id.et_targa));
                    // An empty plate field shows a toast and stores nothing.
                    if(et_targa.getText()!=null && et_targa.getText().length()!=0){
                        EditText et_description=(EditText) rl_aggiungi_targa_submenu.findViewById(R.id.et_description);

                        // The description is capitalised: first character upper case, the rest
                        // lower case, so "mIA auto" becomes "Mia auto"; an empty field gives null.
                        String text= et_description.getText()!=null && et_description.getText().length()>0 ? et_description.getText().toString().substring(0, 1).toUpperCase() + et_description.getText().toString().substring(1).toLowerCase() : null;

                        // The plate is stored in upper case, so "ab123cd" becomes "AB123CD".
                        TargheContentManager.addNewTarga(getActivity(),new ParcheggiFragment.Targhe(et_targa.getText().toString().toUpperCase(),(text)));
                        // Asks the input method to hide for the focused window's root token before
                        // toggling soft input and clearing focus from both fields.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            IBinder binder = view.getRootView().getWindowToken();
                            imm.hideSoftInputFromInputMethod(binder, 0);
                        }
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        et_targa.clearFocus();
                        et_description.clearFocus();
                        // After a save the form and the whole add area are hidden.
                        rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                        rl_aggiungi_targa.setVisibility(View.GONE);
                    }else {
                        Toast.makeText(rl_aggiungi_targa_submenu.getContext(), getString(R.string.alert_message_no_targa_inserted), Toast.LENGTH_SHORT).show();
                    }
                }
            });
                    // Set on rl_targhe itself, so a tap anywhere in the container opens the form
                    // when it is closed and swaps the icon to the close drawable; this handler
                    // never closes the form.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (rl_aggiungi_targa_submenu.getVisibility() == View.GONE){
                                    ((ImageView) v.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                                rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // The icon toggles the form both ways, switching between the close and add
                    // drawables to match.
                    view.findViewById(R.id.iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(rl_aggiungi_targa_submenu.getVisibility()==View.VISIBLE){
                                rl_aggiungi_targa_submenu.setVisibility(View.GONE);
                                ((ImageView) v).setBackgroundResource(R.drawable.ico_add_cccccc);
                            }else {
                                ((ImageView) v).setBackgroundResource(R.drawable.ico_close_cccccc);
                                rl_aggiungi_targa_submenu.setVisibility(View.VISIBLE);
                            }

                        }
                    });

        }else{
            // With plates, only the single card is shown and it is filled from the first stored
            // plate, not necessarily the preferred one; onResume later puts the preferred plate on
            // it when there is one.
            rl_aggiungi_targa.setVisibility(View.GONE);
            rl_mia_targa.setVisibility(View.VISIBLE);
            rl_mie_targhe.setVisibility(View.GONE);

                ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targheList.get(0).getTitle());

                // Same two-line versus centred title layout as in the listeners, chosen by whether
                // the first plate has a description.
                if (targheList.get(0).getDescription() != null && !targheList.get(0).getDescription().isEmpty()) {
                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);

                    ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targheList.get(0).getDescription());
                } else {

                    if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                        rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);


                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);
                }

                // Tapping the card expands it into the heading and the full list and hides the
                // card.
                rl_mia_targa.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        rl_mie_targhe.setVisibility(View.VISIBLE);
                        rv_targhe.setVisibility(View.GONE);
                        rv_targhe.setVisibility(View.VISIBLE);
                        rl_mia_targa.setVisibility(View.GONE);
                    }
                });


        }
    }
    /**
     * For each contact field of the service (web, email, info, telephone), a non-empty value is
     * stored as the icon's tag and headerClickListener is attached; a null or empty value hides
     * the icon. The tag is what headerClickListener reads back on a tap.
     */
    private void setHeaderImageViews(Service service, View view) {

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
     * Dispatches on the tapped icon's id and uses its tag as the value: web and info go through
     * Utils.buildAssetUrl into a web fragment, email goes to Utils.sendEmail and telephone to
     * Utils.openDialer. A null tag shows a matching toast instead; other ids are ignored.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_sito:
                    if (view.getTag() == null)
                        Toast.makeText(getActivity(), PreferitiZtlSelectedFragment.this.getString(R.string.toast_message_sito_absent), Toast.LENGTH_SHORT).show();
                    else
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(), (String) view.getTag()), null);
                    break;
                case R.id.iv_mail:
                    if (view.getTag() == null)
                        Toast.makeText(getActivity(), PreferitiZtlSelectedFragment.this.getString(R.string.toast_message_mail_absent), Toast.LENGTH_SHORT).show();
                    else
                        Utils.sendEmail(getActivity(), (String) view.getTag());
                    break;
                case R.id.iv_info:
                    if (view.getTag() == null)
                        Toast.makeText(getActivity(), PreferitiZtlSelectedFragment.this.getString(R.string.toast_message_info_absent), Toast.LENGTH_SHORT).show();
                    else{
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(), (String) view.getTag()), null);
                    }
                    break;
                case R.id.iv_telefono:
                    if (view.getTag() == null)
                        Toast.makeText(getActivity(), PreferitiZtlSelectedFragment.this.getString(R.string.toast_message_telephone_absent), Toast.LENGTH_SHORT).show();
                    else
                        Utils.openDialer(getActivity(), (String) view.getTag());
                    break;
            }
        }
    };

    /**
     * Copies arguments into fields that onViewCreated reads, so they must be set before the view
     * is created. Missing keys leave fields unchanged: title and name default to null,
     * serviceItemId and zoneId to -1, and those defaults are never stored. For example a bundle
     * with only serviceItemId 42 sets serviceItemId to 42 and leaves title, service_name and
     * zoneId as they were.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if(args!=null){
            String title = args.getString("title", null);
            Long itemId = args.getLong("serviceItemId", -1L);
            Long zoneId=args.getLong("zoneId",-1);
            if (title != null) this.title = title;
            if (itemId != -1L) this.serviceItemId = itemId;
            String name=args.getString("name",null);
            if(name!=null) this.service_name=name;
            if(zoneId!=-1)this.zoneId=zoneId;

        }
    }

    /**
     * Sets the action bar title, registers both listeners, refreshes the plate card and shows the
     * back icon.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Relies on the activity being an AppCompatActivity whose support action bar has a custom
        // view with tv_title and iv_back; the title is only set when the argument was given.
        if(title !=null) ((TextView) (((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()).findViewById(R.id.tv_title)).setText(title);

        // Registration keys are the class's simple name, the same keys onPause removes.
        ServicesContentManager.addListener(PreferitiZtlSelectedFragment.class.getSimpleName(), serviceListener);
        TargheContentManager.addListener(PreferitiZtlSelectedFragment.class.getSimpleName(), listenerTarghe);
        // Each time the screen resumes, the card shows the preferred plate, which may have changed
        // on another screen. If there is no preferred plate, or no card was built because the
        // service or item was not found, the card is left as it was.
        ParcheggiFragment.Targhe targa= TargheContentManager.getPreferredTarga();
        if(targa!=null && rl_mia_targa!=null){

            ((TextView) rl_mia_targa.findViewById(R.id.tv_title_mia_targa)).setText(targa.getTitle());
            if (targa.getDescription() != null && !targa.getDescription().isEmpty()) {
                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.GONE)
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);

                ((TextView) rl_mia_targa.findViewById(R.id.tv_description_mia_targa)).setText(targa.getDescription());
            } else {

                if (rl_mia_targa.findViewById(R.id.tv_description_mia_targa).getVisibility() == View.VISIBLE)
                    rl_mia_targa.findViewById(R.id.tv_description_mia_targa).setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_mia_targa.findViewById(R.id.tv_title_mia_targa).getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_mia_targa.findViewById(R.id.tv_title_mia_targa).setLayoutParams(layoutParams);
            }

        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }


    /**
     * Adapter for the buy list, which has at most one row, the chosen item. Clicks from
     * ZtlViewHolder come back to clickListener, which reacts only to the buy button: it checks
     * that SMS data exists and that a preferred plate is set, then asks for confirmation before
     * sending.
     */
    class ZtlRecyclerViewAdapter extends RecyclerView.Adapter<ZtlRecyclerViewAdapter.ZtlViewHolder> {
        private ServiceItem item;
        private Context context;
        private IViewHolderClickListener clickListener;

        public ZtlRecyclerViewAdapter(final Context context, final ServiceItem item, final Service service) {
            this.item = item;
            this.context = context;
            this.clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, final View view) {
                    Log.d("ZtlRecyclerViewAdapter", "onItemClick " + position);
                    if (view.getId() == R.id.b_acquista) {
                        // Any missing piece stops the purchase with a toast: the service's info or
                        // SMS number, the item's zone data, or an empty SMS text for the first
                        // zone. Only the first zone is ever used.
                        if (service.getInfo() == null || service.getSms() == null || item.getZone() == null || item.getZone().getZones() == null || item.getZone().getZones().size() <= 0 || item.getZone().getZones().get(0).getSmstext().isEmpty() || service.getSms().isEmpty())
                            Toast.makeText(getActivity(), PreferitiZtlSelectedFragment.this.getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
                        else {
                            // With SMS data present but no preferred plate, an alert asks for a
                            // vehicle instead of sending.
                            if (TargheContentManager.getPreferredTarga() == null) Utils.showAlert(getActivity(), PreferitiZtlSelectedFragment.this.getString(R.string.alert_title_no_vehicles_inserted), PreferitiZtlSelectedFragment.this.getString(R.string.alert_message_no_vehicles_inserted));
                            else sendSms();
                        }
                    }
                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d("ZtlRecyclerViewAdapter", "onItemLongClick " + position);

                }

                // Builds the message from the first zone's SMS template and the preferred plate's
                // title, then shows a yes or no alert. The plate is read again from
                // TargheContentManager when sending, not from the moment the message was built.
                void sendSms() {
                    final String textToSend = Utils.buildSmsText(item.getZone().getZones().get(0).getSmstext(), TargheContentManager.getPreferredTarga().getTitle(), null);

                    Utils.showAlert(getActivity(), PreferitiZtlSelectedFragment.this.getString(R.string.app_name), PreferitiZtlSelectedFragment.this.getString(R.string.alert_procedi_con_acquisto), R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                        @Override
                        public void onResult(int which) {
                            // Only a which greater than zero sends; the SMS goes to
                            // service.getSms() with the service sender, the plate with its
                            // description, and the item and first zone ids as ints.
                            if (which > 0) {
                                boolean result = Utils.sendSms(getActivity(), service.getSms(), service.getSender(), textToSend, TargheContentManager.getPreferredTarga().getTitle(),
                                        TargheContentManager.getPreferredTarga().getDescription(),item.getId().intValue(),item.getZone().getZones().get(0).getId().intValue(),null,1000);
                                // Only a true result is logged and confirmed to the user; a false
                                // result shows nothing here.
                                if(result){

                                    MyFirebaseAnalytics analytics= MyFirebaseAnalytics.getInstance(context);
                                    // The event records type, city, item name, the description of
                                    // the service's first item, an empty field, the plate and
                                    // "ok".
                                    analytics.logEvent(
                                            "buy_ticket_android",
                                            service.getType(), service.getCity(), item.getName(), service.getItems().get(0).getDescription(), "", TargheContentManager.getPreferredTarga().getTitle(), "ok");


                                    // Confirmation only; its listener does nothing on dismissal.
                                    Utils.showAlert(getActivity(), null, PreferitiZtlSelectedFragment.this.getString(R.string.alert_message_sms_sent), R.string.alert_ok, -1, new IAlertListener() {
                                        @Override
                                        public void onResult(int which) {

                                        }
                                    });
                                }

                            }
                        }
                    });
                }

            };

        }

        @Override
        public ZtlViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflates one ztl_card_layout row; the heights logged below are read before any
            // layout pass.
            View view = LayoutInflater.from(context).inflate(R.layout.ztl_card_layout, viewGroup, false);
            Log.d("ZtlRecyclerViewAdapter", "altezze " + view.getHeight() + ", " + viewGroup.getHeight() / 2);
            return new ZtlViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ZtlViewHolder ztlViewHolder, int position) {
            // The row's title is the item's description and the subtitle puts the tv_durata2
            // string in front of the duration's description.
            ztlViewHolder.getTvTitle().setText(item.getDescription());
            ztlViewHolder.getTvSubtitle().setText(PreferitiZtlSelectedFragment.this.getResources().getString(R.string.tv_durata2) + item.getDuration().getDescription());
            // The cost message is the same for every item, read from DBHelper's stored info.
            ztlViewHolder.getTvDescription().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
            // The price comes from the first zone only; without zones the price text is left as
            // the layout has it.
            if (item.getZone() != null && item.getZone().getZones() != null && item.getZone().getZones().size() > 0 && item.getZone().getZones().size() > 0) {
                // A price of exactly 0.0 shows the dipende_dalla_targa text; any other value is
                // formatted by Utils.doubleToItalianRappresentation and followed by a space and
                // the item's currency.
                if (item.getZone().getZones().get(0).getPrice() != 0.0)
                    ztlViewHolder.getTvPrice2().setText(Utils.doubleToItalianRappresentation(item.getZone().getZones().get(0).getPrice()) + " " + item.getCurrency());
                else
                    ztlViewHolder.getTvPrice2().setText(PreferitiZtlSelectedFragment.this.getString(R.string.dipende_dalla_targa));

            }

            // The star is only ever switched on here; a row not in favourites keeps the layout's
            // icon and has no tag.
            if (isInFavourites(item.getId())) {
                ztlViewHolder.getIv().setImageResource(R.drawable.star_green_full);
                ztlViewHolder.getIv().setTag(R.string.add_parcheggi_iv_tag_key, true);
            }

        }
        @Override
        public int getItemCount() {
            // One row when an item was given, none when it is null.
            return item != null ? 1 : 0;
        }
        public void notifyThatDataSetChanged() {
            notifyDataSetChanged();
        }

        /**
         * Walks every stored favourite in order and stops at the first whose service item id
         * matches; a null array counts as not found.
         */
        private boolean isInFavourites(Long id) {
            DBHelper.Favourite[] favourites = DBHelper.getInstance(getActivity()).getAllFavourites();
            if (favourites == null) return false;
            for (int i = 0; i < favourites.length; i++)
                if (favourites[i].getServiceItemId() == id) return true;
            return false;
        }

        /**
         * Holds the views of the single buy row; the buy button and the star share onClick.
         */
        public class ZtlViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView tv_title, tv_subtitle, tv_description, tv_price, tv_price2;
            private ImageView iv_preferiti;
            private Button b_acquista;

            public ZtlViewHolder(View itemView) {
                super(itemView);
                tv_title = ((TextView) itemView.findViewById(R.id.tv_title));
                tv_subtitle = ((TextView) itemView.findViewById(R.id.tv_subtitle));
                tv_description = ((TextView) itemView.findViewById(R.id.tv_description));
                tv_price = ((TextView) itemView.findViewById(R.id.tv_price));
                tv_price2 = ((TextView) itemView.findViewById(R.id.tv_price2));
                iv_preferiti = ((ImageView) itemView.findViewById(R.id.iv_preferiti));
                b_acquista = ((Button) itemView.findViewById(R.id.b_acquista));
                b_acquista.setOnClickListener(this);
                iv_preferiti.setOnClickListener(this);
            }

            public TextView getTvTitle() {
                return this.tv_title;
            }

            public TextView getTvSubtitle() {
                return this.tv_subtitle;
            }

            public TextView getTvDescription() {
                return this.tv_description;
            }

            public TextView getTvPrice() {
                return this.tv_price;
            }

            public TextView getTvPrice2() {
                return this.tv_price2;
            }

            public ImageView getIv() {
                return this.iv_preferiti;
            }

            /**
             * The star keeps its state in a tag: no tag or false means off, true means on. Each
             * tap flips it, null to true, true to false, false to true, and saves the new state.
             */
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.iv_preferiti) {
                    if (iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null) {//standard
                        iv_preferiti.setImageResource(R.drawable.star_green_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    } else if ((Boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)) {//attivo, va disattivato
                        iv_preferiti.setImageResource(R.drawable.star_green);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                    } else {//tag impostato su false: va attivato
                        iv_preferiti.setImageResource(R.drawable.star_green_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    }
                    // Saves the favourite with the item id and the zoneId from the arguments, both
                    // narrowed to int.
                    DBHelper.getInstance(getActivity()).putFavouriteService(item.getId().intValue(), zoneId.intValue(), null, (Boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
                }
                // Every click, star or buy button, is passed on; clickListener acts only on
                // b_acquista.
                clickListener.onItemClick(getAdapterPosition(), v);
            }

            @Override
            public boolean onLongClick(View v) {
                clickListener.onItemLongClick(getAdapterPosition(), v);
                return false;
            }
        }

    }

    /**
     * Adapter for the expanded plate list: one row per stored plate followed by one add row at the
     * end. For example three plates give a count of four, positions 0 to 2 are plates and position
     * 3 is the add row; no plates give a single add row.
     */
    public class ZtlTargheRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<ParcheggiFragment.Targhe> targhe;
        private Context context;
        private IViewHolderClickListener clickListener;
        /**
         * headerViewType marks the add row, which sits after the last plate.
         */
        private static final int headerViewType = 0;
        private static final int contentViewType = 1;
        /**
         * Set once setMaxHeight has capped the list, so the cap is applied at most once per
         * adapter.
         */
        private boolean resized=false;

        public ZtlTargheRecyclerViewAdapter(Context context, List<ParcheggiFragment.Targhe> objects) {

            this.targhe = objects;
            this.context = context;
            this.clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, final View view) {
                    Log.d("TargheRecyclerViewAdapt", "onItemClick " + position);

                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d("TargheRecyclerViewAdapt", "onItemLongClick " + position);
                }
            };
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Called on every holder creation, so a cap attempt that failed is tried again with
            // the next one.
            setMaxHeight();
            RecyclerView.ViewHolder holder;

            if (viewType == headerViewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.ztl_targa_item_add_card_layout, viewGroup, false);
                holder = new AggiungiTargheViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.parcheggi_targa_item_card_layout, viewGroup, false);
                holder = new TargheViewHolder(view);
            }

            return holder;
        }

        /**
         * Caps rv_targhe's height once there are more than three rows, that is three or more
         * plates plus the add row, so the list holds 3.2 times the height of the row at position
         * 0. For example a 60 px row gives 192 px. It also aligns that row's ivv icon to the
         * right.
         */
        private void setMaxHeight() {
            try {
                Log.d("TargheRecyclerViewAdapt", "setMaxHeight ");
                if(getItemCount()>3 && !resized){
                    // findViewByPosition returns null while position 0 is not laid out; the
                    // exception that follows is caught below and resized stays false.
                    View headerview=rv_targhe.getLayoutManager().findViewByPosition(0);
                    View ivView=headerview.findViewById(R.id.ivv);
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivView.getLayoutParams();

                    // Two zero MeasureSpecs mean UNSPECIFIED mode, so the row reports its natural
                    // size.
                    headerview.measure(0, 0);
                    // Replaces rv_targhe's layout params with new RelativeLayout params, full
                    // width and the capped height.
                    RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(3.2*headerview.getMeasuredHeight()));
                    rv_targhe.setLayoutParams(lp);

                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    ivView.setLayoutParams(layoutParams);

                    resized=true;
                }

            } catch (Exception e) {
                // Any failure is only logged; the list keeps its previous height.
                Log.d("TargheRecyclerViewAdapt", "setMaxHeight exc: " + e);
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Null or empty plates always give the add row; otherwise the position equal to the
            // plate count is the add row and every lower position is a plate.
            if (targhe == null || targhe.size() == 0)
                return headerViewType;
            else {
                if(targhe==null)return headerViewType;
                else {
                    if (position == targhe.size())
                        return headerViewType;
                    else {
                        return contentViewType;
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            switch (getItemViewType(position)) {

                case contentViewType:

                    // The radio is checked when this row's title equals the preferred plate's
                    // title. With no preferred plate the radio is left alone and keeps whatever
                    // state the recycled holder had.
                    ParcheggiFragment.Targhe targa= TargheContentManager.getPreferredTarga();
                    if(targa!=null){
                        if(targa.getTitle().equals(targhe.get(position).getTitle())){
                            ((TargheViewHolder) holder).getRb().setChecked(true);
                        }else ((TargheViewHolder) holder).getRb().setChecked(false);
                    }

                    ((TargheViewHolder) holder).getTvTitle().setText(targhe.get(position).getTitle());

                    // A null or empty description hides its view so the row shows the title alone.
                    if (targhe.get(position).getDescription() != null && !targhe.get(position).getDescription().isEmpty()) {
                        ((TargheViewHolder) holder).getTvDescription().setVisibility(View.VISIBLE);
                        ((TargheViewHolder) holder).getTvDescription().setText(targhe.get(position).getDescription());
                    } else {
                        ((TargheViewHolder) holder).getTvDescription().setVisibility(View.GONE);
                    }

                    // Only the first row shows its icon, which collapses the list back to the
                    // single card.
                    if (position != 0) {
                        ((TargheViewHolder) holder).getIv().setVisibility(View.GONE);
                    } else {
                        ((TargheViewHolder) holder).getIv().setVisibility(View.VISIBLE);
                    }
                    break;

                case headerViewType:
                    // Do nothing
                    break;

            }
        }

        @Override
        public int getItemCount() {
            // Always one more than the plate count, for the add row; a null list still gives the
            // add row.
            return targhe != null ? targhe.size() + 1 : 1;
        }
        /**
         * Empties the held list, then takes a fresh one from TargheContentManager and redraws
         * every row. The listeners call this after Targhe and PreferredTarga changes.
         */
        public void notifyThatDataSetChanged() {

            targhe.clear();
            targhe = TargheContentManager.getTarghe(getActivity());
            notifyDataSetChanged();
        }
        /**
         * Holds one plate row. Listeners go on the icon and the radio only when they exist in the
         * inflated row.
         */
        public class TargheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView tv_title, tv_description;
            private ImageView iv;
            private RadioButton rb;

            public TargheViewHolder(View itemView) {
                super(itemView);
                tv_title = ((TextView) itemView.findViewById(R.id.tv_title));
                tv_description = ((TextView) itemView.findViewById(R.id.tv_description));
                iv = ((ImageView) itemView.findViewById(R.id.iv));
                rb = ((RadioButton) itemView.findViewById(R.id.rb_select));
                // Falls back to ivv when the row has no view with id iv.
                if (iv == null)
                    iv = (ImageView) itemView.findViewById(R.id.ivv);
                if (iv != null)
                    iv.setOnClickListener(this);
                if (rb != null)
                    rb.setOnClickListener(this);
            }

            public TextView getTvTitle() {
                return this.tv_title;
            }

            public TextView getTvDescription() {
                return this.tv_description;
            }

            public ImageView getIv() {
                return this.iv;
            }

            public RadioButton getRb() {
                return this.rb;
            }

            /**
             * The icon collapses the list back to the single card. The radio makes this row's
             * plate the preferred one by its title text and collapses too; it is unchecked here,
             * and its checked state returns when onBindViewHolder compares titles. Every click is
             * then passed to clickListener, which only logs.
             */
            @Override
            public void onClick(View v) {

                if (iv != null && v.getId() == iv.getId()) {
                    rv_targhe.setVisibility(View.GONE);
                    rl_mie_targhe.setVisibility(View.GONE);
                    rl_mia_targa.setVisibility(View.VISIBLE);

                }
                else if(v.getId()==rb.getId()){
                    rb.setChecked(false);
                    TargheContentManager.setPreferredTarga(getActivity(),tv_title.getText().toString());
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
         * The add row after the last plate: its icon toggles the form, its button saves a plate
         * and a tap on the row opens the form.
         */
        public class AggiungiTargheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView tv_title, tv_description;
            private EditText et_targa,et_description;
            private RelativeLayout rl_add_targa;
            private Button b_aggiungi;
            private ImageView iv;

            public AggiungiTargheViewHolder(View itemView) {
                super(itemView);

                tv_title = ((TextView) itemView.findViewById(R.id.tv_title));
                tv_description = ((TextView) itemView.findViewById(R.id.tv_description));
                et_targa = ((EditText) itemView.findViewById(R.id.et_targa));
                et_description =((EditText) itemView.findViewById(R.id.et_description));
                rl_add_targa = (RelativeLayout) itemView.findViewById(R.id.rl_aggiungi_targa_submenu);
                b_aggiungi = (Button) itemView.findViewById(R.id.b_aggiungi);
                iv = ((ImageView) itemView.findViewById(R.id.iv));
                b_aggiungi.setOnClickListener(this);
                if (iv != null) {
                    iv.setOnClickListener(this);
                }
                itemView.setOnClickListener(this);
            }

            public TextView getTvTitle() {
                return this.tv_title;
            }

            public TextView getTvDescription() {
                return this.tv_description;
            }
            public EditText getEtTarga() {
                return this.et_targa;
            }
            public EditText getEtDescription() {
                return this.et_description;
            }

            public ImageView getIv() {
                return this.iv;
            }

            @Override
            public void onClick(final View v) {
                // The icon toggles the form both ways and swaps between the close and add
                // drawables to match.
                if (v.getId() == R.id.iv) {
                    if (rl_add_targa.getVisibility() == View.GONE){
                        ((ImageView) v).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    }else{
                        ((ImageView) v).setBackgroundResource(R.drawable.ico_add_cccccc);
                        rl_add_targa.setVisibility(View.GONE);
                    }
                } else if (v.getId() == R.id.b_aggiungi){
                    // Unlike the form in setTargheView, plate and description are stored as typed,
                    // with no case change, and an empty description is stored as an empty string
                    // rather than null.
                    if(et_targa.getText()!=null && et_targa.getText().length()!=0){
                        String description= et_description.getText()!=null ? et_description.getText().toString() : null;
                        TargheContentManager.addNewTarga(getActivity(),new ParcheggiFragment.Targhe(et_targa.getText().toString(),description));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            IBinder binder = view.getRootView().getWindowToken();
                            imm.hideSoftInputFromInputMethod(binder, 0);
                            imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
                            imm.hideSoftInputFromInputMethod(et_targa.getWindowToken(), 0);
                            imm.hideSoftInputFromInputMethod(et_description.getWindowToken(), 0);
                        }
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        // The next line resets the add icon through the button's grandparent, so
                        // b_aggiungi must sit two levels below a view that contains iv.
                        et_targa.setText(null);
                        ((View)v.getParent().getParent()).findViewById(R.id.iv).setBackgroundResource(R.drawable.ico_add_cccccc);
                        et_description.setText(null);
                        // The current focus, when there is one, is cleared too.
                        if (view != null) view.clearFocus();
                        et_targa.clearFocus();
                        et_description.clearFocus();
                        // Only the form is hidden; the add row itself stays in the list.
                        rl_add_targa.setVisibility(View.GONE);
                    } else{
                        // With no plate text the toast shows and the method returns early, so
                        // clickListener is not told of this click.
                        Toast.makeText(rl_add_targa.getContext(), "Inserisci il numero di targa", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // A tap on the row itself only opens the form, never closes it.
                    if (rl_add_targa.getVisibility() == View.GONE){
                            ((ImageView) v.findViewById(R.id.iv)).setBackgroundResource(R.drawable.ico_close_cccccc);
                        rl_add_targa.setVisibility(View.VISIBLE);
                    }
                }
                // Icon, button and row clicks that reach here are passed on; clickListener only
                // logs them.
                clickListener.onItemClick(getAdapterPosition(), v);
            }

            @Override
            public boolean onLongClick(View v) {
                clickListener.onItemLongClick(getAdapterPosition(), v);
                return false;
            }
        }
    }
}

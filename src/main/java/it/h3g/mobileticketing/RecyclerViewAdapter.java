/*
 * Shows a list of Element rows as menu cards and turns a tap on a card into navigation. Each row
 * shows only the first card of its element: its title in the style given by getFontStyle, its
 * background color, and its background image loaded by Glide while a progress bar spins. The
 * card's action launch and mode strings are stored as tags on the image view, and the click
 * listener reads them back to open an internal fragment or a web page. rowsWithSpan gives each
 * position's column span, and the span picks the fallback drawable used when an image cannot be
 * loaded.
 */
package it.h3g.mobileticketing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.ixretro.model.welcomeapp.Card;
import it.ixretro.model.welcomeapp.Element;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.fragments.EntertainmentFragment;
import it.h3g.mobileticketing.fragments.ParcheggiFragment;
import it.h3g.mobileticketing.fragments.SceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SostaConRicaricaFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.ZtlFragment;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.Utils;

import java.util.List;
import java.util.Map;

class RecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    private Context context;
    private List<Element> objects;
    /**
     * Maps each adapter position to the number of grid columns its card spans; only the value 1 is
     * told apart from any other span here.
     */
    private Map<Integer, Integer> rowsWithSpan;

    public RecyclerViewAdapter(Context context, List<Element> objects, Map<Integer,Integer> rowsWithSpan){
        this.context = context;
        this.objects = objects;
        this.rowsWithSpan = rowsWithSpan;
    }

    /**
     * Picks the fallback drawable for a failed image: a span of 1 gives card_1cols and any other
     * span gives card_2cols. The position must be a key of rowsWithSpan, because its value is
     * unboxed directly.
     */
    private int getImageDefaultResourceId(int position){

        int drawableResId;

        if(rowsWithSpan.get(position).intValue()==1){

            drawableResId = R.drawable.card_1cols;

        }else{

            drawableResId = R.drawable.card_2cols;

        }

        return drawableResId;

    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing false for attachToRoot inflates with the parent's layout params without adding
        // the view, since RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_card_view_menu, parent, false);

        // On API 21 and above the card is flattened and the indeterminate spinner is tinted with
        // colorPrimary; older versions keep the layout's own look.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            view.findViewById(R.id.cv).setElevation(0.0f);
            ((ProgressBar) view.findViewById(R.id.pb)).setIndeterminate(true);
            ((ProgressBar) view.findViewById(R.id.pb)).setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
            ((ProgressBar) view.findViewById(R.id.pb)).getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context,R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // Only the first card of each element is bound, so getCards() must hold at least one card.
        // The style from getFontStyle is applied over the view's current typeface.
        holder.getTv().setTypeface(holder.getTv().getTypeface(),getFontStyle(objects.get(position).getCards().get(0).getTitle().getFontStyle()));
        holder.getTv().setText(objects.get(position).getCards().get(0).getTitle().getText());

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // color must be a form it accepts, such as "#RRGGBB".
        if(objects.get(position).getCards().get(0).getBackground().getColor()!=null && !objects.get(position).getCards().get(0).getBackground().getColor().equals("")){

            holder.getIv().setBackgroundColor(Color.parseColor(objects.get(position).getCards().get(0).getBackground().getColor()));

        }else{

            // Clearing the background keeps a recycled holder from showing the color of the card
            // it held before.
            holder.getIv().setBackground(null);

        }

        // With no image the view keeps only the background color: the image and any request still
        // loading of the card the recycled holder showed before are cleared, with its progress bar.
        if(objects.get(position).getCards().get(0).getBackground().getImage()!=null && !objects.get(position).getCards().get(0).getBackground().getImage().equals("")){

            // The image path is turned into a full URL by Utils.buildAssetUrl, and the span of
            // this position chooses the fallback drawable.
            loadImageIntoImageViewWithGlide(holder.getIv(),holder.getPb(), Utils.buildAssetUrl(context,objects.get(position).getCards().get(0).getBackground().getImage()),getImageDefaultResourceId(position));

        }else{

            Glide.clear(holder.getIv());
            holder.getPb().setVisibility(View.GONE);

        }

        // The action is kept on the view itself, so the shared listener reads the values bound to
        // this holder at tap time and not a captured position. String resource ids serve as unique
        // tag keys.
        holder.getIv().setTag(R.string.action_launch,objects.get(position).getCards().get(0).getAction().getLaunch());
        holder.getIv().setTag(R.string.action_mode,objects.get(position).getCards().get(0).getAction().getMode());

        holder.getIv().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Mode "internal" opens an app fragment and "URL" opens a web page, both matched
                // without regard to case; any other mode does nothing. The tag must not be null,
                // because equalsIgnoreCase is called on it directly.
                if (((String) view.getTag(R.string.action_mode)).equalsIgnoreCase("internal")) {

                    Bundle bundle = new Bundle();
                    Class fragmentClass = null;
                    boolean openModule = false;

                    // The four city-based modules all open SceltaCittaFragment and pass the target
                    // fragment's class name under "class". Parking recharge opens directly with an
                    // empty bundle. Trenitalia only shows a "no function" alert, and an unknown
                    // launch leaves openModule false, so nothing opens.
                    if(((String) view.getTag(R.string.action_launch)).equalsIgnoreCase(Constants.SERVICES_ACTION.OPEN_TICKET.toString())){

                        bundle.putString("class", TrasportiUrbaniFragment.class.getName());
                        fragmentClass = SceltaCittaFragment.class;
                        openModule = true;

                    }else if (((String) view.getTag(R.string.action_launch)).equalsIgnoreCase(Constants.SERVICES_ACTION.OPEN_PARKING.toString())) {

                        bundle.putString("class", ParcheggiFragment.class.getName());
                        fragmentClass = SceltaCittaFragment.class;
                        openModule = true;

                    } else if (((String) view.getTag(R.string.action_launch)).equalsIgnoreCase(Constants.SERVICES_ACTION.OPEN_ZTL.toString())) {

                        bundle.putString("class", ZtlFragment.class.getName());
                        fragmentClass = SceltaCittaFragment.class;
                        openModule = true;

                    } else if (((String) view.getTag(R.string.action_launch)).equalsIgnoreCase(Constants.SERVICES_ACTION.OPEN_ENTERTAINMENT.toString())) {

                        bundle.putString("class", EntertainmentFragment.class.getName());
                        fragmentClass = SceltaCittaFragment.class;
                        openModule = true;

                    } else if (((String) view.getTag(R.string.action_launch)).equalsIgnoreCase(Constants.SERVICES_ACTION.OPEN_PARKING_RECHARGE.toString())) {

                        fragmentClass = SostaConRicaricaFragment.class;
                        openModule = true;

                    } else if (((String) view.getTag(R.string.action_launch)).equalsIgnoreCase(Constants.SERVICES_ACTION.OPEN_TRENITALIA.toString())) {

                        openModule = false;

                        Utils.showAlert(context,context.getString(R.string.alert_title_no_function),context.getString(R.string.alert_message_no_function));

                    }

                    if (openModule) {

                        // The anonymous listener below can capture only final locals, hence these
                        // copies.
                        final Bundle finalBundle = bundle;
                        final Class finalFragmentClass = fragmentClass;

                        // When the services have not been loaded yet, the spinner is shown and the
                        // services are fetched first; the fragment opens only on success, and an
                        // error hides the spinner and shows the server's message.
                        if (ServicesContentManager.getServices() == null) {
                            ((MainActivity)(context)).pbVisibility(View.VISIBLE);
                            RestApiManager.getInstance(context).goquickV2ServicesGet(new RestApiManager.RestApiManagerListener() {
                                @Override
                                public void onSuccess(Object responseData, String tag) {
                                    GoQuickApplication.getCurrentCommunicationActivityListener().openFragment(finalFragmentClass, finalBundle);
                                }
                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    ((MainActivity)(context)).pbVisibility(View.GONE);
                                    Utils.showAlert(context, null, errorMessage);
                                }
                            });

                        } else {

                            GoQuickApplication.getCurrentCommunicationActivityListener().openFragment(fragmentClass, bundle);

                        }
                    }

                } else if(((String) view.getTag(R.string.action_mode)).equalsIgnoreCase("URL")){

                    // In URL mode the launch string is an asset path, built into a full URL and
                    // opened in the web fragment, with the spinner shown before the launch.
                    GoQuickApplication.getCurrentCommunicationActivityListener().setPbVisibility(View.VISIBLE);
                    GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(context,((String) view.getTag(R.string.action_launch))),null);


                }

            }
        });




    }

    /**
     * Maps "bold", "italic" and "bold_italic", ignoring case, to Typeface constants; null, empty
     * or any other text gives 0, which equals Typeface.NORMAL. For example, "Bold" gives
     * Typeface.BOLD and "underline" gives 0.
     */
    private int getFontStyle(String fontStyle){


        if(fontStyle!=null && !fontStyle.equals("")){

            if(fontStyle.equalsIgnoreCase("bold")){

                return Typeface.BOLD;


            }else if(fontStyle.equalsIgnoreCase("italic")){

                return Typeface.ITALIC;

            }else if(fontStyle.equalsIgnoreCase("bold_italic")){

                return Typeface.BOLD_ITALIC;

            }else{

                return 0;

            }


        }else{

            return 0;
        }



    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows rather than throwing.
        return objects != null ? objects.size() : 0;
    }

    /**
     * Shows the progress bar and loads url as a Bitmap into iv with a transparent placeholder; the
     * listener hides the bar on both success and failure. Both branches of the size check build
     * the same request.
     */
    private void loadImageIntoImageViewWithGlide(final ImageView iv, final ProgressBar pb, final String url, final int errorResourceId){

        Log.d("", "iv.getHeight() > 0 && iv.getWidth() > 0 " + iv.getHeight() + ", " + iv.getWidth());


        if(iv.getHeight() > 0 && iv.getWidth() > 0){
            pb.setVisibility(View.VISIBLE);

            Glide.with(context).load(url).asBitmap().
                    placeholder(R.color.colorTransparent).
                    listener(new RequestListener<String, Bitmap>() {

                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                            // On failure the last path segment, cut at its first dot, is looked up
                            // as a bundled drawable: ".../img/card_bus.png" gives "card_bus".
                            // getIdentifier returns 0 when no such drawable exists, and
                            // errorResourceId is used in that case.
                            pb.setVisibility(View.GONE);

                            try{

                                // fall back to a bundled drawable named like the remote file
                                String splitURL[] = url.split("/");
                                String fileName = splitURL[splitURL.length-1];
                                fileName = fileName.substring(0,fileName.indexOf("."));
                                int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());

                                if(resId!=0){

                                    iv.setBackgroundResource(resId);

                                }else{

                                    iv.setBackgroundResource(errorResourceId);

                                }

                                // Returning false lets Glide go on with its own failure handling
                                // on the target.
                                return false;

                            }catch(Exception ex){
                                // A file name without a dot makes indexOf return -1 and substring
                                // throw; the catch leaves the view without any fallback drawable.
                                return false;
                            }

                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide place the bitmap into the view as usual.
                            pb.setVisibility(View.GONE);
                            return false;
                        }
                    }).

                    into(iv);

        }else{

            pb.setVisibility(View.VISIBLE);

            Glide.with(context).load(url).asBitmap().
                    placeholder(R.color.colorTransparent).
                    listener(new RequestListener<String, Bitmap>() {

                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                            pb.setVisibility(View.GONE);

                            try{

                                // fall back to a bundled drawable named like the remote file
                                String splitURL[] = url.split("/");
                                String fileName = splitURL[splitURL.length-1];
                                fileName = fileName.substring(0,fileName.indexOf("."));
                                int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());

                                if(resId!=0){

                                    iv.setBackgroundResource(resId);

                                }else{

                                    iv.setBackgroundResource(errorResourceId);

                                }

                                return false;

                            }catch(Exception ex){
                                return false;
                            }

                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            pb.setVisibility(View.GONE);
                            return false;
                        }
                    }).

                    into(iv);


        }

    }

    @Override
    public long getItemId(int position){
        // The id is simply the position, so it does not follow an element when the list changes.
        return position;
    }

}

/*
 * Shows the cards of the first Element in the list as header tiles, each with a background color,
 * a background image, a title and an action. The image is fetched with Glide while a progress bar
 * spins; the bar is hidden on success or failure. A failed load falls back to a drawable named
 * after the URL's file name. A click reads the card's action from tags on the image view and
 * routes it through GoQuickApplication's current activity listener: a "URL" mode opens a web
 * fragment, and the news launch value opens NotificheDetailFragment.
 */
package it.h3g.mobileticketing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.ixretro.model.welcomeapp.Card;
import it.ixretro.model.welcomeapp.Element;
import it.h3g.mobileticketing.fragments.NotificheDetailFragment;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.Utils;

import java.util.List;

class HeaderRecyclerViewAdapter extends RecyclerView.Adapter<HeaderRecyclerViewAdapter.ViewHolder> {
    /**
     * Only element 0 is ever read; its card list decides both the item count and the card bound at
     * each position.
     */
    private List<Element> objects;
    private Context context;

    public HeaderRecyclerViewAdapter(Context mContext, List<Element> mObjects) {
        context = mContext;
        objects = mObjects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.layout_header_view_menu, parent, false);

        // setElevation and setIndeterminateTintMode exist only from Lollipop on, so older devices
        // keep the layout's default shadow and spinner look.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Do something for lollipop and above versions
            final View cardView = view.findViewById(R.id.cv);
            // Zero elevation removes the card's shadow.
            cardView.setElevation(0);

            ((ProgressBar) view.findViewById(R.id.pb)).setIndeterminate(true);
            ((ProgressBar) view.findViewById(R.id.pb)).setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
            ((ProgressBar) view.findViewById(R.id.pb)).getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary2), PorterDuff.Mode.MULTIPLY);
        }

        return new HeaderRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        //IMPOSTO IL COLORE CHE CI INDICA L'API
        if (objects.get(0).getCards().get(position).getBackground().getColor() != null && !objects.get(0).getCards().get(position).getBackground().getColor().equals("")) {
            holder.getIv().setBackgroundColor(Color.parseColor(objects.get(0).getCards().get(position).getBackground().getColor()));
        } else {
            holder.getIv().setBackground(null);
        }

        //IMMAGINE DI SFONDO DELL'IMAGEVIEW
        if (objects.get(0).getCards().get(position).getBackground().getImage() != null && !objects.get(0).getCards().get(position).getBackground().getImage().equals("")) {
            // The card's image path goes through Utils.buildAssetUrl before loading, and the same
            // helper is used for URL actions on click.
            final String urlImage = Utils.buildAssetUrl(context, objects.get(0).getCards().get(position).getBackground().getImage());
            loadImageIntoImageViewWithGlide(holder.getIv(), holder.getPb(), urlImage);
        } else {
            // A recycled holder drops the image, and any request still loading, of its last card.
            Glide.clear(holder.getIv());
            holder.getPb().setVisibility(View.GONE);
        }

        //MODIFICO IL COLORE DELLA SCRITTA SULLA BASE DEL COLORE PASSATO DALL'API
        if (objects.get(0).getCards().get(position).getTitle().getColor() != null && !objects.get(0).getCards().get(position).getTitle().getColor().equals("")) {
            holder.getTv().setTextColor(Color.parseColor(objects.get(0).getCards().get(position).getTitle().getColor()));
        }
        holder.getTv().setText(objects.get(0).getCards().get(position).getTitle().getText());

        // The action is stored on the view under resource-id keys rather than captured in the
        // listener, so the click reads the values of the card bound at click time.
        holder.getIv().setTag(R.string.action_launch, objects.get(0).getCards().get(position).getAction().getLaunch());
        holder.getIv().setTag(R.string.action_mode, objects.get(0).getCards().get(position).getAction().getMode());

        holder.getIv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tags are cast to String and compared ignoring case; a null mode or launch
                // value throws NullPointerException. Any value that matches neither branch makes
                // the click do nothing.
                if (((String) v.getTag(R.string.action_mode)).equalsIgnoreCase("URL")) {
                    // The progress indicator is shown before the web fragment is launched.
                    GoQuickApplication.getCurrentCommunicationActivityListener().setPbVisibility(View.VISIBLE);
                    String address = (String) v.getTag(R.string.action_launch);
                    final String urlToLoad = Utils.buildAssetUrl(context, address);
                    GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(urlToLoad, null);
                } else if (((String) v.getTag(R.string.action_launch)).equalsIgnoreCase(Constants.SERVICES_ACTION.OPEN_GOQUICK_NEWS.toString())) {
                    Bundle b = new Bundle();
                    // The fragment gets an empty bundle, so it receives no arguments.
                    GoQuickApplication.getCurrentCommunicationActivityListener().openFragment(NotificheDetailFragment.class, b);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null or empty or when the first element has no cards.
        return objects != null && !objects.isEmpty() && objects.get(0).getCards() != null ? objects.get(0).getCards().size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Loads the URL as a bitmap with a transparent placeholder and shows the progress bar until
     * one of the two callbacks hides it.
     */
    private void loadImageIntoImageViewWithGlide(final ImageView iv, final ProgressBar pb, final String url) {

        Log.d("", "iv.getHeight() > 0 && iv.getWidth() > 0 " + iv.getHeight() + ", " + iv.getWidth());

        if (iv.getHeight() > 0 && iv.getWidth() > 0) {
            pb.setVisibility(View.VISIBLE);
            Glide.with(context).load(url).asBitmap().placeholder(R.color.colorTransparent).listener(new RequestListener<String, Bitmap>() {

                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    pb.setVisibility(View.GONE);

                    try {
                        // Fallback image: the last path segment with everything from its first dot
                        // removed names a drawable, e.g. ".../img/banner.png" gives "banner".
                        // getIdentifier returns 0 if there is no such drawable. A name without a
                        // dot makes substring throw, and that exception is caught.
                        String fileName = url.split("/")[url.split("/").length - 1];
                        int resourceId = context.getResources().getIdentifier(fileName.substring(0, fileName.indexOf(".")), "drawable", context.getPackageName());
                        iv.setBackgroundResource(resourceId);
                    } catch (Exception ex) {
                    }

                    // Returning false lets Glide carry on with its own failure handling of the
                    // target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    pb.setVisibility(View.GONE);

                    return false;
                }
            }).into(iv);
        } else {
            pb.setVisibility(View.VISIBLE);
            Glide.with(context).load(url).asBitmap().placeholder(R.color.colorTransparent).listener(new RequestListener<String, Bitmap>() {

                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    pb.setVisibility(View.GONE);

                    try {
                        String fileName = url.split("/")[url.split("/").length - 1];
                        int resourceId = context.getResources().getIdentifier(fileName.substring(0, fileName.indexOf(".")), "drawable", context.getPackageName());
                        iv.setBackgroundResource(resourceId);
                    } catch (Exception ex) {
                    }

                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    pb.setVisibility(View.GONE);
                    return false;
                }
            }).into(iv);
        }
    }

    /**
     * Looks up the three child views once per holder so that binding does not repeat the
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv;
        private final TextView tv;
        private final ProgressBar pb;

        public ViewHolder(View view) {
            super(view);

            iv = (ImageView) view.findViewById(R.id.iv);
            tv = (TextView) view.findViewById(R.id.tv);
            pb = (ProgressBar) view.findViewById(R.id.pb);
        }

        public ImageView getIv() {
            return iv;
        }

        public TextView getTv() {
            return tv;
        }

        public ProgressBar getPb() {
            return pb;
        }
    }
}

/*
 * Shows the detail of a notification: a heading stamped with the current time and, when the home
 * content's first element is a banner with cards, that card's background image loaded into the top
 * image view. onViewCreated passes the inflated view to setReferences, which finds the views and
 * starts the image load, and onResume relabels the activity's custom action bar.
 */
package it.h3g.mobileticketing.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.ixretro.model.welcomeapp.Home;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.HomeContentManager;
import it.h3g.mobileticketing.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificheDetailFragment extends Fragment {

    /**
     * Set by setReferences; imageView is both the image load target and the view the fallback
     * drawable goes into.
     */
    private ImageView imageView;
    private TextView tv_title, tv_subtitle, tv_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.notifiche_detail_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setReferences(view);
    }

    @Override
    public void onResume() {
        // Each time the screen comes back, the custom action bar view gets this screen's title and
        // a visible back icon; the host must be an AppCompatActivity whose action bar has a custom
        // view holding tv_title and iv_back.
        super.onResume();

        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(getString(R.string.notifiche_detail_title));

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    public void setReferences(View v){
        imageView = (ImageView)v.findViewById(R.id.iv);

        // The heading is the time the view is built, as hour:minute then day/month/year, not a
        // time carried by the notification.
        String date_n = new SimpleDateFormat("HH:mm - dd/MM/yyyy").format(new Date());
        tv_title = (TextView)v.findViewById(R.id.tv_title);
        tv_title.setText(date_n);
        tv_subtitle = (TextView)v.findViewById(R.id.tv_subtitle);
        tv_text = (TextView)v.findViewById(R.id.tv_text);

        // May be null when no home content is loaded; that case takes the else branch below.
        Home home = HomeContentManager.getHome();

        if (home != null && home.getElements() != null) {
            // Only the first element counts, and only when its mode is exactly "BANNER" and it has
            // a card; any other content leaves the image as the layout sets it.
            if (home.getElements().size() > 0 && home.getElements().get(0).getMode().equals("BANNER")
                    && !home.getElements().get(0).getCards().isEmpty()) {
                // The URL comes from the first card of that element.
                Glide.
                        with(getActivity()).
                        load(Utils.buildAssetUrl(getActivity(), home.getElements().get(0).getCards().get(0).getBackground().getImage())).
                        asBitmap().
                        placeholder(R.color.colorTransparent).
                        listener(new RequestListener<String, Bitmap>() {
                            // On a failed load the fallback drawable is set and then the view is
                            // hidden, so nothing shows in its place.
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                imageView.setImageResource(R.drawable.banner_autopromozionale);
                                imageView.setVisibility(View.GONE);
                                // Returning false leaves Glide's own failure handling to run after
                                // this callback.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide put the bitmap into imageView as
                                // usual.
                                return false;
                            }
                        }).
                        into(imageView);
            }
        } else {
            // With no home or no element list, the bundled banner is shown and nothing is loaded.
            imageView.setImageResource(R.drawable.banner_autopromozionale);
        }
    }
}

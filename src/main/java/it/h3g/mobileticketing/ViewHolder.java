package it.h3g.mobileticketing;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holder of one menu card (layout_card_view_menu): the card image, its title and the progress bar
 * shown while the image loads.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final ImageView iv;
    private final TextView tv;
    private final ProgressBar pb;

    /**
     * The three views are looked up once here, so binding a recycled card does not search its
     * layout again.
     */
    public ViewHolder(View view) {
        super(view);

        // These ids must exist in the card layout with these widget types. A missing id leaves the
        // field null, and a different type makes the cast throw.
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

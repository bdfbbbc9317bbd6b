/*
 * Adapts an array of MenuObject items to grid cells, each inflated from the card layout and
 * showing the item's message on the item's background color. Recycled views are reused, and every
 * bind overwrites their text, color and layout params.
 */
package it.h3g.mobileticketing;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class GridViewAdapter extends BaseAdapter {
    private Context context;
    private MenuObject[] objects;
    /**
     * List of adapter positions meant to span two columns; it is read only by the span lookup
     * built in getView.
     */
    private List<Integer> rowsWithSpan;

    public GridViewAdapter(Context context, MenuObject[] objects, List<Integer> rowsWithSpan) {
        this.context = context;
        this.objects = objects;
        this.rowsWithSpan = rowsWithSpan;
    }

    @Override
    public int getCount() {
        // The count and the positions come straight from the array, so getItem(i) and getItemId(i)
        // expect 0 <= i < objects.length.
        return objects.length;
    }

    @Override
    public Object getItem(int i) {
        return objects[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled view skips inflation; the lines below reset every field, so it never shows
        // the previous item's text or color.
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.layout_card_view_menu, viewGroup, false);
        }

        final TextView textView = (TextView) view.findViewById(R.id.tv);
        textView.setText(objects[i].getMessage());
        view.setBackgroundColor(objects[i].getColor());

        // Create the AbsListView.LayoutParams for the view


        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );


        // The lookup gives span 2 to any position listed in rowsWithSpan and span 1 to the rest,
        // e.g. with [0, 3], position 3 gives 2 and position 1 gives 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                return rowsWithSpan.contains(position) ? 2 : 1;
            }
        });

        // Set the layout parameters for view

        view.setLayoutParams(layoutParams);

        return view;
    }

}

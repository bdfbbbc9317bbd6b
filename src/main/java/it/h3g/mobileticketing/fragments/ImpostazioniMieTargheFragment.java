/*
 * Shows the user's saved targhe in a swipeable list, lets them add a new one and swipe a row to
 * delete it, with all reads and writes going through TargheContentManager. onViewCreated first
 * builds the list and its Adapter in setReferences, then creates the change listener and the
 * add-button handler. onResume registers that listener under the class's simple name and onPause
 * removes it, so the list refreshes only while the fragment is resumed. Adding or deleting never
 * touches the Adapter directly; the list updates when TargheContentManager calls the listener,
 * which makes the Adapter reload its data.
 */
package it.h3g.mobileticketing.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.contentmanager.observables.ITargheContentManagerObservable;
import it.h3g.mobileticketing.utils.Utils;

import java.util.List;

public class ImpostazioniMieTargheFragment extends Fragment {

    /**
     * Created in onViewCreated and registered in onResume, so registration depends on
     * onViewCreated having run first, which the fragment lifecycle guarantees.
     */
    private ITargheContentManagerObservable listenerTarghe;

    private SwipeMenuListView listview;
    /**
     * Built in setReferences; the listener calls its notifyThatDataSetChanged so it reloads from
     * TargheContentManager instead of keeping a stale copy.
     */
    private Adapter adapter;
    private RecyclerView rv_targhe;

    public ImpostazioniMieTargheFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mie_targhe_impostazioni_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the listener and click handler are created, since both read listview and
        // adapter.
        setReferences(view);

        // Filters events by comparing the name with "Targhe", and does nothing until setReferences
        // has given the list an adapter.
        listenerTarghe = new ITargheContentManagerObservable() {
            @Override
            public void onContentChange(@Nullable String eventName) {
                if (eventName != null && eventName == "Targhe" && listview.getAdapter() != null) {
                    adapter.notifyThatDataSetChanged();
                }
            }
        };

        // A targa is required and the description is optional. The targa is saved in upper case,
        // so "ab123cd" is stored as "AB123CD". The list is not refreshed here; that happens when
        // TargheContentManager notifies listenerTarghe.
        view.findViewById(R.id.b_aggiungi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText et_targa = (EditText) view.findViewById(R.id.et_targa);
                if (et_targa.getText() == null || et_targa.getText().length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.alert_message_no_targa_inserted), Toast.LENGTH_SHORT).show();
                } else {

                    EditText et_description = (EditText) view.findViewById(R.id.et_description);

                    // Stays null when the field is empty, so the saved entry has no description
                    // and the Adapter hides that row's description view.
                    String s_description = null;
                    if (et_description.getText() != null && et_description.getText().length() > 0) {
                        s_description = et_description.getText().toString();
                    }

                    //save targa
                    TargheContentManager.addNewTarga(getActivity(), new ParcheggiFragment.Targhe(et_targa.getText().toString().toUpperCase(), s_description));

                    //close keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus returns null when nothing has focus, so the keyboard is
                    // hidden through the root view's window token only when a focused view exists.
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromInputMethod(currentFocus.getRootView().getWindowToken(), 0);
                    }
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    //cleanup editText fields
                    et_targa.setText("");
                    et_description.setText("");
                    et_targa.clearFocus();
                    et_description.clearFocus();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(getResources().getString(R.string.tv_mie_targhe));

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);

        // onPause removes the listener with the same key, so both calls must build the string the
        // same way.
        TargheContentManager.addListener(ImpostazioniMieTargheFragment.class.getSimpleName(), listenerTarghe);
    }

    @Override
    public void onPause() {
        super.onPause();
        TargheContentManager.removeListener(ImpostazioniMieTargheFragment.class.getSimpleName());
    }

    public void setReferences(View view) {

        listview = (SwipeMenuListView) view.findViewById(R.id.smlv);
        rv_targhe = (RecyclerView) view.findViewById(R.id.rv_targhe);

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(R.color.colorRedDelete);
                // set item width
                deleteItem.setWidth((int) Utils.dp2px(getActivity(), 64));
                // set a icon
                deleteItem.setIcon(R.drawable.ico_trash);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listview.setMenuCreator(creator);

        // The Adapter's field initializer reads the targhe through getActivity(), so it has to be
        // created while the fragment is attached, which is true in onViewCreated.
        adapter = new Adapter();
        listview.setAdapter(adapter);

        // Rows reveal the single delete item, 64 dp wide, when swiped to the left.
        listview.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        // The entry to delete is looked up by the swiped row's position. The row disappears only
        // after TargheContentManager notifies listenerTarghe and the Adapter reloads.
        listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // delete the targa of the swiped row
                TargheContentManager.deleteTarga(getActivity(), (ParcheggiFragment.Targhe) listview.getAdapter().getItem(position));
                return false;
            }
        });
    }

    /**
     * Shows each targa's title and, when it has one, its description, working from a list it
     * caches from TargheContentManager.
     */
    class Adapter extends BaseAdapter {

        /**
         * Loaded once when the Adapter is built; only notifyThatDataSetChanged reloads it.
         * getCount and getItem treat a null list as empty.
         */
        private List<ParcheggiFragment.Targhe> targhe = TargheContentManager.getTarghe(getActivity());
        /**
         * Makes setMaxHeight resize the list only once per data load; resetting it on reload means
         * the new item count is measured again.
         */
        private boolean resized = false;

        public Adapter() {
        }

        /**
         * The flag is reset and the list reloaded before notifying, so the redraw and setMaxHeight
         * both see the new data.
         */
        public void notifyThatDataSetChanged() {
            resized = false;
            targhe = TargheContentManager.getTarghe(getActivity());
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return targhe == null ? 0 : targhe.size();
        }

        @Override
        public Object getItem(int position) {
            return targhe != null ? targhe.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift after a deletion.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // A recycled row keeps its previous state, which is why the description visibility
            // below is set in both directions.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.targhe_list_item_layout, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.tv_title)).setText(targhe.get(position).getTitle());
            // The description shows only when it is non-null and non-empty; otherwise it is set to
            // GONE so the row collapses to the title.
            if (targhe.get(position).getDescription() != null && !targhe.get(position).getDescription().isEmpty()) {
                if (convertView.findViewById(R.id.tv_description).getVisibility() == View.GONE) {
                    convertView.findViewById(R.id.tv_description).setVisibility(View.VISIBLE);
                }
                ((TextView) convertView.findViewById(R.id.tv_description)).setText(targhe.get(position).getDescription());
            } else if (convertView.findViewById(R.id.tv_description).getVisibility() == View.VISIBLE) {
                convertView.findViewById(R.id.tv_description).setVisibility(View.GONE);
            }

            // Runs on every row bind, but the resized flag limits the work to once per data load.
            setMaxHeight();

            return convertView;
        }

        // with more than 3 items, limit the list height to about 3.2 rows
        private void setMaxHeight() {
            try {
                // With three or fewer entries the list keeps its layout height. With five entries
                // and a row measuring 100 px, the list becomes 320 px tall.
                if (getCount() > 3) {
                    if (!resized) {
                        View item = null;
                        Log.d("TargheRecyclerViewAdapt", "setMaxHeight " + listview.getFirstVisiblePosition());

                        // Takes the first attached child. If none is attached yet, item stays
                        // null, the exception is caught and logged, and resized stays false, so a
                        // later bind tries again.
                        for (int i = 0; i < listview.getCount(); i++) {
                            if (listview.getChildAt(i) != null) {
                                item = listview.getChildAt(i);
                                break;
                            }
                        }

                        // Zero is MeasureSpec UNSPECIFIED, so the row reports its natural height
                        // regardless of its parent.
                        item.measure(0, 0);
                        // The cast truncates, so a 101 px row gives 323 px (323.2 truncated).
                        int height = (int) (item.getMeasuredHeight() * 3.2);

                        // Replaces the list's layout params with RelativeLayout params, so the
                        // list's parent is expected to be a RelativeLayout.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        listview.setLayoutParams(lp);
                        resized = true;
                    }
                }
            } catch (Exception e) {
                Log.d("TargheRecyclerViewAdapt", "setMaxHeight exc: " + e);
            }
        }

    }
}

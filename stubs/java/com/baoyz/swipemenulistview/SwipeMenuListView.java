/*
 * Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
 * reachable from this project serves. Written for this project from the calls the app makes.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * ListView whose rows open a menu when swiped. The adapter given to setAdapter is wrapped: each
 * row is a horizontal LinearLayout holding the adapter's own row view and, beside it on the right,
 * the row's menu (one ImageView per SwipeMenuItem), hidden until the row is opened.
 *
 * A horizontal drag past the touch slop that ends toward the swipe direction opens the row it
 * started on; a drag the other way, or a touch on another row, closes it. At most one row is open.
 * A tap on a menu item calls the OnMenuItemClickListener with the row position, the row's menu and
 * the item index; the menu closes unless the listener returns true.
 *
 * getAdapter() returns the wrapper; its getItem, getItemId and getCount are the wrapped adapter's.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Rows open with a swipe toward the left, the menu showing on the right.
     */
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        /**
         * @return true to keep the menu open, false to close it
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int swipeDirection = DIRECTION_LEFT;
    private int openPosition = INVALID_POSITION;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The creator is asked for a menu whenever a row view is built, so it may be set before or
     * after the adapter.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    /**
     * DIRECTION_LEFT (the only direction the app uses): a leftward swipe opens, a rightward one
     * closes.
     */
    public void setSwipeDirection(int direction) {
        // Any value is stored as given. With -1 a rightward swipe opens a row, but the menu still
        // sits on its right, while the library's DIRECTION_RIGHT (-1) lays the menu out on the
        // left.
        this.swipeDirection = direction;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * Takes the gesture from a row's child (a clickable view inside the row) once it turns into a
     * horizontal swipe; the child then gets ACTION_CANCEL.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean wasSwiping = swiping;
        if (trackSwipe(ev)) {
            if (!wasSwiping) {
                startSwipe(ev);
            }
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasSwiping = swiping;
        if (trackSwipe(ev)) {
            if (!wasSwiping && swiping) {
                startSwipe(ev);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Cancels the list's own handling of the gesture (press state, pending click or long press)
     * and keeps parents from taking it over.
     */
    private void startSwipe(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Follows one gesture. Returns true for the events that belong to a swipe: the move that
     * starts it, the moves after it and the final up or cancel.
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                if (openPosition != INVALID_POSITION && downPosition != openPosition) {
                    closeMenu();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && downPosition != INVALID_POSITION) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    swiping = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                float dx = ev.getX() - downX;
                if (dx * swipeDirection < 0) {
                    openMenu(downPosition);
                } else if (downPosition == openPosition) {
                    closeMenu();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                swiping = false;
                return wasSwiping;
            default:
                return swiping;
        }
    }

    private void openMenu(int position) {
        if (menuCreator == null || position == INVALID_POSITION) {
            return;
        }
        openPosition = position;
        showOpenRow();
    }

    private void closeMenu() {
        openPosition = INVALID_POSITION;
        showOpenRow();
    }

    /**
     * Shows the menu of the open row, if it is on screen, and hides the others.
     */
    private void showOpenRow() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow) {
                ((MenuRow) child).showMenu();
            }
        }
    }

    private void onMenuItemClicked(int position, SwipeMenu menu, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(position, menu, index);
        if (!keepOpen) {
            closeMenu();
        }
    }

    /**
     * One list row: the wrapped adapter's view, and the menu beside it.
     */
    private class MenuRow extends LinearLayout {
        private View content;
        private LinearLayout menuView;
        private SwipeMenu menu;
        private int position = INVALID_POSITION;

        MenuRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int height = params != null ? params.height : LayoutParams.WRAP_CONTENT;
            addView(view, 0, new LayoutParams(0, height, 1f));
        }

        void bind(int position) {
            this.position = position;
            if (menu == null && menuCreator != null) {
                menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                menuView = buildMenuView(menu);
                addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            showMenu();
        }

        void showMenu() {
            if (menuView != null) {
                // The menu appears or disappears at once here. The library's row slides its
                // content with the finger and animates opening and closing.
                menuView.setVisibility(position != INVALID_POSITION && position == openPosition ? VISIBLE : GONE);
            }
        }

        private LinearLayout buildMenuView(final SwipeMenu menu) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                // Only the item's icon and background are shown here. The library also shows the
                // item's title text below the icon.
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageDrawable(item.getIcon());
                iv.setBackground(item.getBackground());
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClicked(position, menu, index);
                    }
                });
                int width = item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT;
                layout.addView(iv, new LayoutParams(width, LayoutParams.MATCH_PARENT));
            }
            return layout;
        }
    }

    /**
     * Hands every call to the app's adapter, and puts each of its row views into a MenuRow. A
     * recycled MenuRow gives its old row view back to the app's adapter as convertView.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.setContent(adapter.getView(position, row.content, parent));
            row.bind(position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}

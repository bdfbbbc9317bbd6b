package it.h3g.mobileticketing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Draws a row of dot page indicators below a horizontal RecyclerView, with the first visible
 * item's dot highlighted.
 */
class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {
    private int mIndicatorHeight = 48;
    private int mIndicatorItemPadding = 18;
    private int mIndicatorItemLength = 34;
    private int mActivePosition;
    private float mMarginTop;
    private float mScreenWidth;

    Paint mPaint = new Paint();
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    public LinePagerIndicatorDecoration(float density, float screenWidth, float marginTop) {
        //setto a livello logico le caratteristiche dei pallini
        mIndicatorItemLength = (int) (density * 6);
        mIndicatorHeight = mIndicatorItemLength;

        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mScreenWidth = screenWidth;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mActivePosition = 0;
        mMarginTop = marginTop;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves space under every item so the dots do not cover the content.
        outRect.bottom = mIndicatorHeight;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // center horizontally, calculate width and subtract half from center
        float totalLength = mIndicatorItemLength * parent.getAdapter().getItemCount();
        float paddingBetweenItems = Math.max(0, parent.getAdapter().getItemCount() - 1) * mIndicatorItemPadding;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // center vertically in the allotted space
        float indicatorPosY = parent.getHeight() - 10 - mIndicatorHeight / 2F;

        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, parent.getAdapter().getItemCount());

        // find active page (which should be highlighted)
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int currentItemPosition = layoutManager.findFirstVisibleItemPosition();
        // Nothing is highlighted while the list has no visible item.
        if (currentItemPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // find offset of active page (if the user is scrolling)
        View currentItemView = layoutManager.findViewByPosition(currentItemPosition);
        int left = currentItemView.getLeft();
        int width = currentItemView.getWidth();

        // on swipe the active item will be positioned from [-width, 0]
        // interpolate offset for smooth animation
        float progress = mInterpolator.getInterpolation(left * -1 / (float) width);

        mActivePosition = currentItemPosition;

        drawHighlights(c, indicatorStartX, indicatorPosY, currentItemPosition);
    }

    /**
     * Disegna tutti i pallini inattivi
     */
    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        // Imposto il colore
        mPaint.setColor(Color.parseColor("#E6E6E6"));

        //Calcolo la dimensione reale sullo schermo di un pallino
        float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

        //disegno i cerchi inattivi sulla base del numero di elementi
        float start = indicatorStartX;
        for (int i = 0; i < itemCount; i++) {
            c.drawCircle(start + (mIndicatorItemLength / 2), indicatorPosY, mIndicatorItemLength / 2, mPaint);
            start += itemWidth;
        }
    }

    /**
     * Disegna il pallino attivo
     */
    private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition) {
        // Imposto il colore
        mPaint.setColor(Color.parseColor("#808080"));

        //disegno pallino attivo
        float start = indicatorStartX + ((mIndicatorItemLength + mIndicatorItemPadding) * highlightPosition);
        c.drawCircle(start + (mIndicatorItemLength / 2), indicatorPosY, mIndicatorItemLength / 2, mPaint);
    }
}

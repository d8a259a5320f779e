package com.galraro.android.nada.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galraro.android.data.TunedTheme;
import com.galraro.android.nada.fragments.pager.CustomViewPager;
import com.galraro.android.util.Utils;

/**
 * Tab strip for a CustomViewPager: one tab per page, titled with the adapter's page title. A tap on
 * a tab selects its page; the selected tab is drawn in full colour with an underline that follows
 * the pager while it moves between pages.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 12;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int BORDER_HEIGHT_DIPS = 1;

    private final TabStrip tabStrip;
    private CustomViewPager viewPager;
    private int textColour;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Lets the tabs share the whole width when they fit.
        setFillViewport(true);

        // The colour is read once here; selectTab derives both the selected and the unselected
        // colour from it.
        textColour = TunedTheme.getInstance(context).getColourMainText();

        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds one tab per page of the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(CustomViewPager viewPager) {
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // The font is loaded once per call and shared by all the tabs.
        Typeface tabFont = Typeface.createFromAsset(getContext().getAssets(), "nadakita.ttf");
        int padding = (int) Utils.dpiToPixels(getContext(), TAB_PADDING_DIPS);

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(tabFont);
            tab.setAllCaps(true);
            tab.setSingleLine(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        // The tabs start with the current page selected, before any page event arrives.
        selectTab(viewPager.getCurrentItem());
        // This places the underline under the current page right away, without waiting for a
        // scroll event.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Full colour for the selected tab, half transparent for the others.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            // The AND clears every alpha bit except the top one, so an opaque colour becomes about
            // half transparent while its RGB stays the same: 0xFFEEEEEE gives 0x80EEEEEE.
            tab.setTextColor(i == position ? textColour : textColour & 0x80ffffff);
        }
    }

    /**
     * Scrolls so the tab at the position, moved on by the offset in pixels, is in view.
     */
    private void scrollToTab(int position, int positionOffset) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(position);
        // The tab's left edge, moved on by the offset, becomes the left edge of the visible area.
        scrollTo(selectedChild.getLeft() + positionOffset, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTab = tabStrip.getChildAt(position);
            // The offset is the fraction of the way to the next page, so the strip scrolls by the
            // same fraction of this tab's width: 0.5 across a 200 px tab scrolls 100 px past its
            // left edge.
            int extraOffset = selectedTab != null ? (int) (positionOffset * selectedTab.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The state is remembered so onPageSelected can tell a drag, which moves the underline
            // through onPageScrolled, from a jump.
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // Selected without a drag (a tab tap or setCurrentItem), so the underline jumps there.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            selectTab(position);
        }
    }

    /**
     * The row of tabs; draws the underline of the selected tab and a thin border along the bottom.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final Paint borderPaint = new Paint();
        private final int indicatorHeight;
        private final int borderHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default. Without this call, neither the underline nor
            // the border is drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);

            indicatorHeight = (int) Utils.dpiToPixels(context, INDICATOR_HEIGHT_DIPS);
            // This is at least 1 px, so the border still shows on screens where 1 dp is less than
            // a pixel and the cast would round it down to 0.
            borderHeight = Math.max(1, (int) Utils.dpiToPixels(context, BORDER_HEIGHT_DIPS));
            indicatorPaint.setColor(TunedTheme.getInstance(context).getColourBrandPrimary());
            borderPaint.setColor(TunedTheme.getInstance(context).getColourSeparator());
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();

            canvas.drawRect(0, height - borderHeight, getWidth(), height, borderPaint);

            // This skips drawing the underline while there are no tabs, or when the pager reports
            // a page with no matching tab.
            if (getChildCount() > 0 && selectedPosition < getChildCount()) {
                View selectedTab = getChildAt(selectedPosition);
                int left = selectedTab.getLeft();
                int right = selectedTab.getRight();

                // Moves the underline part way towards the next tab while the pager is between pages.
                if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                    View nextTab = getChildAt(selectedPosition + 1);
                    // This is linear interpolation between the two tabs. With an offset of 0.25, a
                    // left edge of 0 and a next left edge of 200, the underline starts at 50.
                    left = (int) (selectionOffset * nextTab.getLeft() + (1.0f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTab.getRight() + (1.0f - selectionOffset) * right);
                }

                canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
            }
        }
    }
}

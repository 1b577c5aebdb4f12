/*
 * Hosts child views in a ViewAnimator under a strip of up to mMaxTabCount tabs that it draws
 * itself across the top mTabHeight pixels. setShowTabs enlarges the top padding by the strip
 * height so the children are laid out below it. Touches inside the strip are intercepted from the
 * children and tracked as a press; lifting over the same enabled tab calls setCurrentTab, which
 * switches the displayed child, redraws the strip and notifies the listener with the new and
 * previous index. setLabels must be called before getTabEnabled or setTabEnabled, since it creates
 * the enabled array.
 */
package org.eltenix.filebox.dloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

public class DxTabHost extends ViewAnimator {
    public interface OnTabChangeListener {
        void onTabChanged(int currentTab, int prevTab);
    }

    private Paint mBackgroundPaint;
    private Paint mTabSeparatorPaint;
    private Paint mTabLabelPaint;
    private Paint mTabSelectedLabelPaint;
    private Paint mTabDisabledLabelPaint;
    private Paint mSelectedTabPaint;
    private Paint mTabBasePaint;
    private Paint mTabDisabledBasePaint;
    private Paint mPressedTabPaint;

    private float mTabHeight;
    private float mSelectedTabHeight;
    private float mTabBaseHeight;
    private float mTabFontSize;

    private String[] mTabLabels;
    private boolean[] mTabEnabled;
    private int mTabCount = 0;
    private int mCurrentTab = 0;
    /**
     * Index of the tab under an active press, or -1; onDraw highlights it and onTouchEvent uses it
     * to match the finger-up slot with the finger-down slot.
     */
    private int mPressedTab = -1;

    private int mMaxTabCount = 3;
    private boolean mShowTabs;
    /**
     * Captured after the superclass constructor has applied any padding from attributes, so
     * setShowTabs can add or remove the strip height without stacking it twice.
     */
    private int mOrigPaddingTop = getPaddingTop();

    private OnTabChangeListener mListener;

    public DxTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        mTabHeight = 45 * density;
        mSelectedTabHeight = 6 * density;
        mTabBaseHeight = 1.5f * density;
        mTabFontSize = 12 * scaledDensity;

        // Shows the strip by default, which pushes the children down by the tab height.
        setShowTabs(true);

        setupDrawPrimitives();
    }

    private void setupDrawPrimitives() {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);

        mTabLabelPaint = new Paint();
        mTabLabelPaint.setAntiAlias(true);
        mTabLabelPaint.setColor(Color.parseColor("#929292"));
        mTabLabelPaint.setTextSize(mTabFontSize);
        mTabLabelPaint.setTextAlign(Paint.Align.CENTER);
        mTabLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mTabSelectedLabelPaint = new Paint();
        mTabSelectedLabelPaint.setAntiAlias(true);
        mTabSelectedLabelPaint.setColor(Color.parseColor("#fdfdfd"));
        mTabSelectedLabelPaint.setTextSize(mTabFontSize);
        mTabSelectedLabelPaint.setTextAlign(Paint.Align.CENTER);
        mTabSelectedLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mTabDisabledLabelPaint = new Paint();
        mTabDisabledLabelPaint.setAntiAlias(true);
        mTabDisabledLabelPaint.setColor(Color.parseColor("#3c3c3c"));
        mTabDisabledLabelPaint.setTextSize(mTabFontSize);
        mTabDisabledLabelPaint.setTextAlign(Paint.Align.CENTER);
        mTabDisabledLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mSelectedTabPaint = new Paint();
        mSelectedTabPaint.setColor(Color.parseColor("#30b7e6"));

        mTabBasePaint = new Paint();
        mTabBasePaint.setColor(Color.parseColor("#33B4E4"));

        mTabDisabledBasePaint = new Paint();
        mTabDisabledBasePaint.setColor(Color.parseColor("#3c3c3c"));

        mPressedTabPaint = new Paint();
        mPressedTabPaint.setColor(Color.parseColor("#185973"));

        mTabSeparatorPaint = new Paint();
        mTabSeparatorPaint.setColor(Color.parseColor("#252625"));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims any touch at or above the strip's bottom edge so children never receive it; below
        // the strip the press is cleared and children handle the event.
        if (!mShowTabs) return super.onInterceptTouchEvent(event);

        float y = event.getY();
        if (y <= mTabHeight) {
            return true;
        }
        mPressedTab = -1;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mShowTabs) return super.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();
        // Slots are width / mMaxTabCount wide, as onDraw draws them, whatever the label count.
        float tabWidth = getWidth() / (float) mMaxTabCount;
        int pressedTab = (int) (x / tabWidth);

        // Touches outside the strip or beyond the last label clear the press, redraw the strip and
        // fall back to the ViewAnimator handling.
        if (y < 0 || mTabHeight < y || pressedTab < 0 || mTabCount <= pressedTab) {
            mPressedTab = -1;
            invalidate(0, 0, getWidth(), (int) (mTabHeight));
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressedTab = pressedTab;
                break;

            case MotionEvent.ACTION_MOVE:
                // Sliding onto a different slot cancels the press, and sliding back does not
                // restore it.
                mPressedTab = (mPressedTab == pressedTab) ? mPressedTab : -1;
                break;

            case MotionEvent.ACTION_UP:
                // Lifting over the tab first pressed selects it; either way the press ends, and a
                // cancelled gesture only ends it.
                if (mPressedTab != -1 && mPressedTab == pressedTab) {
                    setCurrentTab(mPressedTab);
                }
            case MotionEvent.ACTION_CANCEL:
                mPressedTab = -1;
                break;
        }

        // A press on a disabled tab is dropped right after ACTION_DOWN, so its ACTION_UP finds -1
        // and the tab can never be selected by touch.
        if (0 <= mPressedTab && !mTabEnabled[mPressedTab]) {
            mPressedTab = -1;
        }

        invalidate(0, 0, getWidth(), (int) (mTabHeight));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShowTabs) {
            float width = getWidth();
            float height = mTabHeight;
            // The base line sits at the strip's bottom; separators span the middle 60 percent of
            // the strip height.
            float baseY = height - mTabBaseHeight;
            float tabWidth = width / mMaxTabCount;
            float separatorY = height * 0.2f;

            // Draw the background
            canvas.drawRect(0, 0, width, height, mBackgroundPaint);

            // Draw the pressed tab background
            if (0 <= mPressedTab) {
                // Each slot's shapes end 1 pixel short of the next slot, leaving a thin gap
                // between tabs.
                canvas.drawRect(mPressedTab * tabWidth, 0, mPressedTab * tabWidth + tabWidth - 1f, height, mPressedTabPaint);
            }

            // Draw the base
            for (int i = 0; i < mTabCount; i++) {
                if (mTabEnabled[i]) {
                    canvas.drawRect(i * tabWidth, baseY, i * tabWidth + tabWidth - 1f, baseY + mTabBaseHeight, mTabBasePaint);
                }
            }

            // Draw tab separator
            for (int i = 1; i < mTabCount; i++) {
                // A separator at the left edge of the pressed tab is drawn in the label colour to
                // outline the press.
                if (mPressedTab != i) {
                    canvas.drawLine(i * tabWidth, separatorY, i * tabWidth, height - separatorY, mTabSeparatorPaint);
                } else {
                    canvas.drawLine(i * tabWidth, separatorY, i * tabWidth, height - separatorY, mTabLabelPaint);
                }
            }

            // Draw the selected tab base
            if (0 <= mCurrentTab) {
                float startX = mCurrentTab * tabWidth;
                canvas.drawRect(startX, height - mSelectedTabHeight, mCurrentTab * tabWidth + tabWidth - 1f, height, mSelectedTabPaint);
            }

            // Draw the labels
            for (int i = 0; i < mTabCount; i++) {
                if (mTabEnabled[i]) {
                    // Baseline 0.5 * baseY + 0.25 * font size roughly centres the text vertically
                    // above the base line.
                    canvas.drawText(mTabLabels[i], (0.5f + i) * tabWidth, 0.5f * baseY + 0.25f * mTabFontSize, i == mCurrentTab ? mTabSelectedLabelPaint : mTabLabelPaint);
                } else {
                    canvas.drawText(mTabLabels[i], (0.5f + i) * tabWidth, 0.5f * baseY + 0.25f * mTabFontSize, mTabDisabledLabelPaint);
                }
            }
        }

        // The strip is drawn before the superclass draws, below anything the superclass paints.
        super.onDraw(canvas);
    }

    /**
     * Replaces the labels and re-enables every tab; the array is kept as given, and its length
     * sets the tab count.
     */
    public void setLabels(String[] labels) {
        mTabCount = labels.length;
        mTabLabels = labels;
        mTabEnabled = new boolean[mTabCount];
        for (int i = 0; i < mTabCount; i++) {
            mTabEnabled[i] = true;
        }
        invalidate();
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * The index is passed on to setDisplayedChild and the listener unchecked, and the listener
     * fires even when the same tab is selected again, e.g. (1, 1).
     */
    public void setCurrentTab(int currentTab) {
        int prevTab = mCurrentTab;
        mCurrentTab = currentTab;
        super.setDisplayedChild(currentTab);
        invalidate(0, 0, getWidth(), (int) (mTabHeight));
        fireOnTabChanged(mCurrentTab, prevTab);
    }

    public boolean getTabEnabled(int tabId) {
        return mTabEnabled[tabId];
    }

    public void setTabEnabled(int tabId, boolean enabled) {
        mTabEnabled[tabId] = enabled;
        invalidate(0, 0, getWidth(), (int) (mTabHeight));
    }

    public void setOnTabChangedListener(OnTabChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * Top padding becomes the original padding plus the strip height when shown, and the original
     * padding alone when hidden.
     */
    public void setShowTabs(boolean showTabs) {
        mShowTabs = showTabs;
        if (mShowTabs) {
            setPadding(getPaddingLeft(), mOrigPaddingTop + (int) mTabHeight, getPaddingRight(), getPaddingBottom());
        } else {
            setPadding(getPaddingLeft(), mOrigPaddingTop, getPaddingRight(), getPaddingBottom());
        }
        invalidate();
    }

    private void fireOnTabChanged(int tabId, int prevTab) {
        if (null != mListener) {
            mListener.onTabChanged(tabId, prevTab);
        }
    }
}

/*
 * A drag begins on ACTION_DOWN in the left strip, caught in onInterceptTouchEvent or onTouchEvent
 * by startDrag, which records the row's position, its view and the press y. Moves update
 * mDragOffset and redraw; drawChild skips the dragged row and dispatchDraw paints it shifted by
 * that offset. On release the target position is found, endDrag clears the drag state, and only
 * then is DropListener told; a cancel clears it without a drop.
 */
package org.eltenix.filebox.dloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged by their left part (the icon) and dropped on another
 * position. Touches anywhere else behave as in a plain ListView, so taps, scrolling and long
 * presses for a context menu still work.
 */
public class DxSortableListView extends ListView {
    /**
     * Receives the adapter positions of the dragged row and of the row it was released over. The
     * list does not move anything itself.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;

    private float mDragAreaWidth;
    /**
     * Adapter position of the dragged row. INVALID_POSITION means no drag is in progress.
     */
    private int mDragPos = INVALID_POSITION;
    private View mDragView;
    private float mDownY;
    private float mDragOffset;

    public DxSortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 64dp in pixels: at density 2.0 the strip is 128 px wide.
        mDragAreaWidth = 64 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the press here keeps it from the row, so the row neither highlights nor starts a
        // long press while it is dragged.
        if (startDrag(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events of a press that started no drag go to ListView unchanged.
        if (mDragPos == INVALID_POSITION && !startDrag(event)) {
            return super.onTouchEvent(event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Offset from the press point: pressed at y 100 and moved to 160, the row is drawn
                // 60 px lower.
                mDragOffset = y - mDownY;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                int to = pointToPosition(x, y);
                if (to == INVALID_POSITION) {
                    // Above the rows gives the first visible one; below them, beside them or on a
                    // divider gives the last row whose top is above the finger.
                    to = getFirstVisiblePosition();
                    // The loop starts at child 1 because the first visible child is already
                    // counted: with tops 0, 50 and 100 and y 120 on a divider, to ends 2 above the
                    // first visible position.
                    for (int i = 1; i < getChildCount() && getChildAt(i).getTop() <= y; i++) {
                        to++;
                    }
                }
                // from is read before endDrag resets mDragPos, and endDrag runs before the
                // listener so no row is hidden or offset while it reorders.
                int from = mDragPos;
                endDrag();
                if (null != mDropListener) {
                    mDropListener.drop(from, to);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Returning true, also for ACTION_DOWN, keeps the rest of the gesture coming here.
        return true;
    }

    /**
     * Starts a drag when a press lands on a row within the drag area, which is the left 64dp.
     */
    private boolean startDrag(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN || mDragAreaWidth <= event.getX()) {
            return false;
        }
        int pos = pointToPosition((int) event.getX(), (int) event.getY());
        if (pos == INVALID_POSITION) {
            return false;
        }
        mDragPos = pos;
        // Child indexes count from the first visible row, so the adapter position is shifted to
        // find the row's view.
        mDragView = getChildAt(pos - getFirstVisiblePosition());
        mDownY = event.getY();
        mDragOffset = 0;
        return true;
    }

    private void endDrag() {
        mDragPos = INVALID_POSITION;
        mDragView = null;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row leaves a gap in its slot and is drawn by dispatchDraw above the others.
        if (child == mDragView) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (null != mDragView) {
            // Translating the canvas rather than the view keeps this working below API 11.
            canvas.save();
            canvas.translate(0, mDragOffset);
            // super.drawChild bypasses the override above, so this is the only place the dragged
            // row is drawn.
            super.drawChild(canvas, mDragView, getDrawingTime());
            canvas.restore();
        }
    }

    public void setDropListener(DropListener listener) {
        this.mDropListener = listener;
    }
}

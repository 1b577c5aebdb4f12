/*
 * Draws progress as a square grid of mItemsPerSide by mItemsPerSide cells that fill column by
 * column in a snake order, with a radial glow on the next cell to fill and two text labels beside
 * the grid. The constructor reads sizes and colours from the ProgressSquare styled attributes and
 * then builds the paints once. onMeasure asks for the square side plus padding, and onDraw
 * recomputes every position from the current view size on each pass. Progress, maximum, the two
 * texts and the rounding flag are fields of DxBaseProgressView, and isEnabled() switches both the
 * grid and the text to the disabled colours.
 */
package org.eltenix.filebox.dloader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import org.eltenix.filebox.dloader.R;

public class DxProgressSquare extends DxBaseProgressView {

    private Paint mSquareOutlinePaint;
    private Paint mSquareFillPaint;
    private Paint mSquareGlowPaint;
    private Paint mPrimaryTextPaint;
    private Paint mSecondaryTextPaint;

    private float mSquareSide;
    /**
     * Cells per row and per column, so 10 gives a 100-cell grid; onDraw divides by it as an int,
     * so zero would throw there.
     */
    private int mItemsPerSide;
    /**
     * Stroke width of empty cells; onDraw also doubles it to get the gap between neighbouring
     * cells.
     */
    private float mLineWidth;
    private float mPrimaryTextSize;
    private float mSecondaryTextSize;

    private int mSquareStartColor;
    private int mSquareEndColor;
    private int mDisabledSquareStartColor;
    private int mDisabledSquareEndColor;

    private int mPrimaryTextColor;
    private int mSecondaryTextColor;
    private int mDisabledPrimaryTextColor;
    private int mDisabledSecondaryTextColor;

    public DxProgressSquare(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressSquare);
        mMax = typedArray.getInteger(R.styleable.ProgressSquare_max, 100);
        mProgress = typedArray.getInteger(R.styleable.ProgressSquare_progress, 0);
        mSquareSide = typedArray.getDimension(R.styleable.ProgressSquare_side, 200f * density);
        mItemsPerSide = typedArray.getInt(R.styleable.ProgressSquare_itemsPerSide, 10);
        mLineWidth = typedArray.getDimension(R.styleable.ProgressSquare_lineWidth, 2f * density);
        // Both text sizes default to one grid pitch, side / itemsPerSide, e.g. 200dp / 10 = 20dp.
        mPrimaryTextSize = typedArray.getDimension(R.styleable.ProgressSquare_primaryTextSize, mSquareSide / mItemsPerSide);
        mSecondaryTextSize = typedArray.getDimension(R.styleable.ProgressSquare_secondaryTextSize, mSquareSide / mItemsPerSide);
        mSquareStartColor = typedArray.getColor(R.styleable.ProgressSquare_startColor, Color.GRAY);
        mSquareEndColor = typedArray.getColor(R.styleable.ProgressSquare_endColor, Color.WHITE);
        mDisabledSquareStartColor = typedArray.getColor(R.styleable.ProgressSquare_disabledStartColor, Color.DKGRAY);
        mDisabledSquareEndColor = typedArray.getColor(R.styleable.ProgressSquare_disabledEndColor, Color.GRAY);
        mPrimaryTextColor = typedArray.getColor(R.styleable.ProgressSquare_primaryTextColor, Color.GRAY);
        mSecondaryTextColor = typedArray.getColor(R.styleable.ProgressSquare_secondaryTextColor, Color.GRAY);
        mDisabledPrimaryTextColor = typedArray.getColor(R.styleable.ProgressSquare_disabledPrimaryTextColor, Color.GRAY);
        mDisabledSecondaryTextColor = typedArray.getColor(R.styleable.ProgressSquare_disabledSecondaryTextColor, Color.GRAY);
        typedArray.recycle();

        // The paints take the line width and text sizes read above, so this call must come after
        // the attribute reads.
        setupDrawPrimitives();
    }

    /**
     * Text paints are centre-aligned so the x passed to drawText in onDraw is the middle of each
     * label.
     */
    private void setupDrawPrimitives() {
        mSquareOutlinePaint = new Paint();
        mSquareOutlinePaint.setAntiAlias(true);
        mSquareOutlinePaint.setStyle(Paint.Style.STROKE);
        mSquareOutlinePaint.setStrokeWidth(mLineWidth);

        mSquareFillPaint = new Paint();
        mSquareFillPaint.setAntiAlias(true);
        mSquareFillPaint.setDither(true);

        mSquareGlowPaint = new Paint();
        mSquareGlowPaint.setAntiAlias(true);
        mSquareGlowPaint.setDither(true);

        mPrimaryTextPaint = new Paint();
        mPrimaryTextPaint.setAntiAlias(true);
        mPrimaryTextPaint.setTextAlign(Paint.Align.CENTER);
        mPrimaryTextPaint.setTextSize(mPrimaryTextSize);
        mPrimaryTextPaint.setTypeface(Typeface.DEFAULT);

        mSecondaryTextPaint = new Paint();
        mSecondaryTextPaint.setAntiAlias(true);
        mSecondaryTextPaint.setTextAlign(Paint.Align.CENTER);
        mSecondaryTextPaint.setTextSize(mSecondaryTextSize);
        mSecondaryTextPaint.setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY keeps the parent's size, AT_MOST takes the smaller of square plus horizontal padding
     * and the limit, and any other mode asks for square plus padding.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                specSize = Math.min((int) mSquareSide + getPaddingLeft() + getPaddingRight(), specSize);
                break;
            default:
                specSize = (int) mSquareSide + getPaddingLeft() + getPaddingRight();
        }
        return specSize;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                specSize = Math.min((int) mSquareSide + getPaddingTop() + getPaddingBottom(), specSize);
                break;
            default:
                specSize = (int) mSquareSide + getPaddingTop() + getPaddingBottom();
        }
        return specSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the square inside the padded area: padLeft + (width - padLeft - padRight - side)
        // / 2, written as one expression.
        float squareX = (getWidth() + getPaddingLeft() - getPaddingRight() - mSquareSide) / 2;
        float squareY = (getHeight() + getPaddingTop() - getPaddingBottom() - mSquareSide) / 2;
        // Number of filled cells out of itemsPerSide squared, e.g. progress 37 of max 100 with 10
        // per side gives 37; column 3 is the current one and 7 of its cells are filled.
        int progress = (int) (mProgress * (mItemsPerSide * mItemsPerSide) / mMax);
        int progressX = progress / mItemsPerSide;
        int progressY = progress % mItemsPerSide;

        boolean isEnabled = isEnabled();
        int squareStartColor = isEnabled ? mSquareStartColor : mDisabledSquareStartColor;
        int squareEndColor = isEnabled ? mSquareEndColor : mDisabledSquareEndColor;

        float itemInnerMargin = mLineWidth * 2;
        float squareItemSide = (mSquareSide - ((mItemsPerSide - 1) * itemInnerMargin)) / mItemsPerSide;
        // Default glow centre is the last cell in fill order: the right column, at its top when n
        // is even (that column fills upward) and at its bottom when n is odd. It stays there when
        // the grid is full, because no cell then matches the glow test.
        float glowX = squareX + mSquareSide - squareItemSide / 2;
        float glowY = mItemsPerSide % 2 == 0 ? squareY + squareItemSide / 2 : squareY + mSquareSide - squareItemSide / 2;

        mSquareOutlinePaint.setColor(squareStartColor);
        // One gradient spans the whole square, so the filled cells together show a single diagonal
        // blend from start to end colour.
        mSquareFillPaint.setShader(new LinearGradient(squareX, squareY, squareX + mSquareSide, squareY + mSquareSide, squareStartColor, squareEndColor, Shader.TileMode.CLAMP));

        for (int x = 0; x < mItemsPerSide; x++) {
            for (int y = 0; y < mItemsPerSide; y++) {
                float cx = squareX + x * (squareItemSide + itemInnerMargin);
                float cy = squareY + y * (squareItemSide + itemInnerMargin);
                // Columns left of the current one are full; in the current column even indexes
                // fill from the top and odd indexes from the bottom. With progressX 3 and
                // progressY 7, column 3 is odd, so rows 3 to 9 are filled.
                boolean isSquareFilled = x < progressX
                        || x == progressX && x % 2 == 0 && y < progressY
                        || x == progressX && x % 2 == 1 && (mItemsPerSide - 1 - y) < progressY;

                if (isSquareFilled) {
                    canvas.drawRect(cx, cy, cx + squareItemSide, cy + squareItemSide, mSquareFillPaint);
                } else {
                    canvas.drawRect(cx, cy, cx + squareItemSide, cy + squareItemSide, mSquareOutlinePaint);
                }

                // The glowing cell is the next one to fill, counted the same snake way; in the
                // example above it is column 3, row 2.
                boolean isSquareGlowing = x == progressX && x % 2 == 0 && y == progressY
                        || x == progressX && x % 2 == 1 && (mItemsPerSide - 1 - y) == progressY;
                if (isSquareGlowing) {
                    glowX = cx + squareItemSide / 2;
                    glowY = cy + squareItemSide / 2;
                }
            }
        }

        if (isEnabled) {
            float glowRadius = squareItemSide;
            // The last colour is the start colour with zero alpha, so the glow fades out
            // completely at its radius.
            mSquareGlowPaint.setShader(new RadialGradient(glowX, glowY, glowRadius, new int[]{Color.WHITE, mSquareStartColor, mSquareStartColor & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(glowX, glowY, glowRadius, mSquareGlowPaint);
        }

        String primaryText = mPrimaryText != null ? mPrimaryText.toString() : "";
        String secondaryText = mSecondaryText != null ? mSecondaryText.toString() : "";

        mPrimaryTextPaint.setColor(isEnabled ? mPrimaryTextColor : mDisabledPrimaryTextColor);
        mSecondaryTextPaint.setColor(isEnabled ? mSecondaryTextColor : mDisabledSecondaryTextColor);

        float refX = getWidth() / 2;
        float refY = getHeight() / 2;
        // Only the text is rotated, by 270 degrees about the view centre, so labels placed above
        // and below the square end up beside it.
        canvas.save();
        canvas.translate(refX, refY);
        canvas.rotate(270);
        canvas.translate(-refX, -refY);

        float primaryTextX = refX;
        // Primary baseline sits just above the square's top edge before rotation; the secondary
        // one sits one text size below its bottom edge.
        float primaryTextY = refY - mSquareSide / 2 - 0.3f * mPrimaryTextSize / 1.4f;

        float secondaryTextX = refX;
        float secondaryTextY = refY + mSquareSide / 2 + mSecondaryTextSize;

        // With no primary text set and the view enabled, a percentage is shown instead; the long
        // product avoids int overflow, and rounding drops to a multiple of 5, e.g. 37 becomes 35.
        if (isEnabled && TextUtils.isEmpty(mPrimaryText)) {
            int progressText = (int) (mProgress * 100L / mMax);
            if (mProgressRounding) progressText = progressText / 5 * 5;
            canvas.drawText(Integer.toString(progressText) + "%", primaryTextX, primaryTextY, mPrimaryTextPaint);
        } else {
            canvas.drawText(primaryText, primaryTextX, primaryTextY, mPrimaryTextPaint);
        }
        canvas.drawText(secondaryText, secondaryTextX, secondaryTextY, mSecondaryTextPaint);
        canvas.restore();
    }
}

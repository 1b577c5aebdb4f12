/*
 * Draws a circular progress ring whose colored wedge sweeps clockwise from the top in proportion
 * to progress/max. When enabled, a glow marks the leading edge of the wedge. A primary text sits
 * at the center; when enabled and no primary text is set, it shows the percentage with a smaller %
 * sign. A secondary text sits below the center. The constructor reads sizes and colors from styled
 * attributes, with density-based defaults, before building the paints. onMeasure asks for the
 * diameter plus padding, and onDraw recomputes all geometry and re-sizes the primary paint on
 * every frame.
 */
package org.eltenix.filebox.dloader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import org.eltenix.filebox.dloader.R;

public class DxProgressCircle extends DxBaseProgressView {

	private Paint mCircleOutlinePaint, mCircleFillPaint, mCircleGlowPaint,
			mPrimaryTextPaint, mSecondaryTextPaint;

	private int mCircleInnerColor, mCircleOuterColor,
			mDisabledCircleInnerColor, mDisabledCircleOuterColor,
			mPrimaryTextColor, mSecondaryTextColor,
			mDisabledPrimaryTextColor, mDisabledSecondaryTextColor;
	private float mCircleDiameter, mCircleThickness, mLineWidth,
			mSecondaryTextSize;

	public DxProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);

		final float density = getResources().getDisplayMetrics().density;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressCircle);
		// These values skip setMax and setProgress, so no clamping applies.
		mMax = a.getInteger(R.styleable.ProgressCircle_max, 100);
		mProgress = a.getInteger(R.styleable.ProgressCircle_progress, 0);

		// The default diameter is 200dp and the default thickness is 8% of the diameter; at
		// density 2 that is 400 px and 32 px.
		mCircleDiameter = a.getDimension(R.styleable.ProgressCircle_diameter, 200 * density);
		mCircleThickness = a.getDimension(R.styleable.ProgressCircle_thickness, mCircleDiameter * 0.08F);

		mLineWidth = a.getDimension(R.styleable.ProgressCircle_lineWidth, 2 * density);

		// The default secondary size is 35% of the diameter, e.g. 140 px for a 400 px circle.
		mSecondaryTextSize = a.getDimension(R.styleable.ProgressCircle_secondaryTextSize, mCircleDiameter * 0.7F / 2.0F);

		mCircleInnerColor = a.getColor(R.styleable.ProgressCircle_innerColor, Color.GRAY);
		mCircleOuterColor = a.getColor(R.styleable.ProgressCircle_outerColor, Color.WHITE);
		mDisabledCircleInnerColor = a.getColor(R.styleable.ProgressCircle_disabledInnerColor, Color.DKGRAY);
		mDisabledCircleOuterColor = a.getColor(R.styleable.ProgressCircle_disabledOuterColor, Color.GRAY);

		mPrimaryTextColor = a.getColor(R.styleable.ProgressCircle_primaryTextColor, Color.GRAY);
		mSecondaryTextColor = a.getColor(R.styleable.ProgressCircle_secondaryTextColor, Color.GRAY);
		mDisabledPrimaryTextColor = a.getColor(R.styleable.ProgressCircle_disabledPrimaryTextColor, Color.GRAY);
		mDisabledSecondaryTextColor = a.getColor(R.styleable.ProgressCircle_disabledSecondaryTextColor, Color.GRAY);

		a.recycle();

		// This must follow the attribute reads, because the paints take mLineWidth and
		// mSecondaryTextSize.
		setupDrawPrimitives();

	}

	private void setupDrawPrimitives() {

		mCircleOutlinePaint = new Paint();
		mCircleOutlinePaint.setAntiAlias(true);
		mCircleOutlinePaint.setStyle(Style.STROKE);
		mCircleOutlinePaint.setStrokeWidth(mLineWidth);

		mCircleFillPaint = new Paint();
		mCircleFillPaint.setAntiAlias(true);
		mCircleFillPaint.setDither(true);

		mCircleGlowPaint = new Paint();
		mCircleGlowPaint.setAntiAlias(true);
		mCircleGlowPaint.setDither(true);

		// The primary paint gets no size here; onDraw sets its size, typeface, alignment and color
		// each frame.
		mPrimaryTextPaint = new Paint();
		mPrimaryTextPaint.setAntiAlias(true);
		mPrimaryTextPaint.setTextAlign(Align.CENTER);
		mPrimaryTextPaint.setTypeface(Typeface.DEFAULT);

		mSecondaryTextPaint = new Paint();
		mSecondaryTextPaint.setAntiAlias(true);
		mSecondaryTextPaint.setTextAlign(Align.CENTER);
		mSecondaryTextPaint.setTextSize(mSecondaryTextSize);
		mSecondaryTextPaint.setTypeface(Typeface.DEFAULT);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * EXACTLY uses the given size as is. Otherwise the wanted size is the diameter plus horizontal
	 * padding, capped under AT_MOST: diameter 400 with 10+10 padding gives 420 unspecified, or 300
	 * under AT_MOST 300.
	 */
	private int measureWidth(int widthMeasureSpec) {
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		int size;

		if (specMode == MeasureSpec.EXACTLY)
			size = specSize;
		else {
			size = (int)mCircleDiameter + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST)
				size = Math.min(size, specSize);
		}
		return size;
	}

	/**
	 * Mirrors measureWidth, using vertical padding.
	 */
	private int measureHeight(int heightMeasureSpec) {
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);

		int size;

		if (specMode == MeasureSpec.EXACTLY)
			size = specSize;
		else {
			size = (int)mCircleDiameter + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST)
				size = Math.min(size, specSize);
		}

		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		final float originX, originY;

		// Origin is the top-left of a diameter-sized square centered in the padded area: width
		// 500, left padding 20, right 0 and diameter 400 give (500+20-0-400)/2 = 60, so the center
		// is at 260.
		originX = (getWidth() + getPaddingLeft() - getPaddingRight() - mCircleDiameter) / 2.0F;
		originY = (getHeight() + getPaddingTop() - getPaddingBottom() - mCircleDiameter) / 2.0F;

		final boolean enabled = isEnabled();

		final float centerX = originX + mCircleDiameter / 2.0F;
		final float centerY = originY + mCircleDiameter / 2.0F;

		// --- CIRCLE OUTLINE ---

		mCircleOutlinePaint.setColor(enabled ? mCircleInnerColor : mDisabledCircleInnerColor);

		// The outer circle is inset by half a stroke so the stroke stays inside the diameter. The
		// inner circle sits one thickness in, shifted outward by half a stroke, so both lines
		// bound the ring.
		canvas.drawCircle(centerX, centerY, mCircleDiameter / 2.0F - mLineWidth / 2.0F, mCircleOutlinePaint);
		canvas.drawCircle(centerX, centerY, mCircleDiameter / 2.0F - mCircleThickness + mLineWidth / 2.0F, mCircleOutlinePaint);

		// --- CIRCLE FILL ---

		final float gradientStartRadius = 1.0F - (mCircleThickness * 2.0F) / mCircleDiameter;
		final int gradientColorInner = enabled ? mCircleInnerColor : mDisabledCircleInnerColor;
		final int gradientColorOuter = enabled ? mCircleOuterColor : mDisabledCircleOuterColor;

		// Transparent and the inner color share one stop at the ring's inner edge, as a fraction
		// of the radius: thickness 32 and diameter 400 give 1-64/400 = 0.84. Inside that stop
		// nothing shows, and across the ring the color fades from inner to outer.
		mCircleFillPaint.setShader(new RadialGradient(centerX, centerY, mCircleDiameter / 2.0F, new int[] { Color.TRANSPARENT, gradientColorInner, gradientColorOuter }, new float[] { gradientStartRadius, gradientStartRadius, 1.0F }, Shader.TileMode.CLAMP));

		// The sweep starts at 270° (the top) and spans 360*progress/max degrees, e.g. 25/100 gives
		// 90°. useCenter makes a wedge, but the transparent interior leaves only the ring band
		// visible.
		canvas.drawArc(new RectF(originX, originY, mCircleDiameter + originX, mCircleDiameter + originY), 270.0F, 360.0F * mProgress / mMax, true, mCircleFillPaint);

		// --- CIRCLE FILL INNER GLOW ---

		if (enabled) {

			// The glow sits halfway across the ring at the sweep's end angle, measured clockwise
			// from the top. y subtracts cos because screen y grows downward. For 25/100 the angle
			// is π/2, so the glow lands at (centerX+r, centerY).
			final float glowCenterRadius = mCircleDiameter / 2.0F - mCircleThickness / 2.0F;

			final float glowCenterX = centerX + (float)Math.sin(2 * Math.PI * mProgress / mMax) * glowCenterRadius;
			final float glowCenterY = centerY - (float)Math.cos(2 * Math.PI * mProgress / mMax) * glowCenterRadius;
			final float glowRadius = mCircleThickness;

			// The last color keeps the RGB of the outer color with alpha cleared, so the glow
			// fades to transparent at its edge; null positions spread the colors evenly.
			RadialGradient circleFillInnerGlowGradient = new RadialGradient(glowCenterX, glowCenterY, glowRadius, new int[] { Color.WHITE, mCircleOuterColor, mCircleOuterColor & 0x00FFFFFF }, null, Shader.TileMode.CLAMP);
			mCircleFillPaint.setShader(circleFillInnerGlowGradient);
			canvas.drawCircle(glowCenterX, glowCenterY, glowRadius, mCircleFillPaint);

		}

		final String primaryTextFallbackString = (mPrimaryText != null) ? mPrimaryText.toString() : "";

		// --- COMPUTING FOR BEST FIT FONT SIZE ---

		String primaryFontSamplingText;

		if (enabled && TextUtils.isEmpty(mPrimaryText))
			primaryFontSamplingText = "1000";
		else
			primaryFontSamplingText = (primaryTextFallbackString.length() == 0) ? "non-zero length" : primaryTextFallbackString;

		final float primaryFontSamplingTextSize = 50.0F;
		mPrimaryTextPaint.setTextSize(primaryFontSamplingTextSize);
		final float maxPrimaryTextWidth = (mCircleDiameter - 2 * mCircleThickness) * 0.8F;
		final float primaryFontSamplingWidth = mPrimaryTextPaint.measureText(primaryFontSamplingText);

		// Text width scales linearly with size. With max width 0.8*(400-64) = 268.8 and a sample
		// 110 px wide at size 50, the size becomes 50*268.8/110 ≈ 122.2.
		final float primaryFontSize = primaryFontSamplingTextSize * (maxPrimaryTextWidth / primaryFontSamplingWidth);

		mPrimaryTextPaint.setTextSize(primaryFontSize);

		// An approximate glyph height, used to place baselines around the center.
		final float primaryTextHeight = primaryFontSize / 1.4F;

		// --- PRIMARY TEXT DRAW ---

		if (enabled && TextUtils.isEmpty(mPrimaryText)) {

			final int progressPercentage;
			// The multiply happens in long and the result truncates: 37 of 40 gives 3700/40 = 92,
			// and rounding to multiples of 5 turns that into 90.
			progressPercentage = (int)((mProgress * 100) / mMax);

			final String progressValueText;
			progressValueText = Integer.toString(mProgressRounding ? (progressPercentage / 5) * 5 : progressPercentage);
			final String percentSignText = "%";

			final float progressValueTextWidth, percentSignTextWidth;
			// The layout is measured on "100" rather than on the actual digits, so the anchor
			// stays put as the value changes. The % width is halved to match its half-size glyph.
			progressValueTextWidth = mPrimaryTextPaint.measureText("100");
			percentSignTextWidth = mPrimaryTextPaint.measureText(percentSignText) / 2.0F;

			final float progressValueBaseline, percentSignBaseline;
			progressValueBaseline = centerY + primaryTextHeight / 2.0F - primaryTextHeight * 0.2F;
			// The % baseline sits half a glyph height above the number's, raising the small sign
			// like a superscript.
			percentSignBaseline = centerY - primaryTextHeight * 0.2F;

			final float progressValueTextOriginX, percentSignTextOriginX;
			progressValueTextOriginX = centerX + (progressValueTextWidth - percentSignTextWidth) / 2.0F;
			// Both anchors are the same x: the number is right-aligned to end there and the % sign
			// is left-aligned to start there.
			percentSignTextOriginX = centerX + (progressValueTextWidth - percentSignTextWidth) / 2.0F;

			mPrimaryTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPrimaryTextPaint.setTextAlign(Align.RIGHT);
			mPrimaryTextPaint.setColor(mPrimaryTextColor);
			canvas.drawText(progressValueText, progressValueTextOriginX, progressValueBaseline, mPrimaryTextPaint);

			mPrimaryTextPaint.setTypeface(Typeface.DEFAULT);
			mPrimaryTextPaint.setTextAlign(Align.LEFT);
			// This shrink lasts only until the next frame, when the sampling size is set again
			// before measuring.
			mPrimaryTextPaint.setTextSize(primaryFontSize / 2.0F);
			mPrimaryTextPaint.setColor(mPrimaryTextColor);
			canvas.drawText(percentSignText, percentSignTextOriginX, percentSignBaseline, mPrimaryTextPaint);

		} else {

			final float primaryTextOriginY;
			// Same baseline as the percentage number, so both branches center text vertically
			// alike.
			primaryTextOriginY = centerY + primaryTextHeight / 2.0F - primaryTextHeight * 0.2F;

			mPrimaryTextPaint.setTypeface(Typeface.DEFAULT);
			mPrimaryTextPaint.setTextAlign(Align.CENTER);
			mPrimaryTextPaint.setColor(enabled ? mPrimaryTextColor : mDisabledPrimaryTextColor);

			canvas.drawText(primaryTextFallbackString, centerX, primaryTextOriginY, mPrimaryTextPaint);

		}

		// --- SECONDARY TEXT DRAW ---

		final float secondaryTextHeight;
		secondaryTextHeight = mSecondaryTextSize / 1.4F;

		final float secondaryTextOriginY;
		// The baseline sits a fifth of the diameter below center, plus half the secondary glyph
		// height, minus a small fraction of the primary height; a 400 px diameter puts it 80 px
		// down before those offsets.
		secondaryTextOriginY = centerY + mCircleDiameter / 5.0F + secondaryTextHeight / 2.0F - primaryTextHeight * 0.1F;

		mSecondaryTextPaint.setColor(enabled ? mSecondaryTextColor : mDisabledSecondaryTextColor);
		canvas.drawText((mSecondaryText != null) ? mSecondaryText.toString() : "", centerX, secondaryTextOriginY, mSecondaryTextPaint);

	}

}

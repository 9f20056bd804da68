/*
 * Measures an ImageView so that it keeps its drawable's aspect ratio, sizing from the available
 * width, the available height or both, as the aspectMode attribute selects. The constructor reads
 * the mode, the ratios and an optional reference view id from XML attributes once. onMeasure can
 * first shrink the available space to a fraction of a chosen ancestor's size, then build exact
 * measure specs from the drawable's intrinsic size. Any case it cannot handle falls back to plain
 * ImageView measuring.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
private final boolean useWidth;
private final boolean useHeight;
/**
 * -1 means no reference ancestor, and then the ancestor limit is skipped.
 */
private final int targetViewId;
/**
 * Fractions of the reference ancestor's size, both defaulting to 1.0; the limit applies only when
 * at least one differs from 1.0.
 */
private final double widthRatio;
private final double heightRatio;

public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
}

public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // Bit 0x01 makes the width drive the size and bit 0x02 the height; 3 sets both.
    int measureOption = attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);
    this.useWidth = (measureOption & 0x01) == 0x01;
    this.useHeight = (measureOption & 0x02) == 0x02;
    this.targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    
    // The TypedArray must be recycled once every value has been copied out of it.
    attributes.recycle();
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// Only the spec's size is used, not its mode: a spec of 300 with padding 10 and 10 leaves 280.
	double usableWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)(this.getPaddingLeft() + this.getPaddingRight());
	double usableHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)(this.getPaddingTop() + this.getPaddingBottom());

	// Limit the usable size to the given fractions of the ancestor with the target id
	if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
		ViewParent parent = this.getParent();
		// Climbs the parents until one has the target id or the chain stops being made of Views.
		while (parent instanceof View) {
			View view = (View)parent;
			if (view.getId() == targetViewId) {
				ViewGroup.LayoutParams parentLp = view.getLayoutParams();
				if (parentLp != null) {
					// A positive layout width is a fixed pixel size, while MATCH_PARENT and
					// WRAP_CONTENT are negative and fall back to the last measured width. For
					// example, 400 * 0.5 - 20 padding gives 180.
					double parentWidth = (parentLp.width > 0 ? parentLp.width : view.getMeasuredWidth()) * widthRatio
							- (double)(this.getPaddingLeft() + this.getPaddingRight());
					double parentHeight = (parentLp.height > 0 ? parentLp.height : view.getMeasuredHeight()) * heightRatio
							- (double)(this.getPaddingTop() + this.getPaddingBottom());
					// The limit only ever shrinks the space, and a non-positive result, such as an
					// ancestor not yet measured, is ignored.
					if (parentWidth > 0 && usableWidth > parentWidth) {
						usableWidth = parentWidth;
					}
					if (parentHeight > 0 && usableHeight > parentHeight) {
						usableHeight = parentHeight;
					}
				}
				break;
			}
			parent = view.getParent();
		}
	}

	Drawable drawable = this.getDrawable();
	if (drawable != null) {
		// Scales to fit both ways: usable 200x300 with intrinsic 100x50 gives ratios 2 and 6, so
		// min 2 yields 200x100 plus padding.
		if (useWidth && useHeight) {
			double intrinsicWidth = (double)drawable.getIntrinsicWidth();
			double intrinsicHeight = (double)drawable.getIntrinsicHeight();
			// Drawables with no intrinsic size report -1, so they get default measuring.
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			double ratio = Math.min(Math.abs(usableWidth / intrinsicWidth), Math.abs(usableHeight / intrinsicHeight));
			// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							(int)(intrinsicWidth * ratio + 0.5) + this.getPaddingLeft() + this.getPaddingRight(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int)(intrinsicHeight * ratio + 0.5) + this.getPaddingTop() + this.getPaddingBottom(), MeasureSpec.EXACTLY));
			return;
		} else if (useWidth) {
			double intrinsicWidth = (double)drawable.getIntrinsicWidth();
			double intrinsicHeight = (double)drawable.getIntrinsicHeight();
			// Only the width is checked because it is the divisor below.
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// The width spec passes through unchanged and the height follows it: a usable width of
			// 280 with intrinsic 400x300 gives 210 plus padding.
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(
							(int)(usableWidth * intrinsicHeight / intrinsicWidth + 0.5) + this.getPaddingTop() + this.getPaddingBottom(), MeasureSpec.EXACTLY));
			return;
		} else if (useHeight) {
			double intrinsicWidth = (double)drawable.getIntrinsicWidth();
			double intrinsicHeight = (double)drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Mirrors the width case: the width follows usableHeight * intrinsicWidth /
			// intrinsicHeight, and the height spec is unchanged.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							(int)(usableHeight * intrinsicWidth / intrinsicHeight + 0.5) + this.getPaddingLeft() + this.getPaddingRight(), MeasureSpec.EXACTLY),
							heightMeasureSpec);
			return;
		}
	}
	// Reached with no drawable or with neither mode bit set.
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}

}

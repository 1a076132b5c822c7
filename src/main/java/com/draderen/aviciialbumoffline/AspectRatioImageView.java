/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, optionally inside
 * a fraction of an ancestor view's size. The constructor reads the layout attributes once into
 * final fields. onMeasure first works out the content space the parent offers (spec size minus
 * padding). It then narrows that space by the reference ancestor, if one is set. Finally it picks
 * a scaling mode from adjustSides, or falls back to ImageView's own measurement when there is no
 * drawable, no usable intrinsic size or no side to adjust.
 */
package com.draderen.aviciialbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;
	/**
	 * Both ratios default to 1, and when both stay at 1 the reference view is never looked up,
	 * even if one is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// defStyle is passed as the default style attribute, so a theme style can supply these
		// values when the layout omits them.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// adjustSides is a bit set: 1 adjusts width, 2 adjusts height, 3 both. When it is absent,
		// neither is adjusted.
		adjustWidth  = (a.getInt(R.styleable.AspectRatioImageView_adjustSides, 0x0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustSides, 0x0) & 2) == 2;
		
		// NO_ID means no reference view is set, and the ancestor cap below is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		
		widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// The values are already copied into fields, so the TypedArray can be returned to the pool
		// here.
		a.recycle();
	}
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
		int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
		
		// These are content-box limits, e.g. a width spec of 400 with 8 px padding on each side
		// gives 384.
		double maxWidth  = MeasureSpec.getSize(widthMeasureSpec)  - widthPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		
		// The search only runs when a reference id is set and at least one ratio differs from 1.
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View referenceView;
			// Walk up the view ancestors until the reference view is found.
			for (ViewParent parent = this.getParent(); parent instanceof View; parent = referenceView.getParent())
			{
				referenceView = (View) parent;
				if (referenceView.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams params = referenceView.getLayoutParams();
					if (params != null)
					{
						// A positive layout size is taken as is; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the view's measured size is used for them instead.
						double refWidth = (params.width > 0) ? params.width : referenceView.getMeasuredWidth();
						double refHeight = (params.height > 0) ? params.height : referenceView.getMeasuredHeight();
						
						double maxWidthTest = refWidth * widthRatio - widthPadding;
						double maxHeightTest = refHeight * heightRatio - heightPadding;
						
						// The cap can only shrink a limit, and a non-positive result is ignored,
						// e.g. reference width 600 at ratio 0.5 with 16 px padding gives 284,
						// which replaces 384 but would not replace 250.
						if (maxWidthTest > 0 && maxWidth > maxWidthTest)
							maxWidth = maxWidthTest;
						
						if (maxHeightTest > 0 && maxHeight > maxHeightTest)
							maxHeight = maxHeightTest;
					}
					
					// Only the nearest ancestor with the id counts; if none matches, the loop ends
					// at the first parent that is not a View.
					break;
				}
			}
		}
		
		Drawable d = this.getDrawable();
		
		if (d == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// Both adjust width and height.
			if (adjustWidth && adjustHeight)
			{
				double drawableWidth  = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, which sends them to ImageView's
				// default measuring.
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					// Each multiplier scales the drawable to fill one limit, and the smaller one
					// makes it fit both. For example, a 200x100 drawable in 284x300 gives 1.42 and
					// 3, so it measures 284x142 plus padding; adding 0.5 before the int cast
					// rounds to the nearest pixel.
					double widthMultiplier = Math.abs(maxWidth / drawableWidth);
					double heightMultiplier = Math.abs(maxHeight / drawableHeight);
					
					double multiplier = Math.min(widthMultiplier, heightMultiplier);
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * multiplier + 0.5) + widthPadding, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (drawableHeight * multiplier + 0.5) + heightPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// Adjust width only.
			else if (adjustWidth)
			{
				double drawableWidth  = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				
				if (drawableWidth > 0)
				{
					// The width spec passes through unchanged, and the height follows from the
					// width limit, e.g. 384 * 100 / 200 = 192 plus vertical padding, forced with
					// EXACTLY.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (0.5 + maxWidth * drawableHeight / drawableWidth) + heightPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// Adjust height only.
			else if (adjustHeight)
			{
				double drawableWidth  = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				
				if (drawableHeight > 0)
				{
					// This mirrors the width-only case: the height spec is kept and the width is
					// derived from the height limit and the drawable's width-to-height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (0.5 + maxHeight * drawableWidth / drawableHeight) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}

/*
 * Lets an ImageView size itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads XML attributes: an adjust bit mask, an optional ancestor id, and width and height ratios.
 * onMeasure takes the space offered by the measure specs minus padding. It can shrink that space
 * to a fraction of the named ancestor's size. It then computes an exact width, height or both from
 * the drawable and passes exact specs to ImageView.onMeasure. With no drawable, no adjust bits or
 * a non-positive intrinsic dimension, the incoming specs pass through unchanged.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of adjust enables height adjustment and bit 2 enables width adjustment, so a value
		// of 3 turns on both and selects the fit-both branch in onMeasure.
		adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor limit is applied.
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1, and when both are 1 onMeasure skips the ancestor search
		// entirely.
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Recycle only after every attribute has been read, since the TypedArray can't be used
		// afterwards.
		ta.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// subtract padding
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are content-box limits. Example: a 400px spec with 8px padding on each side leaves
		// 384.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		View view = null;
		
		// limit the size to a fraction of the given ancestor's size
		if(parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			// Walks up the parent chain and stops at the first ancestor whose id matches, so only
			// the nearest match limits the size.
			view = (View)getParent();
			
			while(view != null)
			{
				if(view.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					
					if(lp != null)
					{
						double vMaxWidth;
						double vMaxHeight;
						
						// A positive lp.width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						// Example: fixed width 600, widthRatio 0.5 and 16px padding give 284.
						if(lp.width > 0)
						{
							vMaxWidth = (lp.width * widthRatio) - paddingWidth;
						}
						else
						{
							vMaxWidth = (view.getMeasuredWidth() * widthRatio) - paddingWidth;
						}
						
						if(lp.height > 0)
						{
							vMaxHeight = (lp.height * heightRatio) - paddingHeight;
						}
						else
						{
							vMaxHeight = (view.getMeasuredHeight() * heightRatio) - paddingHeight;
						}
						
						// A non-positive limit is ignored, which covers an ancestor not yet
						// measured. The limit can only tighten the bound, never widen it.
						if(vMaxWidth > 0 && maxWidth > vMaxWidth) maxWidth = vMaxWidth;
						if(vMaxHeight > 0 && maxHeight > vMaxHeight) maxHeight = vMaxHeight;
					}
					
					break;
				}
				
				view = (View)view.getParent();
			}
		}
		
		Drawable d = getDrawable();
		
		if(d != null)
		{
			if(adjustHeight && adjustWidth)
			{
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();
				
				if(dWidth > 0 && dHeight > 0)
				{
					// Scales to fit both bounds. Example: a 200x100 drawable in 400x400 gives
					// min(2, 4) = 2, so it becomes 400x200. An unspecified height, as in a vertical
					// scroll container, bounds nothing, so the width alone sets the scale.
					double ratio = measureHeightMode == MeasureSpec.UNSPECIFIED? Math.abs(maxWidth / dWidth): Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
					
					dWidth *= ratio;
					dHeight *= ratio;
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because measure specs include padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(dHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustHeight)
			{
				double dWidth = d.getIntrinsicWidth();
				
				if(dWidth > 0)
				{
					// Height follows the bounded width. Example: a 200x100 drawable with maxWidth
					// 384 gives 100*384/200 = 192, plus vertical padding. The width spec is passed
					// on unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicHeight() * maxWidth / dWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustWidth)
			{
				double dHeight = d.getIntrinsicHeight();
				
				if(dHeight > 0)
				{
					// Width follows the bounded height in the same way, and the height spec is
					// passed on unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicWidth() * maxHeight / dHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

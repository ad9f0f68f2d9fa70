/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio. The constructor reads flags for
 * the dimension to match and an optional ancestor id with width and height ratios from XML
 * attributes. onMeasure turns the incoming measure specs into content bounds and may shrink those
 * bounds to a fraction of the named ancestor's size. It then derives the other dimension, or both,
 * from the drawable's intrinsic size and passes EXACTLY specs to ImageView. Without a drawable,
 * without match flags or without a usable intrinsic size, measurement falls back to ImageView's
 * own.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioParentId;
	/**
	 * The ancestor's width and height are multiplied by these ratios to give extra upper bounds
	 * for the content area.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    	// Bit 0x01 of dimensionToMatch requests width matching and bit 0x02 height matching.
    	// With both set, the image is scaled to fit inside both bounds.
    	matchWidth = (a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 0x01) == 0x01;
    	matchHeight = (a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 0x02) == 0x02;
    	// View.NO_ID means there is no ratio ancestor. Both ratios default to 1.0, and the ancestor lookup
    	// runs only when at least one ratio differs from 1.0.
    	ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
    	widthRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    	// The TypedArray must be recycled only after every attribute has been read into the final
    	// fields.
    	a.recycle();
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    	final int paddingWidth = getPaddingLeft() + getPaddingRight();
    	final int paddingHeight = getPaddingTop() + getPaddingBottom();
    	// The bounds exclude padding, which is added back to each computed size; padding larger
    	// than the spec size makes a bound negative.
    	double maxWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
    	double maxHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);
    	
    	// See if this view wants to resize based on parent's dimensions.
    	if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		ViewParent parent = this.getParent();
    		
    		// The walk ends at the first parent that is not a View, so an id that no ancestor
    		// carries leaves the bounds unchanged.
    		while (parent instanceof View) {
    			View parentView = (View)parent;
    			
    			if (parentView.getId() == ratioParentId) {
    				ViewGroup.LayoutParams params = parentView.getLayoutParams();
    				
    				if (params != null) {
    					// An explicit positive layout width wins; MATCH_PARENT and WRAP_CONTENT
    					// are negative, so they fall back to the measured width. Example: a 400 px
    					// ancestor with ratio 0.5 and 20 px horizontal padding gives 180.
    					double newWidth = ((params.width > 0) ? params.width : parentView.getMeasuredWidth()) * widthRatio;
    					
    					newWidth -= paddingWidth;
    					
    					double newHeight = ((params.height > 0) ? params.height : parentView.getMeasuredHeight()) * heightRatio;
    					
    					newHeight -= paddingHeight;
    					
    					// The ancestor can only shrink a bound, never grow it, and a zero or
    					// negative result is ignored.
    					if (newWidth > 0 && maxWidth > newWidth) {
        					maxWidth = newWidth;
        				}
        				
        				if (newHeight > 0 && maxHeight > newHeight) {
        					maxHeight = newHeight;
        				}
    				}
    				
    				// Only the nearest ancestor with the matching id is used.
    				break;
    			}
    			
    			parent = parentView.getParent();
    		}
    	}
    	
    	final Drawable image = getDrawable();
    	boolean didSpecialMeasuring = false;
    	
    	if (image != null) {
    		if (matchWidth && matchHeight) {
    			// Try to fill the ratio parent.
    			final double originalWidth = (double)image.getIntrinsicWidth();
    			final double originalHeight = (double)image.getIntrinsicHeight();
    			
    			if (originalWidth > 0 && originalHeight > 0) {
        			double widthScale = maxWidth / originalWidth;
        			double heightScale = maxHeight / originalHeight;
        			
        			// The absolute value keeps the scale positive when a bound went negative after
        			// padding was subtracted.
        			widthScale = Math.abs(widthScale);
        			heightScale = Math.abs(heightScale);
        			
        			// The smaller scale keeps the whole image inside both bounds. Example: a
        			// 200x100 image with 300x300 bounds gives scales 1.5 and 3. Using 1.5 yields
        			// 300x150 plus padding. An unspecified dimension (size 0) bounds nothing.
        			double scale = (heightSpecMode == MeasureSpec.UNSPECIFIED) ? widthScale
        					: (widthSpecMode == MeasureSpec.UNSPECIFIED) ? heightScale : Math.min(widthScale, heightScale);
        			
        			// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 1.5
        			// × 200 = 300.0 gives 300, and the padding is then added back.
        			final int newWidth = ((int)((scale * originalWidth) + 0.5)) + paddingWidth;
        			final int newHeight = ((int)((scale * originalHeight) + 0.5)) + paddingHeight;
        			
        			super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        			
        			didSpecialMeasuring = true;
        		}
    		}
    		else if (matchWidth) {
    			// Fill the width of the ratio parent.
    			final double originalWidth = (double)image.getIntrinsicWidth();
    			
    			if (originalWidth > 0) {
        			// The caller's width spec is kept, and the height follows the bounded width.
        			// Example: maxWidth 300 with a 200x100 image gives 150 plus the vertical
        			// padding.
        			final int newHeight = ((int)((maxWidth * image.getIntrinsicHeight() / originalWidth) + 0.5)) + paddingHeight;
        			
        			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        			
        			didSpecialMeasuring = true;
        		}
    		}
    		else if (matchHeight) {
    			// Fill the height of the ratio parent.
    			final double originalHeight = (double)image.getIntrinsicHeight();
    			
    			if (originalHeight > 0) {
        			// The mirror of the width case: a 200x100 image with maxHeight 50 gives a
        			// width of 100 plus the horizontal padding.
        			final int newWidth = ((int)((maxHeight * image.getIntrinsicWidth() / originalHeight) + 0.5)) + paddingWidth;
        			
        			super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        			
        			didSpecialMeasuring = true;
        		}
    		}
    	}
    	
    	// Drawables without an intrinsic size report -1, and these also land here.
    	if (!didSpecialMeasuring) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}

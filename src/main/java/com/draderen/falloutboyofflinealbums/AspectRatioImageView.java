/*
 * Sizes an ImageView so its box follows the drawable's intrinsic proportions. The constructor
 * reads the driving mode, an optional ancestor view ID and two size ratios from XML attributes.
 * onMeasure first works out the room for the image inside the padding, optionally capped by a
 * fraction of that ancestor's size. It then replaces one or both MeasureSpecs with EXACTLY sizes
 * taken from the drawable's aspect ratio. Whenever no drawable, no driving bit or no usable
 * intrinsic size is present, it falls back to plain ImageView measuring.
 */
package com.draderen.falloutboyofflinealbums;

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
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * -1, the default when the attribute is absent, means no ancestor caps the size.
     */
    private final int parentViewId;
    /**
     * widthRatio and heightRatio are fractions of the ancestor's size and default to 1.0; when
     * both stay 1.0 the ancestor lookup is skipped even if parentView is set.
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
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
        		R.styleable.AspectRatioImageView, defStyle, 0);
        // drivenBy is a bit set: bit 0x01 turns on width driving and bit 0x02 height driving. A
        // value of 3 sets both, and the default 0 sets neither, so measuring defers to ImageView.
        widthDriven = (styledAttrs.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 0x01) == 0x01;
        heightDriven = (styledAttrs.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 0x02) == 0x02;
        parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Room for the image itself: the offered size minus padding on that axis, kept as a double
        // so the ratio math below does not truncate.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // If a parent view ID and (re)size ratios are specified, recompute
        // the max width and max height based on a fraction of the size of the 
        // parent
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
        	ViewParent parent = getParent();
        	// Walks up the ancestors until one has the wanted ID, stopping at the first parent
        	// that is not a View, so an ID that is never found leaves the limits unchanged.
        	while (parent instanceof View)
        	{
        		View parentAsView = (View) parent;
        		if (parentAsView.getId() == parentViewId)
        		{
        			ViewGroup.LayoutParams parentLayoutParams = parentAsView.getLayoutParams();
        			if (parentLayoutParams != null)
        			{
        				// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
        				// are negative, so those fall back to the ancestor's last measured size.
        				int parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width :
        						parentAsView.getMeasuredWidth();
        				int parentHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height :
        					parentAsView.getMeasuredHeight();
        				// Example: an ancestor 800 wide, widthRatio 0.5 and 20 of horizontal
        				// padding give 800 * 0.5 - 20 = 380.
        				double maxWidthOfParent = parentWidth * widthRatio - horizontalPadding;
        				double maxHeightOfParent = parentHeight * heightRatio - verticalPadding;
        				// The ancestor limit can only shrink the room, never enlarge it, and a
        				// result of zero or less is ignored.
        				if (maxWidthOfParent > 0 && maxWidth > maxWidthOfParent)
        				{
        					maxWidth = maxWidthOfParent;
        				}
        				if (maxHeightOfParent > 0 && maxHeight > maxHeightOfParent)
        				{
        					maxHeight = maxHeightOfParent;
        				}
        			}
        			break;
        		}
        		parent = parentAsView.getParent();
        	}
        }
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
	        if (widthDriven && heightDriven)
	        {
	        	double drawableWidth = drawable.getIntrinsicWidth();
	        	double drawableHeight = drawable.getIntrinsicHeight();
	        	if (drawableWidth > 0 && drawableHeight > 0)
	        	{
		        	// Taking the smaller factor makes the image fit both limits. Example: a
		        	// 200x100 drawable with room 380x300 gives factors 1.9 and 3.0, so 1.9 scales
		        	// it to 380x190 before padding is added back.
		        	double resizeFactor = Math.min(Math.abs(maxWidth / drawableWidth),
		        			Math.abs(maxHeight / drawableHeight));
	        		// Adding 0.5 before the int cast rounds a positive size to the nearest pixel
	        		// instead of truncating it.
	        		widthSize = (int) (0.5 + drawableWidth * resizeFactor) + horizontalPadding;
	        		widthMode = MeasureSpec.EXACTLY;
	        		heightSize = (int) (0.5 + drawableHeight * resizeFactor) + verticalPadding;
	        		heightMode = MeasureSpec.EXACTLY;
		        	// Measure with the scaled width and height
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
		        			MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	        	}
	        	else
	        		// Defer to super
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	        else if (widthDriven)
	        {
	        	double drawableWidth = drawable.getIntrinsicWidth();
	        	if (drawableWidth > 0)
	        	{
	        		// Only the height is forced; the width spec passes through unchanged. Example:
	        		// room 380 wide and a 200x100 drawable give 380 * 100 / 200 = 190, plus
	        		// vertical padding.
	        		heightSize = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth) + verticalPadding;
	        		heightMode = MeasureSpec.EXACTLY;
		        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	        	}
	        	else
	        		// Defer to super
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	        else if (heightDriven)
	        {
	        	double drawableHeight = drawable.getIntrinsicHeight();
	        	if (drawableHeight > 0)
	        	{
	        		// Mirror of the width-driven case: the width is derived from the room in
	        		// height times the drawable's width-to-height ratio, and the height spec
	        		// passes through.
	        		widthSize = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight) + horizontalPadding;
	        		widthMode = MeasureSpec.EXACTLY;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec);
	        	}
	        	else
	        		// Defer to super
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	        else
	        	// Defer to super
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        	// Defer to super
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Sizes an ImageView so it follows its drawable's intrinsic aspect ratio, with an optional cap
 * taken from an ancestor view's size times a ratio. The constructor reads the mode flags,
 * reference id and ratios once into final fields. onMeasure removes padding from the incoming
 * specs to get the content size. It then shrinks that size to the ancestor cap and, for the chosen
 * mode, replaces one or both specs with EXACTLY sizes derived from the drawable. The result goes
 * to ImageView.onMeasure.
 */
package com.synelin.masterkicau;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends ImageView to support maintaining a specific aspect ratio.
 */

public class AspectRatioImageView extends ImageView {

    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read by index, so indices 0 to 3 must keep the order of the entries in
     * R.styleable.AspectRatioImageView.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);

        // The int at index 0 is a bit set: bit value 2 turns on width-from-height and bit value 1
        // turns on height-from-width. For example, 3 sets both (3 & 2 == 2 and 3 & 1 == 1), which
        // selects the fit-inside branch in onMeasure.
        widthFromHeight = (a.getInt(0, 0) & 2) == 2;
        heightFromWidth = (a.getInt(0, 0) & 1) == 1;
        // -1 means no reference view, and onMeasure skips the ancestor search for it.
        referenceViewId = a.getResourceId(2, -1);
        // Both ratios default to 1, and when both are 1 onMeasure skips the ancestor cap entirely.
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);

        // The values are already copied into fields, so the TypedArray can be recycled right away.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // Adjust width and height based on view padding
        double width = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        // These are content sizes without padding and can be negative when the padding exceeds the
        // spec size.
        double height = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // Optionally restrict this view's size by another view's size multiplied by a ratio.
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {

            View referenceView = null;

            // Walk up the ancestors looking for the reference view
            ViewParent parent = getParent();
            // Only ancestors are searched, not siblings. The loop stops at the first parent that
            // is not a View, such as the view root, which leaves referenceView null.
            while (parent instanceof View) {
                if (((View) parent).getId() == referenceViewId) {
                    referenceView = (View) parent;
                    break;
                }
                parent = parent.getParent();
            }

            if (referenceView != null) {
                ViewGroup.LayoutParams params = referenceView.getLayoutParams();
                if (params != null) {
                    // Uses the ancestor's fixed layout width when it is positive, otherwise its
                    // measured width from the last pass. Example: params.width 400, widthRatio 0.5
                    // and paddingX 20 give w = 0.5 * 400 - 20 = 180.
                    double w = widthRatio * ((double) (params.width > 0 ? params.width
                        : referenceView.getMeasuredWidth())) - paddingX;

                    double h = heightRatio * ((double) (params.height > 0 ? params.height
                        : referenceView.getMeasuredHeight())) - paddingY;

                    // The cap can only shrink the size, and a cap that is zero or negative is
                    // ignored.
                    if (w > 0 && width > w) {
                        width = w;
                    }
                    if (h > 0 && height > h) {
                        height = h;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // With both flags set, the drawable is scaled to fit inside width by height by the
            // smaller factor. Example: a 200x100 drawable in a 300x300 content area gives scale
            // min(1.5, 3) = 1.5, so the content becomes 300x150 before padding is added back.
            if (widthFromHeight && heightFromWidth) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report a value that is not positive, and
                // then both specs pass through unchanged.
                if (originalWidth > 0 && originalHeight > 0) {
                    double scale = Math.min(Math.abs(width / originalWidth),
                            Math.abs(height / originalHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the spec covers the whole view.
                    widthMeasureSpec = MeasureSpec
                        .makeMeasureSpec((int) ((originalWidth * scale) + 0.5) + paddingX,
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec
                        .makeMeasureSpec((int) ((originalHeight * scale) + 0.5) + paddingY,
                            MeasureSpec.EXACTLY);
                }
            } else if (heightFromWidth) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();
                // Only the width is a divisor here, so only it must be positive.
                if (originalWidth > 0) {
                    // Example: content width 300 and a 200x100 drawable give height 300 * 100 /
                    // 200 = 150.
                    double scaledHeight = width * originalHeight / originalWidth;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (scaledHeight + 0.5) + paddingY, MeasureSpec.EXACTLY);
                }
            } else if (widthFromHeight) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();
                if (originalHeight > 0) {
                    // Example: content height 150 and a 200x100 drawable give width 150 * 200 /
                    // 100 = 300.
                    double scaledWidth = height * originalWidth / originalHeight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (scaledWidth + 0.5) + paddingX, MeasureSpec.EXACTLY);
                }
            }
        }
        // Set measure and be done with it
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

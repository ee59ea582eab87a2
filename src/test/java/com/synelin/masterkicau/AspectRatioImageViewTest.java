/*
 * Checks that AspectRatioImageView takes its height from its width by the drawable's ratio, and
 * caps the width only when an ancestor carries the referenceView id. The same view is measured
 * twice with an 800-pixel AT_MOST spec, before and after the frame gets that id.
 */
package com.synelin.masterkicau;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /** Height from width, for a 2:1 drawable, with the width capped at half the reference view's. */
    @Test
    public void onlyAnAncestorCarryingTheReferenceIdCapsTheSize()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "1").addAttribute(R.attr.referenceView, "@id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // A 200×100 bitmap gives a 2:1 ratio, so the height is half the width.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        activity.setContentView(frame, new ViewGroup.LayoutParams(400, 400));
        final int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST);

        // No ancestor carries the id: the walk ends at the window's root and nothing is capped.
        view.measure(spec, spec);
        // The width is 800 from the spec, so the height is 800 / 2 = 400.
        assertEquals(400, view.getMeasuredHeight());
        frame.setId(R.id.list);
        // Without forceLayout, a measure with unchanged specs can reuse the cached result, and the
        // id change would go unseen.
        view.forceLayout();
        view.measure(spec, spec);
        // The cap is 0.5 × the frame's width of 400 = 200, so the height is 200 / 2 = 100.
        assertEquals(100, view.getMeasuredHeight());
    }
}

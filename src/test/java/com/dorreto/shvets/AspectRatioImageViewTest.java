package com.dorreto.shvets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView, built from its XML attributes, measured in a 300x300 space. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with a 200x100 drawable, measured in at most 300x300; returns "WxH". */
    private static String measure(AspectRatioImageView view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // AT_MOST lets the view shrink below 300 on either side but never grow past it.
        int space = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(space, space);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void bothSidesFitTheDrawableIntoTheSpace() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "both").build();
        // The 2:1 drawable widens to the 300 limit; its height follows at 300 / 2 = 150, which
        // fits.
        assertEquals("300x150", measure(new AspectRatioImageView(context, attrs)));
    }

    /** A view bounded to half the width of its music_controls ancestor. */
    private AspectRatioImageView halfWidthOfMusicControls() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioTarget, "@id/music_controls")
                .build();
        return new AspectRatioImageView(context, attrs);
    }

    @Test
    public void anAncestorAtAWidthRatioBoundsTheView() {
        AspectRatioImageView view = halfWidthOfMusicControls();
        FrameLayout target = new FrameLayout(context);
        target.setId(R.id.music_controls);
        // The target is never measured or laid out, so its 400x400 comes only from these layout
        // params.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // An extra layer, so the target has to be found above the view's direct parent.
        FrameLayout between = new FrameLayout(context);
        target.addView(between);
        between.addView(view);
        // 400 * 0.5 = 200 wide at most; the height bound (400 * 1.0) is larger than the space.
        assertEquals("200x100", measure(view));
    }

    @Test
    public void aTargetIdThatNoAncestorHasLeavesTheSpaceAsItIs() {
        AspectRatioImageView view = halfWidthOfMusicControls();
        // in a shown window, whose root has a parent that is not a view
        Robolectric.setupActivity(Activity.class).setContentView(view);
        // This is the same result as with no ratio target: an id that is never found adds no
        // bound.
        assertEquals("300x150", measure(view));
    }
}

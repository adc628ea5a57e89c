/*
 * Checks custom views and the Glide setup in a plain Robolectric activity. view builds an
 * AspectRatioImageView from an attribute set and gives it a 200 by 100 drawable, so every sized
 * case works from a 2:1 ratio; measure applies AT_MOST limits. The other tests check that
 * DetachingRecyclerView drops its adapter when removed and that Glide picks up the app's decode
 * format.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@id/audio_download_notification");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(ImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewSizesFromDrawable() {
        // Under a 400 by 400 AT_MOST limit the width fills 400 and the height follows at 400 / 2 =
        // 200. With an exact width of 400 and an unspecified height, the same 200 results.
        AspectRatioImageView both = view("height|width", null);
        measure(both, 400, 400);
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
        both.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, both.getMeasuredHeight());

        AspectRatioImageView height = view("height", null);
        // Vertical padding is added after scaling: a width of 300 gives 150 of content, plus 5 + 5
        // of padding, so 160.
        height.setPadding(0, 5, 0, 5);
        height.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(160, height.getMeasuredHeight());

        AspectRatioImageView width = view("width", null);
        // Adjusting only the width from an exact height of 300 gives 300 × 2 = 600, which is
        // within the 1000 limit.
        width.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(600, width.getMeasuredWidth());

        AspectRatioImageView plain = view("height|width", null);
        ImageView reference = new ImageView(activity);
        // A ColorDrawable has no intrinsic size, so this view must measure exactly as a plain
        // ImageView does.
        plain.setImageDrawable(new ColorDrawable(0xff0000ff));
        reference.setImageDrawable(new ColorDrawable(0xff0000ff));
        measure(plain, 400, 400);
        measure(reference, 400, 400);
        assertEquals(reference.getMeasuredWidth(), plain.getMeasuredWidth());
        assertEquals(reference.getMeasuredHeight(), plain.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.audio_download_notification);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // widthRatio 0.5 and parentId point the cap at the ancestor with id
        // audio_download_notification. That gives 1000 × 0.5 = 500 of total width; minus 20 of
        // padding this leaves 480 of content and a height of 480 / 2 = 240, far under the 2000
        // limit.
        AspectRatioImageView view = view("height|width", "0.5");
        view.setPadding(10, 0, 10, 0);
        parent.addView(view);
        measure(view, 2000, 2000);
        assertEquals(480, view.getMeasuredWidth() - 20);
        assertEquals(240, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        activity.setContentView(list);
        RecyclerView.Adapter<?> adapter = new PlaylistAdapter(activity, null, null, null);
        list.setAdapter(adapter);
        assertSame(adapter, list.getAdapter());
        ((FrameLayout) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesConfiguration() {
        // Reads Glide's private decodeFormat field by reflection, so this test breaks if that
        // field is renamed.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(activity), "decodeFormat"));
    }
}

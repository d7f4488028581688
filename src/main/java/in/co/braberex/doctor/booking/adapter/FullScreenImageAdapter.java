/*
 * Feeds a ViewPager one page per image address. For a position, instantiateItem inflates
 * fullscreen_image, has Glide load the address into its ImageView, adds the page to the container
 * and returns the page itself. isViewFromObject matches that page by identity, and destroyItem
 * removes it again.
 */
package in.co.braberex.doctor.booking.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import in.co.braberex.doctor.booking.R;

import java.util.ArrayList;

/**
 * Pager adapter of the full-screen viewer: one page per image address, the image loaded with Glide.
 */
public class FullScreenImageAdapter extends PagerAdapter {
    private final Activity _activity;
    /**
     * The caller's list is kept as is, and getCount reads its size on each call.
     */
    private final ArrayList<String> _imagePaths;

    public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
        this._activity = activity;
        this._imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return _imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflating with attachToRoot false, then calling addView once, attaches the page a single
        // time.
        View page = LayoutInflater.from(_activity).inflate(R.layout.fullscreen_image, container, false);
        ImageView imgDisplay = (ImageView) page.findViewById(R.id.imgDisplay);
        Glide.with(_activity)
                .load(_imagePaths.get(position))
                .into(imgDisplay);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

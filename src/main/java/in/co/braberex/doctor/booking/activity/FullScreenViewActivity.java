/*
 * Shows one image full screen: the "url" extra is wrapped in a single-item list and handed to a
 * FullScreenImageAdapter on the pager.
 */
package in.co.braberex.doctor.booking.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.adapter.FullScreenImageAdapter;

import java.util.ArrayList;

public class FullScreenViewActivity extends AppCompatActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_view);

        String imageUrl = getIntent().getStringExtra("url");

        // Without the extra, or when the layout has no pager, the screen stays empty.
        if(imageUrl != null){
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

            if (viewPager != null){
                ArrayList<String> _imagePaths =  new ArrayList<String>();
                _imagePaths.add(imageUrl);
                setupViewPager(viewPager, _imagePaths);

            }
        }

    }

    /**
     * The adapter receives this activity as its context and the path list unchanged.
     */
    private void setupViewPager(ViewPager viewPager, ArrayList<String> _imagePaths) {
        FullScreenImageAdapter adapter = new FullScreenImageAdapter(this, _imagePaths);
        viewPager.setAdapter(adapter);
    }
}

/*
 * Shows a four-page intro in a ViewPager, with a circle indicator and a Start button that closes
 * the screen. Button and page text colours come from the tuned theme. Each page is built when the
 * pager asks for it: its image is decoded from a drawable, given rounded corners and paired with a
 * tour string. A screen view is sent to analytics on each resume.
 */
package com.galraro.android.nada.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.widget.CirclePageIndicator;

public class TourActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        Button btnStart = (Button) findViewById(R.id.btnStart);

        btnStart.setTextColor(TunedTheme.getInstance(TourActivity.this).getColourTopMenuText());
        // SRC_ATOP tints the button's background drawable with the brand colour but keeps its
        // shape.
        btnStart.getBackground().setColorFilter(TunedTheme.getInstance(TourActivity.this).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);
        viewPager.setAdapter(new CustomPagerAdapter(this));
        // The adapter must be set before the indicator is bound, since the indicator reads its
        // pages from the pager.
        indicator.setViewPager(viewPager);

        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name is set first so the hit below is recorded under it.
        Nada.setScreenName("tour");
        Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public RoundedBitmapDrawable getRoundedCornerBitmap(Bitmap imageBitmap) {
        RoundedBitmapDrawable roundImage =
                RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
        // The corner radius is 2% of the bitmap width. A 500-pixel-wide image gets a 10-pixel
        // radius.
        roundImage.setCornerRadius(imageBitmap.getWidth() * 0.02f);
        return roundImage;
    }


    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Inflated without attaching to the pager, because instantiateItem adds the page
            // itself below.
            ViewGroup layout1 = (ViewGroup) inflater.inflate(R.layout.layout_tour, collection, false);

            ImageView imageView = (ImageView) layout1.findViewById(R.id.imgQuickTour);
            TextView tvQuickTour = (TextView) layout1.findViewById(R.id.tvQuickTour);
            tvQuickTour.setTextColor(TunedTheme.getInstance(mContext).getColourTopMenuText());

            // The cases 0 to 3 cover every position that getCount allows.
            switch (position) {
                case 0:

                    Bitmap res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.stations);
                    RoundedBitmapDrawable roundedBitmap = getRoundedCornerBitmap(res);

                    imageView.setImageDrawable(roundedBitmap);
                    tvQuickTour.setText(mContext.getResources().getString(R.string.tour_text_1));

                    break;

                case 1:

                    res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mobile);
                    roundedBitmap = getRoundedCornerBitmap(res);

                    imageView.setImageDrawable(roundedBitmap);
                    tvQuickTour.setText(mContext.getResources().getString(R.string.tour_text_2));
                    break;

                case 2:

                    res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.personalise);
                    roundedBitmap = getRoundedCornerBitmap(res);

                    imageView.setImageDrawable(roundedBitmap);
                    tvQuickTour.setText(mContext.getResources().getString(R.string.tour_text_3));
                    break;

                case 3:

                    res = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.content);
                    roundedBitmap = getRoundedCornerBitmap(res);
                    imageView.setImageDrawable(roundedBitmap);
                    tvQuickTour.setText(mContext.getResources().getString(R.string.tour_text_4));
                    break;
            }

            collection.addView(layout1);
            return layout1;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the view that instantiateItem returned, which is also the page's key object.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page uses its root view as its key, so matching is by identity.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Pages have no titles. The indicator shows dots only.
            return "";
        }

    }

}

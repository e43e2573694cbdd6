/*
 * Shows a full-screen, swipeable guide with one page per image, and a row of dots that marks the
 * current page. initPoints builds one dot per image, the page listener moves the highlight to the
 * selected page, and GuidePagerAdapter inflates the pages. Tapping the skip button on any page, or
 * the start button on the last page, marks the first launch done, opens TabNavActivity and closes
 * the guide.
 */
package com.eltario.teamcall.ui.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.prefs.AppPrefs;

public class GuideActivity extends BasicActivity {

	/**
	 * The page count and the dot count both come from this array's length.
	 */
	private int[] guideImages = {
			R.mipmap.default_img_001,
			R.mipmap.default_img_002,
			R.mipmap.default_img_003,
			R.mipmap.default_img_004,
	};

	private ViewPager viewPager;
	private LinearLayout pointLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base-class started flag is cleared before super.onCreate and again in every onStart.
		started = false;
		// Window features must be requested before any content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guid);
		initViews();
		initPageListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = false;
	}

	public void initViews() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pointLayout = (LinearLayout) findViewById(R.id.ll_guide_point);
		initPoints();

		viewPager.setAdapter(new GuidePagerAdapter());
	}

	private void initPageListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Exactly one dot, the one at the selected position, gets the highlighted icon.
				for (int j = 0; j < guideImages.length; j++) {
				    if (j == position)
						pointImages[j].setImageResource(R.mipmap.default_icon_slider01);
					else
						pointImages[j].setImageResource(R.mipmap.default_icon_slider02);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private ImageView[] pointImages;
	private ImageView tempImage;

	/**
	 * The first dot starts highlighted to match the initially shown page 0.
	 */
	public void initPoints() {
		pointImages = new ImageView[guideImages.length];
		for (int i = 0; i < pointImages.length; i++) {
			tempImage = new ImageView(this);
			pointImages[i] = tempImage;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);
			tempImage.setLayoutParams(params);
			if (i == 0)
				tempImage.setImageResource(R.mipmap.default_icon_slider01);
			else
				tempImage.setImageResource(R.mipmap.default_icon_slider02);
			pointLayout.addView(tempImage);
		}
	}

	/**
	 * Each page is its own inflated view, which serves as the key object, so isViewFromObject
	 * compares by identity.
	 */
	class GuidePagerAdapter extends PagerAdapter implements View.OnClickListener {
		@Override
		public int getCount() {
			return guideImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(GuideActivity.this).
					inflate(R.layout.layout_guide_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.img_guide);
			imageView.setImageResource(guideImages[position]);

			View startView = view.findViewById(R.id.btn_start);
			startView.setVisibility(View.GONE);
			// The start button appears only on the final page.
			if (position == guideImages.length - 1) {
				startView.setVisibility(View.VISIBLE);
				startView.setOnClickListener(this);
			}
			View jumpView = view.findViewById(R.id.btn_jump);
			// The skip button works on every page.
			jumpView.setOnClickListener(this);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onClick(View view) {
			// Both buttons share this handler, so skipping and starting end the guide the same
			// way.
			AppPrefs.setFirstLaunchDone();
			launchActivity(TabNavActivity.class);
			if (!isFinishing())
				finish();
		}
	}
}

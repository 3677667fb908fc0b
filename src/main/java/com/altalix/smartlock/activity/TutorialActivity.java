/*
 * Shows a three-page swipeable tutorial with three indicator dots, and leaves for login once any
 * page fires its callback. The ViewPager adapter serves prebuilt views from pageViews, and the
 * page-change listener keeps exactly one dot selected for the visible page. Each page's
 * stepListener, and page three's startListener, saves Constants.TUTORIAL_DONE through PrefsHelper,
 * opens LoginActivity and finishes this activity, which removes it from the back stack.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altalix.smartlock.R;
import com.altalix.smartlock.callback.NoOpCallback;
import com.altalix.smartlock.fragment.UCTutorial1;
import com.altalix.smartlock.fragment.UCTutorial2;
import com.altalix.smartlock.fragment.UCTutorial3;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.PrefsHelper;

/**
 * 教程 
 */
public class TutorialActivity extends BaseActivity {

	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private ImageView indicator1;
	private ImageView indicator2;
	private ImageView indicator3;

	private TutorialPagerAdapter pagerAdapter;

	/**
	 * Fixed at three slots to match the three indicators and the position checks in
	 * onPageSelected; the adapter's page count is this length.
	 */
	private View[] pageViews = new View[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		resetAdminPwdFlags();
	}

	/**
	 * Despite its name, this wires the pager and the indicators, then builds the pages last.
	 */
	private void resetAdminPwdFlags() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		indicatorLayout = (LinearLayout) findViewById(R.id.layoutIndicator);
		indicator1 = (ImageView) findViewById(R.id.ivIndicator1);
		indicator2 = (ImageView) findViewById(R.id.ivIndicator2);
		indicator3 = (ImageView) findViewById(R.id.ivIndicator3);

		pagerAdapter = new TutorialPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		// The first dot is selected by hand so that it matches the starting item 0.
		viewPager.setCurrentItem(0);
		indicator1.setSelected(true);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Each branch sets all three dots so that only one stays selected; positions
				// outside 0 to 2 leave the dots unchanged.
				if (position == 0) {
					indicator1.setSelected(true);
					indicator2.setSelected(false);
					indicator3.setSelected(false);
				} else if (position == 1) {
					indicator1.setSelected(false);
					indicator2.setSelected(true);
					indicator3.setSelected(false);
				} else if (position == 2) {
					indicator1.setSelected(false);
					indicator2.setSelected(false);
					indicator3.setSelected(true);
				}
			}
		});
		// This runs after setAdapter; the adapter reads pageViews only when the pager instantiates
		// items.
		initPages();
	}

	private void initPages() {

		UCTutorial1 page1 = new UCTutorial1(this);
		UCTutorial2 page2 = new UCTutorial2(this);
		final UCTutorial3 page3 = new UCTutorial3(this);

		page3.startListener = new NoOpCallback() {
			@Override
			public void onComplete() {
				// All four callbacks repeat this same save, open and finish sequence, so a change
				// here has to be copied to the others.
				PrefsHelper.saveFlag(TutorialActivity.this, Constants.TUTORIAL_DONE);
				CommonUtils.openActivity(LoginActivity.class, true);
				finish();
			}
		};

		page3.stepListener = new NoOpCallback() {
			@Override
			public void onComplete() {
				PrefsHelper.saveFlag(TutorialActivity.this, Constants.TUTORIAL_DONE);
				CommonUtils.openActivity(LoginActivity.class, true);
				finish();
			}
		};

		page2.stepListener = new NoOpCallback() {
			@Override
			public void onComplete() {
				PrefsHelper.saveFlag(TutorialActivity.this, Constants.TUTORIAL_DONE);
				CommonUtils.openActivity(LoginActivity.class, true);
				finish();
			}
		};

		page1.stepListener = new NoOpCallback() {
			@Override
			public void onComplete() {
				PrefsHelper.saveFlag(TutorialActivity.this, Constants.TUTORIAL_DONE);
				CommonUtils.openActivity(LoginActivity.class, true);
				finish();
			}
		};

		pageViews[0] = page1;
		pageViews[1] = page2;
		pageViews[2] = page3;

	}

	private View getPageView(int positon) {
		return pageViews[positon];
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pages are never recreated here; the same three View instances are attached when a page is
	 * needed and detached when it scrolls away.
	 */
	class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The modulo keeps the index within 0 to 2; because getCount returns 3, the pager
			// already passes only 0, 1 or 2, so 2 stays 2.
			position %= pageViews.length;
			View view = getPageView(position);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// An identity check works because instantiateItem returns the page view itself as the
			// key object.
			return arg0 == ((View) arg1);
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}
	}

}

package com.galdavio.ing.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.GuideFragment;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.view.FourViewPager;

/**
 * The first-run guide: four pages, the last with the start button, which ends on the main screen.
 */
public class GuideActivity extends BaseActivity
{
    static final int[] PAGES = {
            R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_guide);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        final View start = findViewById(R.id.guide_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtils.setGuideShown();
                IntentUtils.goMain(GuideActivity.this);
                finish();
            }
        });

        FourViewPager pager = (FourViewPager) findViewById(R.id.guide_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt("intent_key_id", PAGES[position]);
                GuideFragment fragment = new GuideFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                start.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean needLogin()
    {
        return false;
    }
}

/*
 * Shows the intro as a ViewPager of three fragments, built on demand by an inline
 * FragmentPagerAdapter. The pager asks getItem for each position it needs and keeps the fragment
 * under its own tag, which IntroTest looks up to reach a page.
 */
package com.oblanex.justdrinkwater;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

/**
 * The intro: pages through ContentPageOne, ContentPageTwo and ContentPageThree.
 */
public class ContentPager extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentpager_layout);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount limits positions to 0 to 2, so the default branch only ever meets
                // position 2.
                switch (position) {
                    case 0:
                        return new ContentPageOne();
                    case 1:
                        return new ContentPageTwo();
                    default:
                        return new ContentPageThree();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }
}

/*
 * Pages a fixed list of prebuilt emotion grids, one grid per page.
 */
package com.belnoro.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class EmotionPagerAdapter extends PagerAdapter {

    private List<GridView> gridViews;

    public EmotionPagerAdapter(List<GridView> gridViews) {
        this.gridViews = gridViews;
    }

    @Override
    public int getCount() {
        return gridViews.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(gridViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The grid itself is added and returned as the page key, so isViewFromObject can match by
        // identity and destroyItem removes that same grid from the container.
        container.addView(gridViews.get(position));
        return gridViews.get(position);
    }


}

/*
 * Feeds a GridView with one ImageView per entry of imageNames, resolving each name to a drawable
 * of the app's own package each time a cell is bound. The array is held by reference, so the cell
 * count and images follow whatever names it holds when the grid next asks.
 */
package com.oblanex.justdrinkwater;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid adapter for the achievement slots: each cell shows the drawable named in imageNames.
 */
public class AchievementsAdapter extends BaseAdapter {
    Context context;
    String[] imageNames;

    public AchievementsAdapter(Context context, String[] imageNames) {
        this.context = context;
        this.imageNames = imageNames;
    }

    @Override
    public int getCount() {
        return imageNames.length;
    }

    @Override
    public Object getItem(int position) {
        return imageNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are; the cast holds because this adapter only ever
        // hands out ImageViews.
        ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
        imageView.setImageResource(context.getResources().getIdentifier(imageNames[position], "drawable", context.getPackageName()));
        return imageView;
    }
}

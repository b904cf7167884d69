/*
 * Supplies a grid of emotion icons whose count is one more than the name list. The extra last cell
 * shows the delete drawable, and every other cell shows the drawable that EmotionMap.emotionResIds
 * maps to its name. Cells are square, itemSize on each side.
 */
package com.belnoro.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnoro.chat.R;
import com.belnoro.chat.util.EmotionMap;

import java.util.List;

/**
 * 表情网格适配器，最后一项为删除按钮
 */
public class EmotionAdapter extends BaseAdapter {

    private Context context;

    private int itemSize;

    private List<String> emotionNames;


    @Override
    public Object getItem(int position) {
        return getEmotionName(position);
    }


    public EmotionAdapter(Context context, List<String> emotionNames, int itemSize) {
        this.context = context;
        this.emotionNames = emotionNames;
        this.itemSize = itemSize;
    }

    @Override
    public int getCount() {
        // The extra cell is the delete button, so 20 names give 21 cells and position 20 is
        // delete.
        return emotionNames.size() + 1;
    }


    public String getEmotionName(int position) {
        return emotionNames.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        // The padding is one eighth of itemSize on every side, so an itemSize of 80 leaves a
        // 60-pixel icon.
        imageView.setPadding(itemSize / 8, itemSize / 8, itemSize / 8, itemSize / 8);
        imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        if (position == getCount() - 1) {
            imageView.setImageResource(R.drawable.chat_compose_emotion_delete);
        } else {
            String emotionName = emotionNames.get(position);
            imageView.setImageResource(EmotionMap.emotionResIds.get(emotionName));
        }
        return imageView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}

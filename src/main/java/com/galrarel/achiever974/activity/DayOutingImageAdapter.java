/*
 * Fills a grid with fixed drawable resources, one square cell per resource id, with the name and
 * count labels left blank. Each cell's side is the width passed to the constructor.
 */
package com.galrarel.achiever974.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrarel.achiever974.R;

public class DayOutingImageAdapter extends BaseAdapter {
    private Context mContext;
    Integer[] mThumbIds;
    int width = 140;

    /**
     * c must be an Activity, because getView casts it to get its layout inflater.
     */
    public DayOutingImageAdapter(Context c, int w, Integer[] ids) {
        mContext = c;
        mThumbIds = ids;
        width = w;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return mThumbIds[position];
    }

    public long getItemId(int position) {
        // Every item reports id 0, so the grid cannot tell items apart by id.
        return 0;
    }

    private LayoutInflater mInflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new item view is inflated for every position
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.item_gallery_album, null, false);

        // Using the same width for both sides makes each cell a square; with width 352 the cell is
        // 352 by 352 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
        ((RelativeLayout) itemView.findViewById(R.id.main_lay)).setLayoutParams(layoutParams);

        ImageView imageView_album = (ImageView) itemView.findViewById(R.id.imageView_album);
        TextView textView_album_name = (TextView) itemView.findViewById(R.id.textView_album_name);
        TextView textView_total_image = (TextView) itemView.findViewById(R.id.textView_total_image);

        imageView_album.setImageResource(mThumbIds[position]);
        // The shared item layout's text fields are cleared so that only the image shows.
        textView_album_name.setText("");
        textView_total_image.setText("");

        return itemView;
    }
}

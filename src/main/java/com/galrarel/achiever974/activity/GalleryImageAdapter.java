package com.galrarel.achiever974.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrarel.achiever974.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;

/**
 * Shows an album's photos as square cells, each loading the "image" URL of its entry.
 */
public class GalleryImageAdapter extends BaseAdapter {
    private final Context mContext;
    private final JSONArray galleryArray;
    private final int width;
    private final DisplayImageOptions options;

    /**
     * w is the side length in pixels of each square cell.
     */
    public GalleryImageAdapter(Context c, int w, JSONArray images) {
        mContext = c;
        width = w;
        galleryArray = images;
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .showImageOnLoading(R.drawable.placeholder_img)
                .showImageOnFail(R.drawable.placeholder_img)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(c).defaultDisplayImageOptions(options).build());
    }

    public int getCount() {
        return galleryArray.length();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_gallery_album, null, false);
            convertView.findViewById(R.id.main_lay).setLayoutParams(new RelativeLayout.LayoutParams(width, width));
        }
        ImageView imageView_album = convertView.findViewById(R.id.imageView_album);
        ImageLoader.getInstance().displayImage(galleryArray.optJSONObject(position).optString("image"), imageView_album, options);
        return convertView;
    }
}

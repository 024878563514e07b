/*
 * Shows a list of images as ViewPager pages, one page for each JSON object that has an "image"
 * URL. The constructor sets display options and initializes the global Universal Image Loader.
 * instantiateItem inflates a page, starts an asynchronous load and adds the page to the container.
 * The load callbacks then toggle the progress bar and scale the bitmap to the screen width. The
 * inflated view itself is the key object that the pager uses to match and later remove pages.
 */
package com.galrarel.achiever974.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.galrarel.achiever974.R;
import com.galrarel.achiever974.util.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private JSONArray mResources;
    DisplayImageOptions options;

    public CustomPagerAdapter(Context context, JSONArray resources) {
        mContext = context;

        mResources = resources;
        // RGB_565 uses half the memory per pixel of ARGB_8888 and drops transparency; downloads
        // are cached both in memory and on disk.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext).defaultDisplayImageOptions(options).build();
        // Each new adapter re-runs init on the process-wide ImageLoader singleton with these
        // options.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public int getCount() {
        return mResources.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated without attaching, because the pager adds the page itself a few lines below.
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

        final ZoomImageView imageView = itemView.findViewById(R.id.full_image_view);
        final ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
        try {
            // If the entry is missing or has no "image" string, the exception is only logged, and
            // an empty page is still added so the page count stays in step with getCount.
            JSONObject jsonObject = mResources.getJSONObject(position);
            String imageUrl = jsonObject.getString("image");

            ImageLoader.getInstance().loadImage(imageUrl, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    imageView.setImageResource(R.drawable.profile_pic);
                    progressBar.setVisibility(View.GONE);

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                    if (bitmap != null) {
                        // Scale the image to the screen width, keeping its aspect ratio
                        float screenWidth= getScreenWidth((Activity) mContext);
                        float imageHeight=0;
                        if(bitmap.getWidth()!=0 &&bitmap.getHeight()!=0)
                        { imageHeight=(screenWidth * bitmap.getHeight()) / bitmap.getWidth();}
                        else
                            imageHeight=screenWidth;
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int)screenWidth, (int)imageHeight, true);
                        imageView.setImageBitmap(bitmap);

                    }
                    else imageView.setImageResource(R.drawable.profile_pic);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    /**
     * Returns the width in pixels of the activity's default display.
     */
    public static float getScreenWidth(Activity context)
    {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
}

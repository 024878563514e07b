/*
 * Shows one day's classwork or homework in a list, with a header holding the shown date and
 * buttons that step one day back or forward. The first time the view is built it posts one request
 * for all work and keeps the chosen section as a JSON object keyed by date text. After that, each
 * date change only looks up that object through getWork and makes no further network call. The
 * header text is the single source of the current date: changeDate parses it, shifts it, writes it
 * back and uses it as the lookup key. The adapter reads assignmentArray directly, so getWork must
 * replace that array before it notifies the adapter.
 */
package com.galrarel.achiever974.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrarel.achiever974.R;
import com.galrarel.achiever974.Volley.VolleySingleton;
import com.galrarel.achiever974.activity.Config;
import com.galrarel.achiever974.activity.CreateRequestClass;
import com.galrarel.achiever974.activity.VideoDetailActivity;
import com.galrarel.achiever974.activity.WorkImageActivity;
import com.galrarel.achiever974.ads.AdsClass;
import com.galrarel.achiever974.util.AlertBoxUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFragment extends Fragment {

    private static final String TAG = "DailyWorkActivity";
    ListView  _listView_assignment;
    ProgressBar progressBar;TextView textView_no_work; LinearLayout lay_empty_work;
    /**
     * Date text of the shown day in dd/MM/yyyy form, set only by changeDate and used to restore
     * the header when the view is rebuilt with data already held.
     */
    String currentDate;
    TextView textView_date;
    /**
     * Assignments of the shown day, read by the adapter by index; getWork replaces this array
     * rather than editing it.
     */
    JSONArray assignmentArray = new JSONArray();
    /**
     * Chosen section of the server reply, mapping date text to an array of assignments; it stays
     * empty until a request succeeds, which is what makes onCreateView fetch.
     */
    JSONObject workArray = new JSONObject();
    int homeWorkType = 0;//0 for Classwork ; 1 for HomeWork

	EfficientAdapter customAdapter;
	DisplayImageOptions options;

    /**
     * Builds the list with its date header and starts the fetch only when no data is held yet.
     * Fields outlive a rebuilt view, so a fragment that already has data just shows its last date
     * again. Any "pos" other than 0 selects homework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_daily_work, container, false);

        //Get Current Type
        homeWorkType = getArguments().getInt("pos");

		// RGB_565 uses two bytes per pixel instead of four and drops transparency; images are
		// cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .build();
        // The loader is a process-wide singleton, so this configuration also serves the
        // displayImage calls in getView.
        ImageLoader.getInstance().init(config);

        lay_empty_work = (LinearLayout)rootView.findViewById(R.id.lay_empty_work);
        _listView_assignment = (ListView) rootView.findViewById(R.id.listView_assignment);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        textView_no_work = (TextView)rootView.findViewById(R.id.textView_no_work);

        ViewGroup headView = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.header_daily_work, _listView_assignment,false);
        textView_date = (TextView) headView.findViewById(R.id.textView_date);
        // Adding the header with isSelectable false makes it position 0 of the ListView, so the
        // click listeners subtract one to reach the array index.
        _listView_assignment.addHeaderView(headView,null,false);

        // Starts on today's date; changeDate later reads the date back from this text.
        Date  aDate = new Date();
        textView_date.setText(getDateString(aDate));

        Button button_prev = (Button) headView.findViewById(R.id.button_prev);
        Button button_next = (Button) headView.findViewById(R.id.button_next);

        button_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsClass.saveAdCount(getActivity());
                changeDate(-1);
            }
        });
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsClass.saveAdCount(getActivity());
                changeDate(1);
            }
        });


        customAdapter = new EfficientAdapter(getActivity());
		_listView_assignment.setAdapter(customAdapter);

        // Both arrays empty means nothing has loaded yet, or the last fetch failed, so a fetch
        // starts; otherwise workArray is reused for currentDate and no request runs.
        if(workArray.length() == 0 && assignmentArray.length() == 0)
            getDailywork(getActivity());
        else {
            textView_date.setText(currentDate);
            progressBar.setVisibility(View.GONE);
            getWork(currentDate);
        }

		return rootView;
	}

    /**
     * Moves the shown date by days (negative goes back, 0 keeps it) and reloads the list for it.
     * Calendar.add carries into larger fields, so adding one day to the last day of a month gives
     * day 1 of the next month, and years roll over the same way.
     */
    public void changeDate(int days){
        Date aDate = stringToDate(textView_date.getText().toString(),"dd/MM/yyyy");

        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        cal.add(Calendar.DAY_OF_YEAR, days);
        Date nextDate = cal.getTime();

        textView_date.setText(getDateString(nextDate));
        currentDate = textView_date.getText().toString();
        getWork(textView_date.getText().toString());

    }
    
    // Convert String to java.util Date
    private Date stringToDate(String aDate,String aFormat) {
        // Parsing with a ParsePosition returns null for malformed text instead of throwing
        // ParseException, and any text after a valid date is ignored.
        if(aDate==null) return null;
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
        return simpledateformat.parse(aDate, pos);
    }
    
    // Convert Date to String
    public String getDateString(Date date){
        // Day and month are zero-padded, so day 5 of month 3 becomes 05/03/ followed by the
        // four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy"); //Set your date format
        return df.format(date);

    }

    /**
     * Shows the work for one date key: it sets the empty-state text for the section, swaps in that
     * date's array, refreshes the list and toggles the empty layout. A JSON exception stops the
     * remaining steps silently.
     */
    public void getWork(String workdate){
        try{
            if(homeWorkType == 0)
                textView_no_work.setText("No Classwork!");
            else
                textView_no_work.setText("No Homework!");

            // workArray is keyed by the date text in dd/MM/yyyy form, the same text shown in the
            // header, so the two formats must stay identical. A date with no key has no work.
            assignmentArray = workArray.has(workdate) ? workArray.getJSONArray(workdate) : new JSONArray();
            // A single entry whose id is the string "0" marks a day with no real work, so it
            // becomes an empty list.
            if(assignmentArray.length()== 1 && assignmentArray.getJSONObject(0).get("id").equals("0")){
                assignmentArray = new JSONArray();
            }

            // Must follow the array swap, since getCount and getView read assignmentArray by
            // index.
            customAdapter.notifyDataSetChanged();
            //Scroll to top of the list
            _listView_assignment.setSelection(0);

            if(assignmentArray.length() == 0)
                lay_empty_work.setVisibility(View.VISIBLE);
            else
                lay_empty_work.setVisibility(View.GONE);

        }catch (Exception e){}
    }

    /**
     * Posts one request for all daily work and keeps the list hidden behind the progress bar until
     * the reply arrives. On success it loads the chosen section and shows the header date through
     * changeDate(0). The list stays hidden when the server answers code 0 or the request fails.
     */
    private void getDailywork( final Context context){
        progressBar.setVisibility(View.VISIBLE);
        _listView_assignment.setVisibility(View.GONE);

        String url = Config.GetUrl() + "AppDailywork";
        // The body is the map from CreateRequestClass for this student plus the school id, sent as
        // a JSON object.
        Map<String,String> aRequestMap = CreateRequestClass.CreateRequest("40", Config.studentId);

		aRequestMap.put("schoolid",Config.schoolId);
        final AlertBoxUtil alertBoxUtil = new AlertBoxUtil();

        JSONObject dailyWorkRequest = new JSONObject(aRequestMap);

        JsonObjectRequest dailyWorkRequestAlert =new JsonObjectRequest(Request.Method.POST,
                url,
                dailyWorkRequest,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);

                        try {
                            int msgCode = response.getInt("code");
                            // Code 0 carries a message from the server that is shown as an alert;
                            // any other code is treated as success.
                            if (msgCode == 0) {

                                // The reply can arrive after the fragment has left its activity,
                                // so the alert is shown only while it is attached.
                                if (getActivity() != null)
                                    alertBoxUtil.confirmationAlert(context, "", response.getString("message"), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertBoxUtil.release();
                                        }
                                    });

                            } else {
                                _listView_assignment.setVisibility(View.VISIBLE);

                                // Both sections arrive in one reply; only the first object of the
                                // chosen array is kept, and every date key lives in it.
                                if (homeWorkType == 0) {
                                    //Load Assignment Data
                                    workArray = response.getJSONArray("classwork").getJSONObject(0);
                                } else {
                                    workArray = response.getJSONArray("homework").getJSONObject(0);
                                }
                                // Zero days keeps the header date, runs the lookup and sets
                                // currentDate for a rebuilt view to restore.
                                changeDate(0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Missing or mistyped fields in the reply end up here and show the
                            // generic server error text.
                            if (getActivity() != null)
                                alertBoxUtil.confirmationAlert(context, "", getResources().getString(R.string.server_error), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertBoxUtil.release();
                                    }
                                });
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // With both arrays still empty after a failure, the next onCreateView
                        // fetches again.
                        if (getActivity() != null){
                            progressBar.setVisibility(View.GONE);
                            Config.showJsonError(context, error, false);
                        }

                    }
                });

        // The tag groups this request in the Volley queue so it can be cancelled by tag.
        dailyWorkRequestAlert.setTag(TAG);
        // A 20 second timeout, one retry and a backoff multiplier of 1.0, so the retry waits 40
        // seconds.
        dailyWorkRequestAlert.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(dailyWorkRequestAlert);

    }

	/**
	 * Shared by getView and the video click listener, each of which overwrites them before use, so
	 * they carry nothing between calls.
	 */
	String _youtubeId="";
	String _youtubeThumbnail="";


	/**
	 * Opens the full image for a row without a video. The clicked view's parent is the row, so
	 * getPositionForView gives its ListView position, which is one more than the array index
	 * because of the header.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			int position = _listView_assignment.getPositionForView((View) v.getParent());

			Intent intent;
			try {
				intent = new Intent (getActivity(), WorkImageActivity.class);

				// Example: the first assignment sits at ListView position 1 and is read from index
				// 0.
				intent.putExtra("ImageUrl", assignmentArray.getJSONObject(position-1).getString("file"));
				intent.putExtra("workTitle", assignmentArray.getJSONObject(position-1).getString("heading"));

				startActivity(intent);
			} catch (JSONException e) {

			}

		}
	};

	/**
	 * Opens the video player for a row whose heading holds a video link, passing the row's
	 * description and the extracted id.
	 */
	private View.OnClickListener youtubClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			try {
				int position = _listView_assignment.getPositionForView((View) v.getParent());
				Intent intent = new Intent();

				// The video link is read from "heading", where getView detects the video.
				String Url = assignmentArray.getJSONObject(position-1).getString("heading");
				_youtubeId = Config.getYoutubeId(Url);

				// Same id-length test as getView, so an id of four characters or fewer opens
				// nothing.
				if(_youtubeId.length() > 4) {
					intent = new Intent(getActivity().getApplicationContext(), VideoDetailActivity.class);

						intent.putExtra("description", assignmentArray.getJSONObject(position-1).getString("description"));
						intent.putExtra("youtubeid", _youtubeId);

						startActivity(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};


    /**
     * Keeps a row's views so a recycled row skips the findViewById lookups; textview_date is
     * filled with the heading.
     */
    static class ViewHolder {
        TextView textview_subject;
        TextView textview_date;
        ImageView imageView_work;

    }


    /**
     * Positions here are array indexes, and the header row is not counted; ListView places the
     * header itself.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;


        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

        }

        /**
         * The number of items in the list is determined by the number of assignments
         * in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */

        public int getCount() {

            return assignmentArray.length();
        }

        /**
         * Returns the position itself rather than the JSON entry.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Fills a row from the entry at position: subject, heading and an image. The image is the
         * video thumbnail, else thumbimage, else file, and is hidden when none exists.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            //Creating a new row View
            if (convertView != null && convertView.getTag() != null) {
                // A recycled row keeps its holder in its tag; a row without one is inflated again.
                holder = (ViewHolder) convertView.getTag();
            } else {
                // Inflating without a parent drops the layout parameters set on the row's root
                // element.
                convertView = mInflater.inflate(R.layout.row_work, null);


                holder = new ViewHolder();
                holder.textview_subject = (TextView) convertView.findViewById(R.id.textView_subject);
                holder.textview_date = (TextView) convertView.findViewById(R.id.textView_date);
                holder.imageView_work = (ImageView) convertView.findViewById(R.id.imageview_work);

                convertView.setTag(holder);
            }


            try {
                //Assigning contents over TextViews and ImageViews
                holder.textview_subject.setText(assignmentArray.getJSONObject(position).getString("subject"));
                holder.textview_date.setText(assignmentArray.getJSONObject(position).getString("heading"));

                String _imageurl = assignmentArray.getJSONObject(position).getString("thumbimage");
                String _picUrl = assignmentArray.getJSONObject(position).getString("file");
                // Reset per row so an earlier row's video id cannot carry over into this one.
                _youtubeId = "";_youtubeThumbnail = "";

                // Only headings longer than 15 characters are tried as video links, and an id
                // longer than four characters counts as found.
                if(assignmentArray.getJSONObject(position).getString("heading").length() > 15)
                    _youtubeId = Config.getYoutubeId(assignmentArray.getJSONObject(position).getString("heading"));

                // A found video replaces both URLs with its thumbnail, so the row shows that
                // thumbnail and later gets the video listener.
                if(_youtubeId.length() > 4){
                    _youtubeThumbnail = Config.getYoutubeThumbnail(_youtubeId);
                    _imageurl = _youtubeThumbnail;_picUrl = _youtubeThumbnail;
                }

                // Example: with thumbimage and file both empty and no video, the image is hidden;
                // with only file set, file is loaded as the thumbnail.
                if (_imageurl.length() == 0 && _picUrl.length() == 0)
                    holder.imageView_work.setVisibility(View.GONE);
                else {
                    // The placeholder goes in first because a recycled row still shows the
                    // previous row's image until the new load finishes.
                    holder.imageView_work.setImageResource(R.drawable.placeholder_img);
                    holder.imageView_work.setVisibility(View.VISIBLE);

                    if (_imageurl.length() == 0 )
                        _imageurl = _picUrl;
                    ImageLoader.getInstance().displayImage(_imageurl, holder.imageView_work, options);

                    // Each visible image gets a listener here, replacing whichever one a recycled
                    // row carried.
                    if(_youtubeId.length() > 4)
                        holder.imageView_work.setOnClickListener(youtubClickListener);
                    else
                        holder.imageView_work.setOnClickListener(mOnClickListener);
                }
            }catch(Exception e){}
            // The row is returned even after an exception, holding whatever fields were set before
            // it.
            return convertView;
        }

    }

}

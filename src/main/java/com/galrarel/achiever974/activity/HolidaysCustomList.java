package com.galrarel.achiever974.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrarel.achiever974.R;

import org.json.JSONArray;

/**
 * Lists the school's holidays, each row showing its "title" and "date". The array is read on
 * every call, so a caller may replace holidayArray and notify.
 */
public class HolidaysCustomList extends BaseAdapter {

    public JSONArray holidayArray;
    private final LayoutInflater mInflater;

    public HolidaysCustomList(Context context, JSONArray holidayArray) {
        mInflater = LayoutInflater.from(context);
        this.holidayArray = holidayArray;
    }

    public int getCount() {
        return holidayArray.length();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_holiday, parent, false);
        }
        try {
            ((TextView) convertView.findViewById(R.id.textView_title)).setText(holidayArray.getJSONObject(position).getString("title"));
            ((TextView) convertView.findViewById(R.id.textView_date)).setText(holidayArray.getJSONObject(position).getString("date"));
        } catch (Exception e) {
        }
        return convertView;
    }
}

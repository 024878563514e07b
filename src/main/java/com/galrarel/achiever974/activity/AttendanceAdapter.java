/*
 * Backs a list of monthly attendance summaries, placing two consecutive entries of the JSON array
 * in each row. getView fills the left and right halves of row p from entries 2p and 2p+1 and tags
 * each half with its array index. A shared click listener reads that index back and opens
 * AttendanceDetailActivity with the entry's month and year strings. The array is held by reference
 * and read on every call, so changes to it show once the list is refreshed.
 */
package com.galrarel.achiever974.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrarel.achiever974.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Each entry is read for the keys month, year, workday, present and absent; the array is
     * public and assigned as given, not copied.
     */
    public JSONArray attendanceArray;
    /**
     * Entries per row; getCount and getView both derive their indexes from it, while the row
     * layout has two halves, left and right.
     */
    int colCount = 2;
    private Context mContext;

    public AttendanceAdapter(Context context, JSONArray attendanceArray) {
        mInflater = LayoutInflater.from(context);
        this.attendanceArray = attendanceArray;
        mContext = context;
    }

    // Each row shows colCount months side by side.
    @Override
    public int getCount() {
        // Rounds up so an odd last entry still gets a row: with 5 entries, 5 % 2 is 1, giving 5 /
        // 2 + 1 = 3 rows.
        if (attendanceArray.length() % colCount != 0) return (attendanceArray.length() / colCount) + 1;
        else return attendanceArray.length() / colCount;
    }

    @Override
    public Object getItem(int i) {
        // Returns the row position itself rather than data; entries are always reached through
        // attendanceArray.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a holder tag is treated like no view at all, and a fresh row is
        // inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.row_attendance, null);
            holder = new ViewHolder();
            holder.txt_month1 = (TextView) convertView.findViewById(R.id.textView_month);
            holder.txt_month2 = (TextView) convertView.findViewById(R.id.textView_month2);
            holder.textView_total_days1 = (TextView) convertView.findViewById(R.id.textView_total_days);
            holder.textView_total_days2 = (TextView) convertView.findViewById(R.id.textView_total_days2);
            holder.textView_present1 = (TextView) convertView.findViewById(R.id.textView_present);
            holder.textView_present2 = (TextView) convertView.findViewById(R.id.textView_present2);
            holder.textView_absent1 = (TextView) convertView.findViewById(R.id.textView_absent);
            holder.textView_absent2 = (TextView) convertView.findViewById(R.id.textView_absent2);
            holder.layout_left = (LinearLayout) convertView.findViewById(R.id.layout_left);
            holder.layout_right = (LinearLayout) convertView.findViewById(R.id.layout_right);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        try {
            // Row p starts at entry colCount * p, so row 1 begins at entry 2.
            if (attendanceArray.length() > (colCount * position)) {
                int pos = colCount * position;
                // The index stored as the tag is what the click listener parses to find the entry.
                holder.layout_left.setTag(pos);
                holder.layout_left.setOnClickListener(mOnClickListener);
                JSONObject object = attendanceArray.getJSONObject(pos);
                holder.txt_month1.setText(object.getString("month") + " " + object.getString("year"));
                holder.textView_total_days1.setText(object.getString("workday"));
                holder.textView_present1.setText("Present " + object.getString("present"));
                holder.textView_absent1.setText("Absent " + object.getString("absent"));
            }
            // The right half needs entry colCount * p + 1; with 5 entries, row 2 would need entry
            // 5, which does not exist, so that half is hidden.
            if (attendanceArray.length() > (colCount * position + 1)) {
                int pos = colCount * position + 1;
                JSONObject object = attendanceArray.getJSONObject(pos);
                holder.layout_right.setVisibility(View.VISIBLE);
                holder.layout_right.setOnClickListener(mOnClickListener);
                holder.layout_right.setTag(pos);
                holder.txt_month2.setText(object.getString("month") + " " + object.getString("year"));
                holder.textView_total_days2.setText(object.getString("workday"));
                holder.textView_present2.setText("Present " + object.getString("present"));
                holder.textView_absent2.setText("Absent " + object.getString("absent"));
            } else {
                // INVISIBLE rather than GONE keeps the space, so the left half keeps the same
                // width as in full rows.
                holder.layout_right.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {

        }
        return convertView;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The tag is the Integer set in getView; toString then parseInt turns it back into
                // an array index.
                int pos = Integer.parseInt(view.getTag().toString());
                Intent intent = new Intent(mContext, AttendanceDetailActivity.class);
                // AttendanceDetailActivity turns month back into a number by finding it in its
                // list of English month names, so this value must match one of those names
                // exactly.
                intent.putExtra("month", attendanceArray.getJSONObject(pos).getString("month"));
                intent.putExtra("year", attendanceArray.getJSONObject(pos).getString("year"));
                mContext.startActivity(intent);
            } catch (Exception e) {
            }
        }
    };

    private Handler mHandler = new Handler();

    static class ViewHolder {
        TextView txt_month1, txt_month2, textView_total_days1, textView_total_days2, textView_present1, textView_absent1, textView_present2, textView_absent2;
        LinearLayout layout_left, layout_right;
    }
}

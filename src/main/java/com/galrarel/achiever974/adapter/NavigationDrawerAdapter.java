/*
 * Binds a String array of drawer titles to rows inflated from nav_drawer_row and gives each row
 * the colorArray entry at its position as its background. delete replaces the array with a copy
 * one shorter and notifies the RecyclerView of the removed position.
 */
package com.galrarel.achiever974.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrarel.achiever974.R;

/**
 * To show the navigation drawer rows
 */

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    String data[];
    private Context context;
    /**
     * Background colours indexed directly by row position, so row 0 is #C4ECF5 and row 4 is
     * #E3E0CF.
     */
    String colorArray[] = {"#C4ECF5", "#FFF691", "#EFD7C6", "#B7C5CF", "#E3E0CF",};

    public NavigationDrawerAdapter(Context context, String data[]) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Removes the row from data and notifies the RecyclerView.
     */
    public void delete(int position) {
        // Copies the parts before and after position into a shorter array, e.g. length 5 and
        // position 2 copy items 0 and 1, then items 3 and 4 into slots 2 and 3.
        String rest[] = new String[data.length - 1];
        System.arraycopy(data, 0, rest, 0, position);
        System.arraycopy(data, position + 1, rest, position, rest.length - position);
        data = rest;
        // notifyItemRemoved must come after data is replaced, so getItemCount already reports the
        // new length.
        notifyItemRemoved(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(data[position]);
        holder.view.setBackgroundColor(Color.parseColor(colorArray[position]));
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        View view;
        ImageView imageView_icon;

        public MyViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            title = itemView.findViewById(R.id.textView_feature_name);
            imageView_icon = itemView.findViewById(R.id.imageView_icon);
        }
    }

}

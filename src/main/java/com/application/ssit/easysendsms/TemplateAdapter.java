/*
 * Shows each string of the given list as one text row. The adapter keeps the caller's list itself,
 * so changes to it appear after notifyDataSetChanged.
 */
package com.application.ssit.easysendsms;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TemplateAdapter extends BaseAdapter {

    private FragmentActivity activity = null;
    private ArrayList<String> items;

    public TemplateAdapter(FragmentActivity activity, ArrayList<String> items){
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View viewSms = v;
        TemplateViewHolder holder = null;

        // Inflates a row only when there is no recycled view, caching its TextView in a holder
        // kept as the view's tag. activity must be non-null here because it is used without a
        // check.
        if (v == null) {
            viewSms = activity.getLayoutInflater().inflate(R.layout.sub_template_layout, null);
            holder = new TemplateViewHolder();
            holder.textView = (TextView) viewSms.findViewById(R.id.tv_sub_template);
            viewSms.setTag(holder);
        } else {
            holder = (TemplateViewHolder) viewSms.getTag();
        }

        holder.textView.setText(items.get(position));

        return viewSms;
    }

    private class TemplateViewHolder {
        TextView textView;
    }
}

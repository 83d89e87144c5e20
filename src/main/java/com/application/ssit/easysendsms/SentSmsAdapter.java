/*
 * Binds SentSms records to list rows and filters them by recipient. displayedItems is the very
 * list the caller passed in, so rows the caller appends appear after notifyDataSetChanged.
 * allItems is a copy of it, taken once on the first getView call. filter clears displayedItems and
 * refills it from that copy, which also changes the caller's list.
 */
package com.application.ssit.easysendsms;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class SentSmsAdapter extends BaseAdapter {

    private FragmentActivity activity = null;
    private ArrayList<SentSms> allItems;
    private ArrayList<SentSms> displayedItems;
    /**
     * Guards the one-time copy into allItems, so the copy holds whatever displayedItems contained
     * at the first render.
     */
    private boolean firstLoad = true;

    public SentSmsAdapter(FragmentActivity activity, ArrayList<SentSms> items){
        this.activity = activity;
        this.displayedItems = items;
        this.allItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return displayedItems.get(position);
    }

    /**
     * Every row reports id 0, and the adapter provides no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        View view = vi;
        SentSmsViewHolder viewHolder = null;

        if (firstLoad){
            firstLoad = false;
            allItems.addAll(displayedItems);
        }

        // With no recycled view, a row is inflated and its four TextViews are cached in a holder
        // stored as the tag. Recycled views reuse that holder.
        if (vi == null){
            if (activity != null) {
                view = activity.getLayoutInflater().inflate(R.layout.sub_sent_sms_layout, null);
            }
            viewHolder = new SentSmsViewHolder();
            viewHolder.to = (TextView) view.findViewById(R.id.tv_sent_sms_to);
            viewHolder.date = (TextView) view.findViewById(R.id.tv_sent_sms_date);
            viewHolder.message = (TextView) view.findViewById(R.id.tv_sent_sms_message);
            viewHolder.status = (TextView) view.findViewById(R.id.tv_sent_sms_status);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (SentSmsViewHolder) view.getTag();
        }

        SentSms item = displayedItems.get(position);

        viewHolder.date.setText(item.date);

        // When isHtml is "1", the message is parsed as HTML after each "&#10;" is turned into a
        // <br /> tag, which keeps line breaks. API 24 and later need the overload with a mode
        // flag. Any other value is shown as plain text.
        if(item.isHtml.equals("1")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewHolder.message.setText(Html.fromHtml(item.message.replace("&#10;",
                        "<br />"), Html.FROM_HTML_MODE_LEGACY));
            } else {
                viewHolder.message.setText(Html.fromHtml(item.message.replace("&#10;",
                        "<br />")));
            }
        }else {
            viewHolder.message.setText(item.message);
        }
        viewHolder.to.setText(item.to);
        viewHolder.status.setText(item.status);
        return view;
    }

    private class SentSmsViewHolder {
        TextView to;
        TextView date;
        TextView message;
        TextView status;
    }

    /**
     * Matches case-insensitively on the recipient only, by substring: a query of "44" keeps a row
     * sent to "+4477". An empty query restores all of allItems.
     */
    public void filter(String searchQuery) {
        searchQuery = searchQuery.toLowerCase(Locale.getDefault());
        displayedItems.clear();
        if (searchQuery.length() == 0) {
            displayedItems.addAll(allItems);
        } else {
            for (SentSms sentSms : allItems){
                if (sentSms.to.toLowerCase(Locale.getDefault()).contains(searchQuery)){
                    displayedItems.add(sentSms);
                }
            }
        }
        notifyDataSetChanged();
    }
}

/*
 * Shows the user's sent-message report, fetched with Volley ten rows at a time and appended to
 * sentSmsList, the list SentSmsAdapter displays. onCreateView sets up the list, search box and
 * footer and, when online, requests offset 0. A scroll listener then requests further pages while
 * nextOffset is below totalRecords, and the loading flag keeps one request in flight. Each
 * response updates totalRecords, appends its rows, re-sorts the whole list by date with the newest
 * first, and sets the footer's status text. Typing filters rows by recipient, and tapping a row
 * opens SentSMSActivity with that SentSms.
 */
package com.application.ssit.easysendsms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentSmsFragment extends Fragment {

    private ListView listView;
    /**
     * Offset of the next page to request. It starts at 10 because onCreateView loads offset 0
     * itself, and each scroll-triggered load advances it by 10 before the response arrives.
     */
    private int nextOffset;
    private Context context;
    private View rootView;
    private EditText searchEdit;
    /**
     * Total from the last response's iTotalRecords. It stays 0 until a response arrives, so
     * scrolling cannot start a load before then.
     */
    private int totalRecords = 0;
    private ArrayList<SentSms> sentSmsList;
    private SentSmsAdapter adapter;
    private View footerView;
    /**
     * loading is true while a request is in flight. Several response branches leave it true, which
     * stops further scroll loads.
     */
    private boolean loading = false, hasMore;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_sent_sm, container, false);
        context = rootView.getContext();
        ((MainActivity) Objects.requireNonNull(getActivity())).setBackButtonVisible(true);
        listView = (ListView) rootView.findViewById(R.id.lv_sent_sms);
        searchEdit = (EditText) rootView.findViewById(R.id.edt_sms_search);
        sentSmsList = new ArrayList<>();
        adapter = new SentSmsAdapter(getActivity(), sentSmsList);
        listView.setAdapter(adapter);
        hasMore = true;
        nextOffset = 10;

        LayoutInflater inflaterV = (LayoutInflater) Objects.requireNonNull(getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        footerView = inflaterV.inflate(R.layout.list_footer, null, false);
        // The footer serves as a status line, showing progress, error or no-data text set below
        // and in loadPage.
        listView.addFooterView(footerView);

        // When offline, no request is made and totalRecords stays 0, so the scroll listener never
        // loads either.
        NetworkChecker networkChecker = new NetworkChecker(context);
        if (networkChecker.isConnected()) {
            loadPage(0);
            TextView tv = (TextView) footerView.findViewById(R.id.tv_footer_view);
            tv.setText("Loading more data...");
        } else {
            TextView tv = (TextView) footerView.findViewById(R.id.tv_footer_view);
            tv.setText("Please connect with internent");
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item, counting the footer, is visible and no request is
                // running. Example: with totalRecords 25, it loads offset 10 (nextOffset becomes
                // 20), then offset 20 (nextOffset becomes 30). Since 30 is not below 25, loading
                // stops.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    if (nextOffset < totalRecords) {
                        loadPage(nextOffset);
                        nextOffset = nextOffset + 10;
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                SentSms sentSms = (SentSms) adapterView.getItemAtPosition(i);

                // The SentSms is passed whole under the "SMS" extra, which requires it to be
                // Serializable.
                startActivity(new Intent(context, SentSMSActivity.class).putExtra("SMS", sentSms));
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // When user changed the Text
                String text = searchEdit.getText().toString()
                        .toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }
        });

        return rootView;
    }

    /**
     * The parameter shadows the field of the same name. Inside the callbacks, the bare name is the
     * offset this call requested, and SentSmsFragment.this.nextOffset is the field.
     */
    private void loadPage(final int nextOffset) {

        loading = true;
        // The stored login name and password are URI-encoded into the query. iDisplayStart is the
        // offset, and iDisplayLength fixes the page at 10 rows.
        final String url = "https://www.sms-service.example/app/sms_report.asp?username="
                + Uri.encode(PrefsHelper.getUserName(context)) + "&password="
                + Uri.encode(PrefsHelper.getUserPassword(context))
                + "&iDisplayStart=" + nextOffset +"&iDisplayLength=10&key=YOUR_API_KEY";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            totalRecords = jsonObject.getInt("iTotalRecords");

                            if (totalRecords != 0){
                                // Compares against the field, which for scroll loads is already 10
                                // past the requested offset. Example: the first load, with the
                                // field at 10 and iTotalDisplayRecords 7, removes the footer
                                // because no second page exists.
                                if (jsonObject.getInt("iTotalDisplayRecords") < SentSmsFragment.this.nextOffset) {
                                    listView.removeFooterView(footerView);
                                }
                            }

                            // While the search box is still hidden, a zero total shows a no-data
                            // message in the footer.
                            if (searchEdit.getVisibility() == View.GONE && totalRecords == 0){
                                TextView tv = (TextView) footerView.findViewById(R.id.tv_footer_view);
                                tv.setText("No data to be displayed");
                            }

                            if (jsonObject.getInt("iTotalRecords") > 0){
                                // The raw array text is compared with "[]". A positive total with
                                // no rows is reported as server load, and loading stays true, so
                                // scrolling requests nothing more.
                                if (!jsonObject.getString("aaData").equals("[]")){

                                    // The search box and the view_sent_sms view appear only once
                                    // the total exceeds 5 records.
                                    if (searchEdit.getVisibility() == View.GONE && totalRecords > 5) {
                                        searchEdit.setVisibility(View.VISIBLE);
                                        SentSmsFragment.this.rootView.findViewById(R.id.view_sent_sms).setVisibility(View.VISIBLE);
                                    }
                                    JSONArray values = jsonObject.getJSONArray("aaData");
                                    for (int i = 0; i < values.length(); i++){
                                        // Each row is a positional array: 0 id, 1 status, 2 date,
                                        // 3 recipient, 4 sender, 5 HTML flag, 6 type, 7 message, 8
                                        // quantity.
                                        JSONArray aData = values.getJSONArray(i);

                                        SentSms sentSms = new SentSms();
                                        sentSms.id = aData.getString(0);
                                        sentSms.status = aData.getString(1);
                                        sentSms.date = aData.getString(2);
                                        sentSms.to = aData.getString(3);
                                        sentSms.from = aData.getString(4);
                                        sentSms.isHtml = aData.getString(5);
                                        sentSms.type = aData.getString(6);
                                        // HTML messages are kept as sent, since the adapter parses
                                        // them. Other messages go through decodeField.
                                        if (sentSms.isHtml.equals("1")){
                                            sentSms.message = aData.getString(7);
                                        }else {
                                            sentSms.message = decodeField(aData.getString(7));
                                        }
                                        sentSms.quantity = aData.getString(8);

                                        sentSmsList.add(sentSms);
                                    }
                                    // Sorts the whole accumulated list, not only the new page, by
                                    // comparing date strings in reverse. Rows therefore come out
                                    // newest first only where the date text sorts in time order.
                                    Collections.sort(sentSmsList, new Comparator<SentSms>() {

                                        public int compare(SentSms o1, SentSms o2) {

                                            return compareByDate(o1, o2);
                                        }

                                        public int compareByDate(SentSms f1, SentSms f2) {

                                            return f2.date.compareTo(f1.date);
                                        }
                                    });
                                    adapter.notifyDataSetChanged();
                                    loading = false;
                                }else {
                                    loading = true;
                                    TextView tv = (TextView) footerView.findViewById(R.id.tv_footer_view);
                                    tv.setText("Server is having heavy load. Please try again later.");
                                }


                            }else {
                                // A zero total ends paging: on the first page the footer says
                                // there is no data, on later pages the footer is removed, and
                                // loading stays true.
                                loading = true;
                                if (nextOffset == 0){
                                    TextView tv = (TextView) footerView.findViewById(R.id.tv_footer_view);
                                    tv.setText("No data to be displayed");
                                }else {
                                    SentSmsFragment.this.listView.removeFooterView(footerView);
                                }

                                hasMore = false;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            TextView tv = (TextView) footerView.findViewById(R.id.tv_footer_view);
                            tv.setText("Server is having heavy load. Please try again later.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d ("oplp", error + "");
                        // the page is asked for again on the next scroll
                        loading = false;
                        // Example: a scroll load of offset 20 has moved the field to 30, and
                        // failure puts it back to 20. A failed first load leaves totalRecords at
                        // 0, so scrolling does not retry it.
                        SentSmsFragment.this.nextOffset = nextOffset;
                        Toast.makeText(context, "Network issue.", Toast.LENGTH_LONG).show();
                    }
                });

        // Uses a 60-second initial timeout with one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1f));

        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * URL-decodes the text as UTF-8, keeping the input unchanged if that throws, then turns a
     * second layer of a few escapes into characters. Example: "a%2526b" decodes to "a%26b" and
     * then to "a&b". URLDecoder also turns each literal '+' into a space, while an encoded "%252B"
     * ends up as '+'.
     */
    private String decodeField(String message) {

        String value = message;
        try {
            value = URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        value = value.replace("%26", "&");
        value = value.replace("%2B", "+");
        value = value.replace("%25", "%");
        value = value.replace("%23", "#");
        value = value.replace("%3D", "=");
        value = value.replace("%0A", "\n");
        value = value.replace("%5F", "_");

        return value;
    }
}

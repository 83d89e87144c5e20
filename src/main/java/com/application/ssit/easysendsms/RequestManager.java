/*
 * Keeps one Volley RequestQueue for the whole process. getInstance builds the singleton on its
 * first call, under a class lock, and later calls ignore their context argument. The queue is made
 * from the application context, so it does not hold on to the Activity that first asked for it,
 * and addToRequestQueue sends every request through it.
 */
package com.application.ssit.easysendsms;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static Context appContext;
    private static RequestManager instance;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestManager getInstance(Context context) {

        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {

        getRequestQueue().add(request);
    }
}

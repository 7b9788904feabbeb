/*
 * Sends JSON requests to the REST server through the application's shared Volley queue, using one
 * instance handed out by get. Each URL is a server base read from a string resource plus the
 * caller's relative path, and a Basic Authorization header is built from stored admin credentials.
 */
package es.lanranor.iknsponsors.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import es.lanranor.iknsponsors.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single shared instance. Each get() replaces the stored activity, so requests use the most recent
 * caller's activity for strings; requests go to the application's shared queue.
 */
public class IknServerConnector {

    public static final String ADMIN_EMAIL = "events@organizer.example";
    private static IknServerConnector sIknServerConnector;
    private static Activity activity;

    /**
     * The activity field is static, so this assignment and the one in get both change the value
     * every request reads.
     */
    private IknServerConnector(Activity activity) { this.activity = activity; }
    public static IknServerConnector get(Activity activity) {
        if(sIknServerConnector == null) {
            sIknServerConnector = new IknServerConnector(activity);
        }
        else {
            sIknServerConnector.activity = activity;
        }

        return sIknServerConnector;
    }

    /**
     * Performs asynchronous request to IKN server
     */
    public void makeQuery(int method, String url, Map<String, String> data, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // Needs get to have been called with an activity, since the base URL comes from its
        // resources; url is appended as is.
        String fullUrl = activity.getString(R.string.rest_server_url) + url;
        JSONObject postParams = null;
        // With null data the request carries no JSON body.
        if(data != null)
            postParams = new JSONObject(data);

        JsonObjectRequest request = new JsonObjectRequest(method, fullUrl, postParams, responseListener, errorListener)
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Credentials are read each time headers are built, so a newly stored token
                // applies to later requests; an unset value is joined in as the text null before
                // encoding.
                Map<String, String>  params = new HashMap<String, String>();

                String adminUser = Appikn.context.getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getString("admin_user", null);
                String adminToken = Appikn.context.getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getString("admin_token", null);
                String encodedValue = Base64.encodeToString((adminUser+":"+adminToken).getBytes(), Base64.NO_WRAP);
                params.put("Authorization", "Basic "+encodedValue);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        Appikn.getInstance().getRequestQueue().add(request);
    }
}

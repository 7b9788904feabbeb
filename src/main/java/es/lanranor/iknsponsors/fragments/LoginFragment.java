/*
 * Handles login: it checks the email format and a six-character minimum password, then sends one
 * of two requests. A fixed administrator address goes to the REST server with the raw password. On
 * success, that path saves the returned events and rooms in local databases, fetches help images
 * in the background through DownloadResource, stores the token and switches MainActivity's menus.
 * Any other address goes to the host server with the password Base64-encoded. On success, that
 * path stores the sponsor's id, name and email in shared preferences, reveals menu entries and
 * replaces this fragment with a ContactsFragment; failures are reported in a Snackbar.
 */
package es.lanranor.iknsponsors.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.model.ManagedRoom;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedRoomsDatabaseHandler;
import es.lanranor.iknsponsors.utils.Appikn;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * Kept so the click listeners can find the input fields after onCreateView returns.
     */
    private View fragmentView;

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}$", Pattern.CASE_INSENSITIVE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        Button loginButton = (Button) fragmentView.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText)fragmentView.findViewById(R.id.email)).getText().toString();
                String password = ((EditText)fragmentView.findViewById(R.id.password)).getText().toString();

                // The checks run in order, so an invalid email is reported even when the password
                // is also too short. A 5-character password such as "abc12" is rejected before any
                // request is sent.
                if(!validateEmail(email)) {
                    Toast.makeText(getContext(), getString(R.string.email_error_message), Toast.LENGTH_SHORT).show();
                } else if(password.length() < 6) {
                    Toast.makeText(getContext(), getString(R.string.password_error_message), Toast.LENGTH_SHORT).show();
                } else {
                    // The administrator account logs in through the REST server
                    if(email.compareTo("admin@organizer.example") == 0) {
                        adminLogin(password);
                    } else {
                        try {
                            // NO_WRAP keeps the Base64 text on one line for the query string; for
                            // example, "secret" becomes "c2VjcmV0". If the encoding throws, no
                            // request is sent and nothing is shown.
                            password = Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
                            login(email, password);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        final ImageButton passWatcher = (ImageButton) fragmentView.findViewById(R.id.passWatcher);
        passWatcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText pass = (EditText)fragmentView.findViewById(R.id.password);
                // The field's input type is the only record of the toggle state. Anything other
                // than the visible-password type counts as hidden, so the first tap reveals the
                // password.
                if(pass.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    passWatcher.setImageResource(R.drawable.ic_visibility);
                    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passWatcher.setImageResource(android.R.drawable.ic_menu_view);
                    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        return fragmentView;
    }

    public void login(String email, String password) {
        // Only the password goes through Uri.encode, which escapes Base64's '+', '/' and '='
        // characters; the email is put into the query as typed.
        String url = getString(R.string.host_url) + "?action=login_sponsor&email=" + email + "&password=" + Uri.encode(password);
        RequestQueue queue = Appikn.getInstance().getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The server answers with a JSON array: an empty array means the credentials
                    // were refused, and otherwise the first element is the sponsor record.
                    JSONArray user = new JSONArray(response);
                    if (user.length() == 0) {
                        Snackbar.make(getView(), getString(R.string.login_error_message), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.login_success_message), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        SharedPreferences preferences = Appikn.getInstance().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The fields id, nombre and email must all be present. A missing one
                        // throws JSONException after the success Snackbar has already appeared,
                        // and the catch then shows the error message as well.
                        editor.putString("sponsorId", user.getJSONObject(0).getString("id"));
                        editor.putString("sponsorName", user.getJSONObject(0).getString("nombre"));
                        editor.putString("sponsorEmail", user.getJSONObject(0).getString("email"));
                        // commit writes synchronously, so the values are stored before the next
                        // screen reads them.
                        editor.commit();

                        ((MainActivity) getActivity()).currentMenu.getItem(1).setVisible(true);
                        ((MainActivity) getActivity()).currentMenu.getItem(2).setVisible(true);
                        ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);

                        // ListFragment.fillList branches on currentFragment, so that field is
                        // updated to the ContactsFragment now being shown.
                        ContactsFragment fragment = new ContactsFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentLayoutContent, fragment).commit();
                        ((MainActivity) getActivity()).currentFragment = fragment;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.login_error_message), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Said on the login screen while it is shown
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.login_error_message), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
        queue.add(sr);
    }

    public void adminLogin(String password) {
        // The administrator password is not Base64-encoded, only URL-escaped, and the account
        // address is fixed in the URL.
        String url = getString(R.string.rest_server_url) + "login?useremail=admin@organizer.example&userpass=" + Uri.encode(password);
        RequestQueue queue = Appikn.getInstance().getRequestQueue();
        // With GET and a null body, Volley parses the whole response as a single JSON object.
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, url, null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Success depends only on a non-null admin_user; a response without it shows
                    // no message at all.
                    if(response.has("admin_user") && !response.isNull("admin_user")) {
                        Snackbar.make(getView(), getString(R.string.login_success_message), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        // Events and rooms are each optional; either key may be absent or null
                        // without failing the login.
                        if(response.has("events") && !response.isNull("events")) {
                            ManagedEventsDatabaseHandler managedEventDBHandler = new ManagedEventsDatabaseHandler();
                            JSONArray events = response.getJSONArray("events");
                            for(int idx = 0; idx < events.length(); idx++) {
                                ManagedEvent newEvent = new ManagedEvent(events.getJSONObject(idx));
                                managedEventDBHandler.add(newEvent);
                                // A help image is downloaded only for a valid URL and only when
                                // <id>_help.jpg is not already stored, so an image that exists is
                                // not fetched again.
                                if(newEvent.helpUrl != null && URLUtil.isValidUrl(newEvent.helpUrl)) {
                                    if(!FileUtils.existImage(newEvent.id + "_help.jpg")) {
                                        new DownloadResource(newEvent.id, newEvent.helpUrl).execute();
                                    }
                                }
                            }
                        }
                        if(response.has("rooms") && !response.isNull("rooms")) {
                            ManagedRoomsDatabaseHandler managedRoomDBHandler = new ManagedRoomsDatabaseHandler();
                            JSONArray rooms = response.getJSONArray("rooms");
                            for(int idx = 0; idx < rooms.length(); idx++) {
                                ManagedRoom newRoom = new ManagedRoom(rooms.getJSONObject(idx));
                                managedRoomDBHandler.add(newRoom);
                            }
                        }

                        SharedPreferences preferences = Appikn.getInstance().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // These getString calls throw JSONException when admin_token is missing.
                        // By then the events and rooms above are already saved, and the catch
                        // shows the error Snackbar.
                        editor.putString("admin_user", response.getString("admin_user"));
                        editor.putString("admin_token", response.getString("admin_token"));
                        editor.commit();

                        ((MainActivity) getActivity()).toggleMenu();
                        ((MainActivity) getActivity()).onNavigationItemSelected(((MainActivity) getActivity()).navigationView.getMenu().getItem(4));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.login_error_message), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(getView(), getString(R.string.login_error_message), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        queue.add(sr);
    }

    public static boolean validateEmail(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        return matcher.find();
    }

    /**
     * AsyncTask that saves one event's help image as <eventId>_help.jpg in the images directory.
     * onPreExecute, on the main thread, sets the local path and deletes any old copy;
     * doInBackground copies the URL's bytes to that path. onPostExecute, back on the main thread,
     * closes the stream on success or removes the file on failure. The outputStream field carries
     * the stream from the background step to the main-thread step.
     */
    public class DownloadResource extends AsyncTask<String, Void, String> {

        private String eventId;
        private String onlineResourceURL;
        private String localResourceURL;
        private FileOutputStream outputStream;

        /**
         * Only stores the values. The local path is set in onPreExecute, which AsyncTask runs
         * before doInBackground, so execute must be called rather than doInBackground directly.
         */
        public DownloadResource(String eventId, String resourceURL) {
            this.eventId = eventId;
            this.onlineResourceURL = resourceURL;
        }

        @Override
        protected String doInBackground(String... f_url) {
            String returnStatus;
            int count;
            InputStream input = null;
            try {
                System.out.println("onlineResourceURL: " + onlineResourceURL);
                URL url = new URL(onlineResourceURL);
                url.openConnection();

                // download the file
                input = new BufferedInputStream(url.openStream(), 10 * 1024);

                // Output stream
                System.out.println("localResourceURL: " + localResourceURL);
                outputStream = new FileOutputStream(localResourceURL);

                byte data[] = new byte[1024];

                // read returns -1 at the end of the stream. Each pass writes only the count bytes
                // just read, so a short last chunk of, say, 300 bytes is not padded with stale
                // data from the previous read.
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    outputStream.write(data, 0, count);
                }

                outputStream.close();
                // Any failure below leaves returnStatus as "Error", which onPostExecute uses to
                // delete the partial file.
                returnStatus = "Downloaded";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                returnStatus = "Error";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                returnStatus = "Error";
            } catch (IOException e) {
                e.printStackTrace();
                returnStatus = "Error";
            } finally {
                // Both streams are closed here whether the copy finished or failed; outputStream
                // is still null if opening the file failed.
                try {
                    if (input != null) input.close();
                    if (outputStream != null) outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return returnStatus;
        }

        @Override
        protected void onProgressUpdate(Void... progress)  {
        }

        @Override
        protected void onPostExecute(String returnStatus) {
            // Any status other than "Error" counts as success; closing the already-closed stream
            // again has no effect.
            if(returnStatus.compareTo("Error") != 0) {
                try {
                    outputStream.close();
                    System.out.println(localResourceURL + " downloaded");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A download cut short leaves no partial image that would be taken as downloaded
                FileUtils.removeImage(localResourceURL);
            }
        }

        @Override
        protected void onPreExecute() {
            // The name depends only on the event id, matching the existence check in adminLogin
            // that decides whether to download.
            String localResourceName = this.eventId + "_help.jpg";
            this.localResourceURL = FileUtils.getImagesDir() + localResourceName;
            FileUtils.removeImage(localResourceName);
        }
    }
}

/*
 * Shows the map or the agenda image of the current event in a WebView, choosing between the two
 * from the activity's selected navigation option. On every resume loadResource reads the event id
 * from preferences and shows a PNG from the local PNG directory if one exists. Otherwise
 * downloadResource looks up the remote URL in preferences. A PDF URL is handed to a hosted viewer
 * page; any other URL is downloaded by DownloadResource into the PNG directory, and loadResource
 * then runs again to show the new file. The download task's target name is the localResourceName
 * that loadResource sets, so loadResource must run before downloadResource.
 */
package es.lanranor.iknsponsors.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import es.lanranor.iknsponsors.R;
import es.lanranor.iknsponsors.activities.MainActivity;
import es.lanranor.iknsponsors.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PDFViewerFragment extends Fragment {
    /**
     * File name inside the PNG directory, the event id plus "_map.png" or "_agenda.png";
     * loadResource sets it and DownloadResource reads it when it starts.
     */
    public String localResourceName;
    /**
     * Null after a cached PNG is shown; otherwise it holds the preference value that
     * downloadResource read, which can be null.
     */
    public String onlineResourceURL;
    public TextView errorMessage;
    public WebView viewer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the layout
        View rootView = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);

        // loadResource, called from onResume after the view exists, uses both views.
        errorMessage = (TextView)rootView.findViewById(R.id.errorMessage);
        viewer = (WebView)rootView.findViewById(R.id.viewer);

        return rootView;
    }

    // ------------------------------------------------- Fragment Listener

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume picks up a changed event or navigation option, and any PNG that
        // finished downloading while the fragment was paused.
        loadResource();
    }

    // ------------------------------------------------- Private Methods

    public void loadResource()
    {
        // Without a stored event id no file can be named, so the else branch only shows the error
        // message, with its current text and the viewer left as they are.
        String eventId = getActivity().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE).getString("eventId", null);

        if(eventId != null) {
            localResourceName = "";
            String localResourceURL = null;

            // Get the file name of the asked map or agenda (event_id + option.png)
            if(((MainActivity) getActivity()).selectedNavigationOption == R.id.nav_map) {
                // Every option other than the map item is treated as the agenda. For example,
                // event id "12" gives "12_map.png" here.
                localResourceName = eventId + "_map.png";
                // The directory and the name are joined with nothing between them, the same way
                // DownloadResource builds its write path, so both name the same file.
                if(FileUtils.existPNG(localResourceName)) localResourceURL = "file://" + FileUtils.getPNGDir() + localResourceName;
            } else {
                localResourceName = eventId + "_agenda.png";
                if(FileUtils.existPNG(localResourceName)) localResourceURL = "file://" + FileUtils.getPNGDir() + localResourceName;
            }

            // Load the local resource or the online one
            if(localResourceURL != null) {
                onlineResourceURL = null;
                // The client loads every link inside this WebView rather than passing it to
                // another app.
                CustomWebClient webViewClient = new CustomWebClient();
                viewer.setWebChromeClient(new WebChromeClient());
                viewer.setWebViewClient(webViewClient);
                viewer.getSettings().setJavaScriptEnabled(true);
                // A wide viewport with overview mode zooms out so the whole image width fits the
                // screen.
                viewer.getSettings().setUseWideViewPort(true);
                viewer.getSettings().setLoadWithOverviewMode(true);
                viewer.setVisibility(View.VISIBLE);

                Log.d(getClass().getSimpleName(), localResourceURL);
                viewer.loadUrl(localResourceURL);
                errorMessage.setVisibility(View.INVISIBLE);
            } else {
                // No cached PNG exists, so the remote source is used. A PNG is downloaded and then
                // shown by calling back into this method.
                downloadResource();
            }
        } else {
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    public void downloadResource()
    {
        // Get the online resource url
        SharedPreferences settings = getActivity().getSharedPreferences(String.valueOf(R.string.preferences_file), Context.MODE_PRIVATE);
        // The map option reads the map URL key; any other option reads the agenda key, matching
        // the choice made in loadResource.
        if(((MainActivity) getActivity()).selectedNavigationOption == R.id.nav_map)
            onlineResourceURL = settings.getString("eventMapUrl", null);
        else
            onlineResourceURL = settings.getString("eventAgendaUrl", null);
        System.out.println("onlineResourceURL url: " + onlineResourceURL);

        // The literal text "null" counts as no URL, the same as a missing key.
        if(onlineResourceURL != null && onlineResourceURL.compareTo("null") != 0) {
            // The URL only has to contain ".pdf" somewhere, not end with it. For example,
            // "a.pdf?x=1" goes to the viewer.
            if(onlineResourceURL.contains(".pdf")) { // If is a PDF just load it
                CustomWebClient webViewClient = new CustomWebClient();
                viewer.setWebChromeClient(new WebChromeClient());
                viewer.setWebViewClient(webViewClient);
                viewer.getSettings().setJavaScriptEnabled(true);
                viewer.getSettings().setUseWideViewPort(true);
                viewer.getSettings().setLoadWithOverviewMode(true);
                viewer.setVisibility(View.VISIBLE);
                // The PDF URL is appended unencoded as the url parameter of the viewer page.
                // Nothing is cached for PDFs, so every load fetches the file again.
                viewer.loadUrl("http://drive.google.com/viewerng/viewer?embedded=true&url=" + onlineResourceURL);

                Log.d(getClass().getSimpleName(), onlineResourceURL);
                errorMessage.setVisibility(View.INVISIBLE);
            } else { // If is not just download the file
                DownloadResource downloadResource = new DownloadResource();
                // The task downloads the URL given here into the path that localResourceName names
                // when it starts, so a later change of these fields doesn't reach it.
                downloadResource.execute(onlineResourceURL);
            }
        } else {
            // No usable URL: the viewer is hidden and the no_resource text replaces the error
            // message.
            viewer.setVisibility(View.INVISIBLE);
            errorMessage.setText(R.string.no_resource);
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------- Auxiliary Classes

    // Remove the previous PNG and download the current one (event and option)
    private class DownloadResource extends AsyncTask<String, Void, String> {
        /**
         * Opened in doInBackground and closed there; onPostExecute closes it again after a
         * success.
         */
        private FileOutputStream outputStream;
        private String localResourceURL;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before the background work, so it captures the
            // localResourceName set at that moment.
            String localDirPath = FileUtils.getPNGDir();

            // Remove previous files
            localResourceURL = localDirPath + localResourceName;
            FileUtils.removePNG(localResourceURL);

            // The viewer stays blank while the download runs.
            viewer.loadUrl("about:blank");
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected String doInBackground(String... param) {

            InputStream input = null;
            try {
                URL url = new URL(param[0]);
                // The result of openConnection is discarded; openStream below opens the connection
                // that is actually read.
                url.openConnection();

                // download the file
                input = new BufferedInputStream(url.openStream(), 10240);
                // Bytes are written straight to the final path, so a partial file sits there while
                // the download runs.
                outputStream = new FileOutputStream(localResourceURL);


                int bufferLength;
                // The loop copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];

                while ((bufferLength = input.read(data)) != -1){
                    outputStream.write(data, 0, bufferLength);
                }
                outputStream.close();
            } catch (MalformedURLException e) {
                // Every failure returns "Error"; onPostExecute then removes what was written, so the
                // viewer stays blank and the next load downloads again.
                e.printStackTrace();
                return "Error";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "Error";
            } catch (IOException e) {
                e.printStackTrace();
                return "Error";
            } finally {
                try {
                    if (input != null) input.close();
                    // After a success the stream is already closed; closing a FileOutputStream a
                    // second time has no effect.
                    if (outputStream != null) outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return "Downloaded";
        }

        @Override
        protected void onPostExecute(String result) {
            // Any result other than "Error" counts as a success.
            if(result.compareTo("Error") != 0) {
                try {
                    outputStream.close();
                    // Reloading now finds the PNG just written and shows it from the cache; a
                    // fragment no longer shown shows it when it resumes.
                    if (isAdded()) loadResource();
                    Log.d(getClass().getSimpleName(), localResourceURL + " downloaded");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                FileUtils.removePNG(localResourceURL);
            }
        }
    }

    /**
     * Every URL the page navigates to is loaded into the same WebView and reported as handled. The
     * page start and finish hooks add nothing to the default behaviour.
     */
    public class CustomWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }
}

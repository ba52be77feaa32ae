/*
 * Acts as a pass-through entry point for deep links: onCreate reads the incoming intent, hands the
 * part after the app prefix to a background HTTP GET, then starts MainActivity with the same
 * action and finishes itself. The static helpers check for and launch the external payment app's
 * links, stamping each with a fresh payment id. The request outcome is logged through
 * MainActivity, and a failure also shows a message.
 */
package com.selnerix.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selnerix.statusandroid.Logging;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SumupActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState){
        // The link is handled before MainActivity is launched; finish() then removes this activity
        // so it does not stay on screen.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        handleIntent(intent);

        // Starte MainActivity
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(intent.getAction());
        startActivity(mainIntent, savedInstanceState);
        finish();
    }

    public static boolean isSumupIntentLink(String link) {
        if(link.startsWith("sumupmerchant://")){
            return true;
        }
        return false;
    }

    public static boolean openSumup(String sumupintentlink) {
        if(!isSumupIntentLink(sumupintentlink)){
            return false;
        }
        String intentlink = sumupintentlink;
        // Each %devicePaymentId% placeholder is replaced by the current time in milliseconds,
        // giving a new id per call; links without the placeholder pass through unchanged.
        intentlink = intentlink.replace("%devicePaymentId%", "" + System.currentTimeMillis());
        Intent sumupIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentlink));
        MainActivity.mainActivity.startActivity(sumupIntent);
        return true;
    }

    private void handleIntent(Intent intent) {
        String url = intent.getData().toString();
        if (!url.startsWith("simma://statusandroid/")){
            return;
        }
        url = url.substring(22);
        new HttpRequestTask().execute(url);
    }

    /**
     * Returns the response body with each line ending in "\n" for status 200 or 201, and null for
     * any other status or any exception; an empty body yields "", which counts as success.
     */
    private String makeHttpRequest(String urlstr) {
        String result = "";
        try{
            URL url = new URL(urlstr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }

                br.close();
                result = sb.toString();
                return result;
            } else {
                return null;
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return null;
    }

    /**
     * Runs the request off the main thread; onPostExecute then reports on the UI thread, and url
     * is kept so both outcomes can name it.
     */
    public class HttpRequestTask extends AsyncTask<String, Void, String> {
        private String url="";

        @Override
        protected String doInBackground(String... urls) {
            try {
                url=urls[0];
                return makeHttpRequest(url);
            } catch (Exception ex) {
                Tools.handleException(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String feed) {
            if(feed==null){
                MainActivity.mainActivity.logData(true,"handle sumup url not successfull: " + url, Logging.LogPrior.ALLWAYS);
                MainActivity.mainActivity.showMessage(MainActivity.mainActivity.getString(R.string.paymenttransmitfailed));
            }else{
                try {
                    MainActivity.mainActivity.logData(true,"handle sumup url successfull: " + url, Logging.LogPrior.ALLWAYS);
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        }
    }

}

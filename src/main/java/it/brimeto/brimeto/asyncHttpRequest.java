/*
 * Runs one HTTPS POST to a web-service method in the background and forwards the parsed JSON reply
 * to a delegate. Either constructor builds the URL from a fixed base plus the method name, and
 * keeps either a ready body string or a map encoded by Utils.getPostData. doInBackground writes
 * the body and reads the reply only on 200 or 201. It records in TIPO_RESTITUITO whether the reply
 * is an object or an array, and returns its text, or "" on any failure. onPostExecute routes
 * object replies by their "status" field and array replies into Utils.setCountries_data. The
 * delegate must be set before the reply arrives, because the forwarding methods call it unguarded.
 */
package it.brimeto.brimeto;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings({"DefaultFileTemplate", "unchecked"})
public class asyncHttpRequest extends AsyncTask<Void, Void, String> implements HttpRequestDelegate {



    Activity activity;
    String urlToLoad = "";
    JSONArray arrResult = new JSONArray();
    String requestType = "";
    String paramsQueue;
    int requestTag = 0;
    // Receives every result; it must be assigned after construction and before execute.
    public HttpRequestDelegate delegate = null;
    HashMap<String, String> postDataParams;
    // 0 marks an object reply and 1 an array; it is written on the background thread and read in
    // onPostExecute.
    int TIPO_RESTITUITO;
    Context ctx;

    // The body string is written as given, so the caller must already have encoded it.
    public asyncHttpRequest(Activity activity, Context ctx, int tag, String method, String params) {
        this.urlToLoad = "https://webservices.service-host.example/"+ method;
        this.activity = activity;
        this.paramsQueue = params;
        this.ctx = ctx;
        this.requestTag = tag;
    }

    public asyncHttpRequest(Activity activity, Context ctx, int tag, String method, HashMap<String, String> params) {
        this.urlToLoad = "https://webservices.service-host.example/"+ method;
        this.activity = activity;
        this.postDataParams = params;
        this.ctx = ctx;
        this.requestTag = tag;
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(Void... params) {
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(urlToLoad);
            if (url.getProtocol().toLowerCase().equals("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);


                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // The map takes precedence when both bodies are set.
                if(postDataParams != null)
                {
                    writer.write(getPostData(postDataParams));
                }
                else
                {
                    writer.write(paramsQueue);
                }

                writer.flush();
                writer.close();
                os.close();



            }

            // Any status other than 200 or 201 yields "", which onPostExecute turns into an error
            // callback.
            int nResponseCode = urlConnection.getResponseCode();
            StringBuilder sb = new StringBuilder();
            if (nResponseCode == HttpURLConnection.HTTP_CREATED || nResponseCode == HttpURLConnection.HTTP_OK) {
                //extracting the body data
                BufferedReader resultreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = resultreader.readLine()) != null) sb.append(line);
                resultreader.close();
                // nextValue only detects the top-level type; the text is then parsed again into
                // the matching class.
                Object json = new JSONTokener(sb.toString()).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject newjson = new JSONObject(sb.toString());
                    TIPO_RESTITUITO = 0;
                    return newjson.toString();
                } else if (json instanceof JSONArray) {
                    JSONArray jsonArray = new JSONArray(sb.toString());
                    arrResult = jsonArray;
                    TIPO_RESTITUITO = 1;
                    return jsonArray.toString();
                } else {
                    // A scalar top-level value such as a bare number gives "" as well.
                    return "";
                }

            } else return "";
        } catch (Exception e) {
            e.printStackTrace();
            // Because TIPO_RESTITUITO keeps its default 0 on failure, this "" goes down the object
            // branch and reaches the error path.
            return "";
        }
    }

    // getPostData per preparare la stringa contenente i parametri di una richiesta da inviare
    private String getPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
        return Utils.getPostData(params);
    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject finalResult;
        CustomError errTemp; // wrapper per gestire gli errori in lettura JSON
        String stat=""; //stat è la stringa che ci dice lo status dell'esito di ogni connessione

        try {
            // Trace for a failed request: result "" makes new JSONObject throw, so the catch below
            // sends an error built from an empty object.
            if (TIPO_RESTITUITO == 0) {
                finalResult = new JSONObject(result);
                // If the reply has no "status", the data still reaches the delegate here and stat
                // stays "", so no further branch fires.
                try{stat = finalResult.getString("status");}catch (Exception e){ httpResponseData(finalResult, requestTag);};
                if(stat.equals("OK")){
                    httpResponseData(finalResult, requestTag);
                } else if(requestTag == 7 && stat.equals("OK")) {
                    errTemp = new CustomError();
                    errTemp.parseRequest(finalResult);
                    // NOTA BENE: DOPO AVER LANCIATO L'HTTP MESSAGE RISPONDIAMO ANCHE ALLA DATA

                    httpResponseMessage(errTemp);

                    httpResponseData(finalResult, requestTag);
                } else if(stat.equals("KO")){
                    errTemp = new CustomError();
                    errTemp.parseRequest(finalResult);
                    httpResponseMessage(errTemp);
                }

            } else {
                // Array replies are stored in Utils as country data, and the delegate gets null
                // with tag 0 whatever requestTag was.
                Utils.setCountries_data(new JSONArray(result));
                finalResult = null;
                // I DATI DEI PAESI SONO SALVATI IN Utils, PASSO NULL AL DELEGATE
                httpResponseData(finalResult, 0);
            }
        } catch (JSONException e) {
            e.getMessage();
            // no readable reply (an error status, a failed request): the delegate gets an error
            errTemp = new CustomError();
            // The error passed on in this case is parsed from an empty object, so it carries none
            // of the server's fields.
            errTemp.parseRequest(new JSONObject());
            httpResponseMessage(errTemp);
        }
    }

    @Override
    public void httpResponseData(final JSONObject data, final int tags)
    {
        // With an activity the call is posted to its UI thread; without one the delegate runs on
        // the calling thread, which for onPostExecute is already the main thread.
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.httpResponseData(data, tags);
                }
            });
        } else {
            delegate.httpResponseData(data, tags);
        }

    }

    @Override
    public void httpResponseMessage(final CustomError  error)
    {
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.httpResponseMessage(error);
                }
            });
        } else {
            delegate.httpResponseMessage(error);
        }

    }
}

/*
 * Fetches current or forecast weather JSON for a query and API key over HTTP in the background. On
 * the main thread, Gson turns it into a WeatherModel, which is passed to OnWeatherTaskComplete.
 * The task type given to the constructor picks the endpoint. An empty body means failure, and
 * errorMessage carries an IOException message to the error callback.
 */
package com.evlemex.festyvent.tools.async_tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.weatherlibrary.datamodel.Condition;
import com.weatherlibrary.datamodel.Current;
import com.weatherlibrary.datamodel.WeatherModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWeatherData extends AsyncTask<String, Void, String> {

    private OnWeatherTaskComplete listener;
    private String query;
    private WeatherTaskType type;
    private String apiKey;
    private String errorMessage;

    /**
     * Both endpoint paths are appended to this base.
     */
    private final String baseUrl = "http://api.apixu.com/v1";

    public enum WeatherTaskType
    {
        Current(0),
        Forecast(1);

        private final int value;

        WeatherTaskType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface OnWeatherTaskComplete{
        void WeatherTaskComplete(WeatherModel object);
        void WeatherTaskError(String message);
    }

    public GetWeatherData(OnWeatherTaskComplete listener, WeatherTaskType type){
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected String doInBackground(String... params) {
        String string="";
        // Expects the query first and the API key second. Both are put into the URL as given, so
        // reserved characters in them must already be encoded.
        query = params[0];
        apiKey = params[1];
        HttpURLConnection urlConnection = null;

        try {
            URL url = null;
            if(this.type == WeatherTaskType.Current){
                url = new URL(baseUrl + "/current.json?key=" + apiKey+"&q="+query);
            }else{
                url = new URL(baseUrl + "/forecast.json?key=" + apiKey+"&q="+query);
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            // A non-200 response leaves string empty with errorMessage still null, so
            // onPostExecute reports "no internet".
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    string += inputStr;
                in.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException message is kept. A malformed URL leaves errorMessage null.
            errorMessage = e.getMessage();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return string;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals("") ) {
            listener.WeatherTaskError(errorMessage != null ? errorMessage : "no internet");
        }else {
            try {
                JSONObject jsonObject = new JSONObject(result);

                Gson gson = new Gson();

                // The parsed object is turned back into text so Gson can map the whole response.
                WeatherModel object = gson.fromJson(jsonObject.toString(), WeatherModel.class);

                if(object == null){
                    listener.WeatherTaskError("could not get data");
                }else{
                    // The current block and its condition are parsed separately and attached,
                    // replacing whatever Gson had put in the model's current field.
                    if(jsonObject.has("current")){
                        JSONObject curr = jsonObject.getJSONObject("current");
                        Current currObject = gson.fromJson(curr.toString(), Current.class);
                        Condition condObject = gson.fromJson(curr.getJSONObject("condition").toString(), Condition.class);
                        currObject.setCondition(condObject);
                        object.setCurrent(currObject);
                    }
                    listener.WeatherTaskComplete(object);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Any body that is not a JSON object, or a current block without a condition
                // object, ends up here.
                listener.WeatherTaskError("could not get data");
            }
        }

        super.onPostExecute(result);
    }
}

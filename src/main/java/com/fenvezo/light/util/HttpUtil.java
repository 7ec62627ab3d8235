/*
 * Performs HTTP GET requests off the main thread and hands the body back through a callback.
 * httpGet starts an AsyncTask whose background step calls backgroundRequestGet. That method
 * appends the query from jointParams, opens the connection with fixed timeouts and reads the body
 * with getResult. Any non-200 status, empty body or exception becomes null. onPostExecute turns
 * null into onFailed and text into onSuccess.
 */
package com.fenvezo.light.util;

import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * Connect timeout of 25 s and read timeout of 20 s, in milliseconds.
     */
    public static final int CONN_TIME_OUT = 1000 * 25;
    public static final int READ_TIME_OUT = 1000 * 20;


    //http请求回调接口
    public interface Callback {
        void onSuccess(String result);

        void onFailed();
    }

    /**
     * Runs on an AsyncTask. The callback fires on the main thread, and the map entries are appended
     * to the URL as its query.
     */
    public void httpGet(String requestUrl, ArrayMap<String,Object> map, Callback callback) {
        HttpAsyncTask asyncTask = new HttpAsyncTask(requestUrl, map, callback);
        // Each request gets a new task because an AsyncTask instance can run only once; execute
        // must be called on the main thread.
        asyncTask.execute();
    }

    //异步请求网络内部类
    private class HttpAsyncTask extends AsyncTask<Void, Void, String> {

        /**
         * Held until the task ends, so that a callback nothing else refers to still gets the result.
         */
        private Callback mCallback;
        private ArrayMap arrayMap;
        private String api;


        public HttpAsyncTask(String api, ArrayMap arrayMap, Callback callback) {
            super();
            mCallback = callback;
            this.arrayMap = arrayMap;
            this.api = api;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("TAG", "准备执行网络请求");
        }

        @Override
        protected String doInBackground(Void... voids) {
            Callback callback = mCallback;
            // With no callback the request is skipped entirely and null reaches onPostExecute.
            if (null == callback) {
                return null;
            }
            return backgroundRequestGet(api, arrayMap);
        }

        @Override
        protected void onPostExecute(String s) {
            Callback callback = mCallback;
            // Null means failure of any kind. Without a callback the result is only logged.
            if (s == null && callback != null) {
                callback.onFailed();
            } else if (s != null && callback != null) {
                callback.onSuccess(s);
            } else {
                Log.e("TAG", "网络请求出现未知异常");
            }
        }


    }

    private String backgroundRequestGet(String api, ArrayMap<String, Object> map) {
        String result = null;
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            String params = jointParams(map);
            // With {a=1} the URL is api + "?a=1"; with no parameters api is used unchanged.
            url = new URL(params == null ? api : api + "?" + params);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIME_OUT);
            urlConnection.setConnectTimeout(CONN_TIME_OUT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // Any status other than 200 leaves result null, which the caller treats as failure; a
            // 200 with an empty body is also reported as null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = getResult(urlConnection);
                if (result == null || result.length() == 0) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed URLs, timeouts and I/O errors all end here as null; the finally block
            // still disconnects, as it does for the early return above.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    private String getResult(HttpURLConnection urlConnection) throws IOException {
        InputStream is = urlConnection.getInputStream();
        // Uses the platform default charset, as no charset is given to the reader.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        char[] buffer = new char[1024 * 2];
        int len;
        StringBuilder sb = new StringBuilder();
        try {
            // Reads in 2048-char chunks until end of stream; the reader, and with it the stream,
            // is closed even if a read fails.
            while ((len = br.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Builds "a=1&b=x" from {a=1, b=x}, in ArrayMap index order. Nothing is URL-encoded, and a
     * null value becomes "null". A null or empty map returns null, so the URL gets no query.
     */
    private String jointParams(ArrayMap<String, Object> map) {
        String params = null;
        if (map != null && map.size() != 0) {
            StringBuilder builder = new StringBuilder();
            int size = map.size();
            for (int i = 0; i < size; i++) {
                String key = map.keyAt(i);
                Object value = map.get(key);
                builder.append(key).append("=").append(value);
                if (i != size - 1) {
                    builder.append("&");
                }
            }
            params = builder.toString();
        }
        return params;
    }


}

/*
 * Sends requests to the backend through the application's shared OkHttp clients and turns each
 * answer into a ChocoResponse. The httpRequestWrapper overloads only fill in a default error code,
 * message and tag before reaching sendHttp. sendHttp sends params either as a JSON POST body or as
 * GET query parameters, and sendMultiPart uploads one file. Both senders check connectivity
 * through InternetStatus and retry with doubling sleeps. They read err_code, msg, data and actions
 * from the JSON answer and report lost auth, going offline and server maintenance to the
 * HttpStateListener given at construction; sendHttp also reports deleted or blocked accounts. Both
 * block the calling thread for the whole request, retry sleeps included.
 */
package ru.beltabex.util;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.taboo.app.R;

public class HttpUtil {
    /**
     * Attempt limit for sendHttp only; sendMultiPart uses its own count of 3.
     */
    private static final int MAX_ATTEMPTS_COUNT = 10;
    public static final int ADD_FILE = 1;
    public static final int ADD_FOTO = 2;

    public static final String TAG = "HTTP";
    /**
     * Built from the application context in the constructor; each isOnline call asks the system
     * afresh, so one instance serves for this object's lifetime.
     */
    private InternetStatus internetStatus;
    /**
     * A null listener is tolerated only on the offline and works-on-server paths; the re-auth,
     * logout and actions paths call it directly, so those need a listener.
     */
    private final HttpStateListener httpListener;

    /**
     * Content type of the JSON body that sendHttp posts when isPost is true.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public HttpUtil(HttpStateListener listener) {
        httpListener = listener;
        internetStatus = new InternetStatus(ChocoApplication.getInstance());
    }

    public boolean isOnline() {
        return internetStatus.isOnline();
    }

    /**
     * Full-argument form with a message string; passes straight through to sendHttp.
     */
    public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> params, int defaultErrCode, String messageDefault, String tag, boolean isPost) {
        return sendHttp(url, params, defaultErrCode, messageDefault, tag, isPost);
    }

    /**
     * Resolves messageIdDefault from the application's resources and uses TAG as the tag, so the
     * answer is always parsed as JSON; only the tags "get" and "lp" skip parsing.
     */
    public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> params, int defaultErrCode, int messageIdDefault, boolean isPost) {
        return httpRequestWrapper(url, params, defaultErrCode, ChocoApplication.getInstance().getResources().getString(messageIdDefault), TAG, isPost);
    }

    /**
     * Uses ChocoResponse.UNKNOWN_ERROR as the error code for answers that carry no err_code.
     */
    public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> params, int messageIdDefault, boolean isPost) {
        return httpRequestWrapper(url, params, ChocoResponse.UNKNOWN_ERROR, messageIdDefault, isPost);
    }

    /**
     * Shortest form. For example, httpRequestWrapper(url, params, true) goes to the message-id
     * form with R.string.err_internet_failed. That form adds UNKNOWN_ERROR, and the next one
     * resolves the string and calls sendHttp with tag "HTTP".
     */
    public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> params, boolean isPost) {
        return httpRequestWrapper(url, params, R.string.err_internet_failed, isPost);
    }

    /**
     * Same as the message-id form but with a caller-chosen tag; "get" or "lp" make sendHttp return
     * the raw body unparsed.
     */
    public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> params, int defaultErrCode, int messageIdDefault, String tag, boolean isPost) {
        return httpRequestWrapper(url, params, defaultErrCode, ChocoApplication.getInstance().getResources().getString(messageIdDefault), tag, isPost);
    }

    /**
     * Maps the outcome to a ChocoResponse: CONNECTION_GONE when offline, the raw body for tags
     * "get" and "lp", and parsed fields otherwise. UNKNOWN_ERROR with err_internet_failed comes
     * when attempts run out. defaultErrCode is used when the answer has no err_code, and
     * messageDefault when an error answer has no msg.
     */
    public ChocoResponse sendHttp(String url, ArrayList<NameValuePair> params, int defaultErrCode, String messageDefault, String tag, boolean isPost) {
        // conf_id=android is always the first query parameter; for GET the params are appended
        // after it.
        Uri.Builder builderOk = Uri.parse(url + "?conf_id=android").buildUpon();

        FormBody.Builder builder = new FormBody.Builder();
        JSONObject jsonSend = new JSONObject();

        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                // For POST the params go only into the JSON body and none into the query; for GET
                // they go only into the query.
                if (isPost) {
                    // values that parse as JSON are sent as nested objects/arrays, others as plain strings
                    JSONObject json = null;
                    JSONArray jarr = null;
                    // Trying an object first and then an array means "{\"a\":1}" becomes a
                    // JSONObject, "[1,2]" a JSONArray, and "abc" stays a plain string.
                    try {
                        json = new JSONObject(params.get(i).getValue());
                    } catch (Exception e) {
                        try {
                            jarr = new JSONArray(params.get(i).getValue());
                        } catch (Exception e2) {

                        }
                    }
                    try {
                        // A put that throws is ignored, and that param is left out of the body.
                        jsonSend.put(params.get(i).getName(), json != null ? json : (jarr != null ? jarr : params.get(i).getValue()));
                    } catch (Exception e) {

                    }
                } else {
                    builderOk.appendQueryParameter(params.get(i).getName(), params.get(i).getValue());
                }
            }
        }
        // The tag "lp" suppresses the URL, body and answer logging in this method.
        if (!"lp".equals(tag)) {
            Log.w("TEST", "builderOk.toString():" + builderOk.build().toString());
        }
        // Header values come from string resources and the current locale, so
        // ChocoApplication.currentLocale must be set before any request is built.
        Request.Builder requestBuilder = new Request.Builder()
                .url(builderOk.build().toString())
                .addHeader("Referer", ChocoApplication.getInstance().getResources().getString(R.string.REFERRER))
                .addHeader("User-Agent", ChocoApplication.getInstance().getResources().getString(R.string.USER_AGENT) + "1.0.68")
                .addHeader("Content-Language", ChocoApplication.currentLocale.getLanguage())
                .addHeader("Accept-Language", ChocoApplication.currentLocale.getLanguage());

        if (isPost) {
            // The body is the JSON object built above; with a null or empty params list it is
            // "{}".
            requestBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, jsonSend.toString()));
            if (!"lp".equals(tag)) {
                Log.v("TEST", "postData.toString():" +jsonSend.toString());
            }
        }
        // The Request is built once and reused by every attempt; each attempt makes a new Call
        // from it, because an OkHttp Call can be executed only once.
        Request request = requestBuilder.build();

        java.net.HttpCookie cookie = CookieManager.getInstance().getCookie("ext_session");

        // At most 10 attempts, with sleeps of 1, 2, 4, ... 512 seconds after each failure, which
        // adds up to 1023 seconds of waiting before the final error. A 4xx status or a body that
        // is not JSON gives the final error at once.
        int reSendCount = MAX_ATTEMPTS_COUNT;
        int reSentTimer = 1;
        do {
            long start = System.currentTimeMillis();
            Call call = ChocoApplication.getHttpClient().newCall(request);

            // A cancelled call ends the method with a default ChocoResponse instead of an error.
            if (call.isCanceled()) {
                return new ChocoResponse();
            }
            // Offline is checked before each attempt and is not retried: it returns
            // CONNECTION_GONE at once. The listener is told only once the app status has reached
            // APP_STATUS_USER_AUTH.
            if (!internetStatus.isOnline()) {
                Log.w("TEST", "device is not online");
                if (ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH) {
                    if (httpListener != null) {
                        httpListener.connectionGone();
                    }
                }
                return new ChocoResponse(ChocoResponse.CONNECTION_GONE, ChocoApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
            }
            try {
                start = System.currentTimeMillis();
                // Runs through the Firebase Performance wrapper so the call is traced. It blocks
                // until the response arrives or an IOException is thrown, and the catch below
                // sends that IOException on to another attempt.
                Response response = FirebasePerfOkHttpClient.execute(call);
                // A non-2xx status falls through to the retry path, the same as an exception; a
                // 4xx ends the attempts, as sending the same request again gets the same answer.
                if (!response.isSuccessful()) {
                    Log.v("TEST", "response.isSuccessful():" + response.isSuccessful() +" Network response:"+response.networkResponse().toString());
                    response.close();
                    if (response.code() >= 400 && response.code() < 500) break;
                } else {
                    // string() reads the whole body and closes it, so the body is read once and
                    // kept in answerString.
                    String answerString = response.body().string();
                    
                    if (!"lp".equals(tag)) {
                        Log.w("TEST", (response.isSuccessful() ? "HTTP status: " + response.code() + ", in " + (System.currentTimeMillis() - start) + " ms" +
                                ", attempts " + reSendCount + ",)" : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:" + answerString);
                    }
                    // These tags return the raw body with ERR_CODE_NONE, without JSON parsing,
                    // listener callbacks or actions.
                    if ("get".equals(tag) || "lp".equals(tag)) {
                        return new ChocoResponse(ChocoResponse.ERR_CODE_NONE, "", answerString, null, null);
                    }
                    // A body that is not valid JSON throws here and ends the attempts (see the
                    // catch below).
                    JSONObject answerJson = new JSONObject(answerString);
                    JSONObject data = answerJson.optJSONObject("data");
                    JSONObject actions = answerJson.optJSONObject("actions");
                    // errCode falls back to defaultErrCode when err_code is absent or not a
                    // number. errMsg is empty for ERR_CODE_NONE and otherwise takes msg or
                    // messageDefault.
                    int errCode = answerJson.optInt("err_code", defaultErrCode);
                    String errMsg = errCode == ChocoResponse.ERR_CODE_NONE ? "" : answerJson.optString("msg", messageDefault);
                    ArrayList<String> errFields = new ArrayList<>();
                    // When "errors" is an array, its entries replace errMsg even for
                    // ERR_CODE_NONE. For [{"msg":"a","attribute":"x"},{"msg":"b"}], errMsg becomes
                    // "a", a backslash, "n", then "b", and errFields becomes ["x"]. Entries that
                    // are not objects add nothing, and a non-array "errors" leaves errMsg as it
                    // was.
                    if (answerJson.has("errors")) {
                        JSONArray jArr = null;
                        try {
                            jArr = answerJson.optJSONArray("errors");
                        } catch (Exception e) {
                        }
                        if (jArr != null) {
                            errMsg = "";
                            for (int i = 0; i < jArr.length(); i++) {
                                JSONObject jError = jArr.optJSONObject(i);
                                if (jError != null) {
                                    errMsg += jError.optString("msg", "") + (i < jArr.length() - 1 ? "\\n" : "");
                                    if (jError.has("attribute"))
                                        errFields.add(jError.optString("attribute"));
                                }
                            }
                        }
                    }
                    // Without a "data" object the whole answer becomes data. Otherwise err_code
                    // and msg, including a joined errors message, are copied into data so callers
                    // can read everything from one object.
                    if (data == null) {
                        data = answerJson;
                    } else {
                        data.put("err_code", errCode);
                        data.put("msg", errMsg);
                    }
                    try {
                        // attribute is set only when at least one error entry named a field.
                        if (errFields.size() > 0)
                            data.put("attribute", new JSONArray(errFields));
                    } catch (Exception e) {
                    }
                    // Checks run in this order: server maintenance, then access denied, then
                    // deleted or blocked; processActions runs only if none of them returned.
                    if (errCode == ChocoResponse.WORKS_ON_SERVER) {
                        Log.w("TEST", "work on server");
                        if (httpListener != null) {
                            httpListener.worksOnServerStub();
                        }
                        // The maintenance response carries the err_works_on_server_stub text, not
                        // the server's msg.
                        return new ChocoResponse(ChocoResponse.WORKS_ON_SERVER, ChocoApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
                    }
                    // Access denied forces re-auth only once the user is authenticated; it first
                    // cancels every queued or running call on the shared client. Before
                    // authentication it falls through to the later checks and the normal return.
                    if (errCode == ChocoResponse.ERR_CODE_ACCESS_DENIED && ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH) {
                        Log.v("TEST", "LPResponse.AUTH_REQUIRED:" + ChocoApplication.getInstance().getApplicationStatus());
                        ChocoApplication.getHttpClient().dispatcher().cancelAll();
                        httpListener.reAuth();
                        return new ChocoResponse(errCode, errMsg, answerString, data, actions);
                    }
                    if (errCode == ChocoResponse.ERR_CODE_DELETED || errCode == ChocoResponse.ERR_CODE_BLOCKED) {
                        httpListener.doLogout();
                        return new ChocoResponse(errCode, errMsg, answerString, data, actions);

                    }
                    // actions is passed as is and is null when the answer has no "actions" object.
                    httpListener.processActions(actions);

                    return new ChocoResponse(errCode, errMsg, answerString, data, actions);

                }
            } catch (Exception e) {
                e.printStackTrace();
                // A JSONException stops retrying; it can come from a body that is not JSON or from
                // a put into data. Other exceptions, such as an IOException, go on to the sleep
                // and another attempt.
                if (e instanceof JSONException) break;
            }
            Log.w("TEST", "HTTP FAILED:" + reSendCount + " REQUEST URI " + request.toString());
            reSendCount--;
            try {
                // Sleeps on the calling thread; an interruption only cuts this sleep short and the
                // loop goes on.
                Thread.sleep(reSentTimer * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reSentTimer = reSentTimer * 2;
        } while (reSendCount > 0);

        // Reached after the attempts run out, after a 4xx status, or after a JSONException.
        return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);
    }


    /**
     * data holds alternating name/value pairs. The last File value becomes the uploaded part, and
     * all other values are collected into params and added to the url's query.
     */
    public ChocoResponse sendMultiPart(String url, Object[] data, int defaultErrCode) {
        // String.replace swaps every "?", so "up?x=1" becomes "up?conf_id=android&x=1"; a url
        // without a query gets "?conf_id=android" appended.
        if (url.contains("?")) {
            url = url.replace("?", "?conf_id=android&");
        } else {
            url = url + "?conf_id=android";
        }

        Uri.Builder builderOk = Uri.parse(url).buildUpon();
        ArrayList<NameValuePair> params = new ArrayList<>();
        File fileToSend = null;

        // Steps by two, so data must have an even length and non-null elements. Non-File values
        // also go into the url's query; a File value does not.
        for (int i = 0; i < data.length; i = i + 2) {
            if (data[i + 1] instanceof File) {
                fileToSend = (File) data[i + 1];
            } else {
                params.add(new BasicNameValuePair(data[i].toString(), data[i + 1].toString()));
                builderOk.appendQueryParameter(data[i].toString(), data[i + 1].toString());
            }
        }

        Log.w("TEST", "builderOk.toString():" + builderOk.build().toString());

        // The part is always labelled image/jpeg whatever the file holds. The loop must have found
        // a File, since the file's name is also read for the Content-Disposition header.
        RequestBody imageBody = RequestBody.create(MediaType.parse("image/jpeg"), fileToSend);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + fileToSend.getName() + "\""),
                        imageBody)
                .build();

        // Same headers as sendHttp except Accept-Language.
        Request  request = new Request.Builder()
                .url(builderOk.build().toString())
                .addHeader("Referer", ChocoApplication.getInstance().getResources().getString(R.string.REFERRER))
                .addHeader("User-Agent", ChocoApplication.getInstance().getResources().getString(R.string.USER_AGENT) + "1.0.68")
                .addHeader("Content-Language", ChocoApplication.currentLocale.getLanguage())
                .post(requestBody)
                .build();

        Log.v("TEST", "fileToSend:" + fileToSend.getName() + " request:" +request);
        java.net.HttpCookie cookie = CookieManager.getInstance().getCookie("hiplersess");

        // Three attempts with sleeps of 1, 2 and 4 seconds; a 4xx status or a body that is not
        // JSON gives the final error at once. There is no "errors" parsing, logout or
        // processActions here, unlike sendHttp.
        int reSendCount = 3;
        int reSentTimer = 1;
        do {
            long start = System.currentTimeMillis();
            // Uses the separate upload client from ChocoApplication rather than the general one.
            Call call = ChocoApplication.getUploadHttpClient().newCall(request);

            if (call.isCanceled()) {
                return new ChocoResponse();
            }
            if (!internetStatus.isOnline()) {
                Log.w("TEST", "device is not online");
                if (ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH) {
                    if (httpListener != null) {
                        httpListener.connectionGone();
                    }
                }
                return new ChocoResponse(ChocoResponse.CONNECTION_GONE, ChocoApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
            }
            try {
                start = System.currentTimeMillis();
                Response response = FirebasePerfOkHttpClient.execute(call);

                // Only a 2xx answer is parsed. Other statuses close the response and are retried
                // unless they are 4xx.
                if (response.isSuccessful()) {
                    String answerString = response.body().string();
                    Log.w("TEST", (response.isSuccessful() ? "fileToSend HTTP status: " + response.code() + ", in " + (System.currentTimeMillis() - start) + " ms" +
                            ", attempts " + reSendCount + ",)" : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:" + answerString);

                    JSONObject answerJson = new JSONObject(answerString);
                    JSONObject responseData = answerJson.optJSONObject("data");
                    JSONObject actions = answerJson.optJSONObject("actions");
                    // A missing err_code becomes UNKNOWN_ERROR and a missing msg becomes "upload
                    // error".
                    int errCode = answerJson.optInt("err_code", ChocoResponse.UNKNOWN_ERROR);
                    String errMsg = errCode == ChocoResponse.ERR_CODE_NONE ? "" : answerJson.optString("msg", "upload error");
                    if (responseData == null) {
                        responseData = answerJson;
                    } else {
                        responseData.put("err_code", errCode);
                        responseData.put("msg", errMsg);
                    }
                    if (errCode == ChocoResponse.WORKS_ON_SERVER) {
                        Log.w("TEST", "work on server");
                        if (httpListener != null) {
                            httpListener.worksOnServerStub();
                        }
                        return new ChocoResponse(ChocoResponse.WORKS_ON_SERVER, ChocoApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
                    }
                    if (errCode == ChocoResponse.ERR_CODE_ACCESS_DENIED && ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH) {
                        Log.v("TEST", "fileToSend LPResponse.AUTH_REQUIRED:" + ChocoApplication.getInstance().getApplicationStatus());
                        // Cancels calls on the general client from getHttpClient, not on the
                        // upload client this method uses.
                        ChocoApplication.getHttpClient().dispatcher().cancelAll();
                        httpListener.reAuth();
                        return new ChocoResponse(errCode, errMsg, answerString, responseData, actions);
                    }

                    return new ChocoResponse(errCode, errMsg, answerString, responseData, actions);

                }
                response.close();
                if (response.code() >= 400 && response.code() < 500) break;
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof JSONException) break;
            }
            Log.w("TEST", "fileToSend HTTP FAILED:" + reSendCount + " REQUEST URI " + request.toString());
            reSendCount--;
            try {
                Thread.sleep(reSentTimer * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reSentTimer = reSentTimer * 2;
        } while (reSendCount > 0);

        return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getResources().getString(R.string.err_internet_failed), null);


    }

    public HttpStateListener getHttpListener() {
        return httpListener;
    }

    /**
     * Callbacks that sendHttp and sendMultiPart make on the thread that sent the request; neither
     * method uses the ChocoResponse that reAuth returns.
     */
    public interface HttpStateListener {
        ChocoResponse reAuth();

        void connectionGone();

        void doLogout();

        void worksOnServerStub();

        void processActions(JSONObject actions);

    }

}

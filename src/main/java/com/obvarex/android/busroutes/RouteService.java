/*
 * Builds HTTP requests to the server at baseUrl and runs them asynchronously on one shared
 * OkHttpClient, reporting each result to an Android Handler as a Message. Most replies are parsed
 * with fastjson into a ResponseBean and posted with a what code specific to the endpoint, while
 * failures post 199 and unparseable bodies post 198. Some methods read the instance's handler
 * field when the reply arrives, while sendRequest and the two encrypted group calls report to a
 * Handler passed as an argument. The constructor sets the static baseUrl that every URL starts
 * from, so it must run before any request or getGroupsUrl.
 */
package com.obvarex.android.busroutes;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * Send requests to backend server to download routes or upload my routes.
 * Requests and responses in JSON format.
 */
public final class RouteService {
    /**
     * Static and reassigned by every constructor call, so all instances and getGroupsUrl share
     * whichever value was set last.
     */
    public static String baseUrl;
    /**
     * Filled from AppUtils.getDeviceId by the constructor; because it is static, every instance
     * shares it.
     */
    private static String deviceToken;
    /**
     * One client for every request in the class, with 140-second connect and read timeouts.
     * enqueue runs callbacks on OkHttp's background threads, which is why results are handed to a
     * Handler rather than used directly.
     */
    public final static OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(140L, TimeUnit.SECONDS).readTimeout(140L, TimeUnit.SECONDS).build();
    /**
     * The inner callbacks read this only when a response or failure arrives, not when the request
     * is made. Setting or clearing it after a call therefore changes where that call's result
     * goes, and null means results are only logged.
     */
    public Handler handler;
    /**
     * Written by getUploadToken from the response's message on the OkHttp callback thread, before
     * the 83 or 89 message is posted.
     */
    String uploadToken;
    /**
     * Loaded from the "pref_attend_group_time" preference, and 0 when the preference is absent.
     */
    private long attendGroupTime;

    public RouteService(Context context) {

        deviceToken = AppUtils.getDeviceId(context);

        baseUrl = AppUtils.getBaseUrl();

        attendGroupTime = AppUtils.getPrefLong(context, "pref_attend_group_time", 0L);
    }

    /**
     * Upload Bus Route to backend server.
     * request + response in JSON.
     * @param route BusRouteBean instance
     */
    public final void uploadBusRoute(BusRouteBean route) {

        // A null route returns with no request and no handler message.
        if (route == null) {
            return;
        }

        Log.d("BusRoutes", "begin to upload bus route ------");

        // use Java Object for JSON format.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(route));

        // POSTs the fastjson serialization of the whole route as UTF-8 JSON to uploadBusRoute.jsp
        // under baseUrl.
        Request request = new Request.Builder()
                .url(baseUrl + "uploadBusRoute.jsp")
                .post(body)
                .build();

        httpClient.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (handler != null) {

                            // Both branches post 199; testing the cause for SocketTimeoutException
                            // changes only the log line.
                            if (e.getCause() instanceof SocketTimeoutException) {
                                Log.e("BusRoutes", "SocketTimeoutException------", e);
                                handler.sendEmptyMessage(199);
                            } else {
                                Log.e("BusRoutes", "Failed to upload route ------", e);
                                handler.sendEmptyMessage(199);
                            }
                        } else {
                            // With no handler the failure is only logged, together with the
                            // exception.
                            Log.e("BusRoutes", "Failed to upload route", e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A rejected response is reported as a failure, 199, as onFailure does.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                            return;
                        }

                        String output = response.body().string();

                        ResponseBean responseBean = null;
                        try {
                            responseBean = JSON.parseObject(output, ResponseBean.class);
                        } catch (JSONException e) {
                            Log.e("BusRoutes", "JSONException", e);
                        }

                        // Success posts what 111 with the bean as obj; a body fastjson cannot map
                        // posts 198.
                        if (handler != null) {
                            if (responseBean != null) {
                                Message msg = handler.obtainMessage(111, responseBean);
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(198);
                            }
                        }
                    }
                });
    }

    /**
     * Download Routes belonging to my Group,
     * who have been attended.
     */
    public final void downloadGroupRoutes(long groupId, long time, Handler handler) {

        // a negative group id means there is nothing to download
        if (groupId < 0) {
            return;
        }

        // Encrypt "groupId<:>time".
        String plain = String.valueOf(groupId) + "<:>" + String.valueOf(time);
        // For groupId 12 and time 1500 the plain text is "12<:>1500". The empty default is never
        // sent, because an encryption failure returns before any request and posts no message.
        String encrypted = "";
        try {
            encrypted = AesEncryptor.encrypt("BusRoutes", plain);
        } catch (Exception e) {
            Log.e("BusRoutes", "NS: encrypt error", e);
            return;
        }

        String WS_PATH = baseUrl + "downloadGroupRoutes.jsp";

        // The encrypted text is appended as given as the p parameter. Passing no body object makes
        // sendRequest issue a GET, and the reply goes as what 78 to the handler argument, not the
        // field.
        sendRequest(WS_PATH + "?" + "p" + "=" + encrypted, null, 78, handler);
    }

    /**
     * Upload myRoute belonging to a Group,
     * who have been attended.
     */
    public final void shareRouteWithGroup(long routeId, long groupId, Handler handler) {

        // Only groupId is checked: a negative groupId returns silently, while a negative routeId
        // still produces a request.
        if (groupId < 0) {
            return;
        }

        // Encrypt "routeId<:>groupId".
        String plain = String.valueOf(routeId) + "<:>" + String.valueOf(groupId);
        // For routeId 5 and groupId 12 the plain text is "5<:>12". If encryption throws, the
        // method returns before any request, so the handler receives nothing.
        String encrypted = "";
        try {
            encrypted = AesEncryptor.encrypt("BusRoutes", plain);
        } catch (Exception e) {
            Log.e("BusRoutes", "NS: encrypt error", e);
            return;
        }

        String WS_PATH = baseUrl + "shareRouteWithGroup.jsp";

        // A GET through sendRequest, whose result reaches the passed handler as what 85.
        sendRequest(WS_PATH + "?" + "p" + "=" + encrypted, null, 85, handler);
    }

    /**
     * Sends a GET when object is null; otherwise it POSTs object serialized by fastjson as UTF-8
     * JSON. The result goes only to the handler argument: 199 on failure or non-2xx status, the
     * caller's what with the parsed ResponseBean on success, and 198 if the body cannot be parsed.
     * The anonymous callback captures url, what and handler, so each call reports independently of
     * the instance's handler field.
     */
    public final void sendRequest(String url, final Object object, final int what, final Handler handler) {
        if (url == null || url.length() < 10) {
            return;
        }

        Request request;

        if (object == null) {
            // GET请求，不需要body
            request = new Request.Builder()
                    .url(url)
                    .build();
        } else {
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    JSON.toJSONString(object));

            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        }

        httpClient.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("BusRoutes", "Failed to request for " + url);
                        if (handler != null) {
                            handler.sendEmptyMessage(199);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                            return;
                        }

                        String output = response.body().string();

                        // Logs the complete response body at debug level before parsing.
                        Log.d("BusRoutes", "Succeed to receive response:" + output);

                        ResponseBean responseBean = null;
                        try {
                            responseBean = JSON.parseObject(output, ResponseBean.class);
                        } catch (JSONException e) {
                            Log.e("BusRoutes", "JSONException", e);
                        }

                        if (handler != null) {
                            if (responseBean != null) {
                                Message msg = handler.obtainMessage(what, responseBean);
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(198);
                            }
                        }
                    }
                });
    }

    /**
     * Download the stars and reviews of a Group's shared routes.
     *
     * @param groupId the group id
     */
    public final void getStarsReviews(long groupId) {

        // Builds a GET with gi set to the group id in decimal, so 42 gives
        // "getStarsReviews.jsp?gi=42"; no range check is made, and negative ids are sent too.
        Request.Builder builder = new Request.Builder();

        // GET Request
        String WS_PATH = baseUrl + "getStarsReviews.jsp";
        builder.url(WS_PATH + "?" + "gi" + "=" +
                String.valueOf(groupId));

        Request request = builder.build();

        httpClient.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("BusRoutes", "Failed to download stars reviews  ------");
                        if (handler != null) {
                            handler.sendEmptyMessage(199);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                            return;
                        }

                        String output = response.body().string();

                        ResponseBean responseBean=null;
                        try {
                            responseBean = JSON.parseObject(output, ResponseBean.class);
                        } catch (JSONException e) {
                            Log.e("BusRoutes", "JSONException", e);
                        }

                        // Unlike sendRequest, this uses the instance's handler field as it stands
                        // when the reply arrives; success posts what 79.
                        if (handler != null) {
                            if (responseBean != null) {
                                Message msg = handler.obtainMessage(79, responseBean);
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(198);
                            }
                        }
                    }
                });
    }

    /**
     * Only builds the string and makes no request; since baseUrl is static and set by the
     * constructor, the result reflects the most recently constructed RouteService.
     */
    public static String getGroupsUrl() {
        return baseUrl + "downloadGroups.jsp";
    }

    /**
     * Report a finished payment.
     *
     * @param accountId the account the payment completed from
     * @param sku       the sku of the purchased product
     * @param price     the price of the purchased product
     */
    public final void uploadPayment(String accountId, String name, String version, String sku, float price) {

        Request.Builder builder = new Request.Builder();

        String WS_PATH = baseUrl + "uploadPayment.jsp";
        // Values are concatenated into the query as given. price uses Float's decimal form, so
        // 0.99f becomes p=0.99.
        builder.url(WS_PATH + "?" +
                "ai" + "=" + accountId +
                "&" + "nm" + "=" + name +
                "&" + "vsn" + "=" + version +
                "&" + "sku" + "=" + sku +
                "&" + "p" + "=" + String.valueOf(price));

        Request request = builder.build();

        httpClient.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("BusRoutes", "Failed to upload payment ---");
                        // Uses the instance's handler field, read at failure time.
                        if (handler != null) {
                            handler.sendEmptyMessage(199);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status throws out of the callback instead of calling
                        // onFailure, so no 199 is posted for it. A success posts nothing; the body
                        // is read only to be discarded.
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        response.body().string();
                    }
                });
    }

    /**
     * Rename a route belonging to my group,
     * and who have been attended.
     *
     * @param routeId SharedRoute id
     * @param accountId my own device id
     * @param name    new name of the route
     * @param desc    new description of the route
     */
    public final void renameSharedRoute(long routeId, String accountId, String name, String desc) {

        Request.Builder builder = new Request.Builder();

        try {
            name = URLEncoder.encode(name, "UTF-8");
            desc = URLEncoder.encode(desc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, any value not yet encoded would be sent as it was.
            Log.e("BusRoutes", "UTF-8 is not supported.");
        }

        String WS_PATH = baseUrl + "renameSharedRoute.jsp";
        builder.url(WS_PATH +
                "?" + "ri" + "=" + String.valueOf(routeId) +
                "&" + "im" + "=" + accountId +
                "&" + "nm" + "=" + name +
                "&" + "dc" + "=" + desc);

        Request request = builder.build();

        httpClient.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("BusRoutes", "Failed to rename shared route---");
                        if (handler != null) {
                            handler.sendEmptyMessage(199);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Success posts no message and the body is closed unread.
                        response.close();
                        // The status code stays readable after close, so a non-2xx reply still
                        // posts 199 through onFailure.
                        if (!response.isSuccessful()) onFailure(call, new IOException("Unexpected code " + response));
                    }
                });
    }

    /**
     * To start or end a live broadcast.
     *
     * @param operation the operation code, sent as "do"
     * @param encrypted the encrypted data, sent as "d"
     */
    public final void doLiveBroadcast(int operation, String encrypted) {

        Log.d("BusRoutes", "Now start/end live broadcast---");

        Request.Builder builder = new Request.Builder();

        String WS_PATH = baseUrl + "doLiveBroadcast.jsp";
        // operation is sent in decimal as do, and encrypted is appended unchanged as d.
        builder.url(WS_PATH +
                "?" + "do=" + String.valueOf(operation) +
                "&" + "d" + "=" + encrypted);

        Request request = builder.build();

        // Logs the full request URL, including the d value, at debug level.
        Log.d("BusRoutes", "request:"+request.url());

        httpClient.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("BusRoutes", "Failed to doLiveBroadcast");
                        if (handler != null) {
                            handler.sendEmptyMessage(199);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                            return;
                        }

                        String output = response.body().string();

                        ResponseBean responseBean=null;
                        try {
                            responseBean = JSON.parseObject(output, ResponseBean.class);
                        } catch (JSONException e) {
                            Log.e("BusRoutes", "JSONException", e);
                        }

                        // Success posts what 98 to the instance's handler field; an unparseable
                        // body posts 198.
                        if (handler != null) {
                            if (responseBean != null) {
                                Message msg = handler.obtainMessage(98, responseBean);
                                handler.sendMessage(msg);
                            } else {
                                handler.sendEmptyMessage(198);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the Qiniu upload token for a shared route's photos into uploadToken, then posts 83;
     * a refused request posts 89, a failure 199.
     */
    public final void getUploadToken(String accountId) {
        // A GET with accountId appended unchanged as the ai parameter.
        httpClient.newCall(new Request.Builder().url(baseUrl + "getUploadToken.jsp?ai=" + accountId).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (handler != null) handler.sendEmptyMessage(199);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                            return;
                        }
                        ResponseBean responseBean = JSON.parseObject(response.body().string(), ResponseBean.class);
                        // The token is stored before the message is posted, so a handler receiving
                        // 83 can read uploadToken. It is overwritten with the message text even
                        // when the error code is non-zero.
                        uploadToken = responseBean.getMessage();
                        // An errorCode of 0 posts 83 and any other value posts 89; neither message
                        // carries the bean.
                        if (handler != null) handler.sendEmptyMessage(responseBean.getErrorCode() == 0 ? 83 : 89);
                    }
                });
    }
}

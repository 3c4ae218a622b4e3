/*
 * Relays one asynchronous OkHttp response to the Handler of the given RouteService, with transport
 * failures and non-2xx statuses posting what 199. The body is parsed into a generic fastjson
 * JSONObject, not a ResponseBean, so the handler receives what 90 with whatever fields the server
 * sent. A body that fails to parse posts 198.
 */
package com.obvarex.android.busroutes;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;
import android.os.Message;
import android.util.Log;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

final class GroupCountryCallback implements Callback {
    final RouteService routeService;

    GroupCountryCallback(RouteService service) {
        this.routeService = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("BusRoutes", "Failed to get country ---");
        if (routeService.handler != null) {
            routeService.handler.sendEmptyMessage(199);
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

        // A JSONException is only logged and leaves this null, so the handler gets 198 rather than
        // a partial object.
        JSONObject responseBean = null;
        try {
            responseBean = JSON.parseObject(output);
        } catch (JSONException e) {
            Log.e("BusRoutes", "JSONException", e);
        }

        if (routeService.handler != null) {
            if (responseBean != null) {
                Message msg = routeService.handler.obtainMessage(90, responseBean);
                routeService.handler.sendMessage(msg);
            } else {
                routeService.handler.sendEmptyMessage(198);
            }
        }
    }
}

/*
 * Reports one asynchronous OkHttp reply to the Handler of the given RouteService, read at callback
 * time. Transport failures and non-2xx statuses post what 199. A body that fastjson maps to a
 * ResponseBean is posted as obj with what 93. A body it cannot map posts 198.
 */
package com.obvarex.android.busroutes;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;
import android.os.Message;
import android.util.Log;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.io.IOException;

final class ShareCallback implements Callback {
    final RouteService routeService;

    ShareCallback(RouteService service) {
        this.routeService = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("BusRoutes", "Failed to share markers to group ---");
        if (routeService.handler != null) {
            routeService.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A rejected response is a failure: 199, as onFailure posts.
        if (!response.isSuccessful()) {
            response.close();
            onFailure(call, new IOException("Unexpected code " + response));
            return;
        }

        // string() buffers the entire body and closes it; calling it again on this response would
        // not return the text.
        String output = response.body().string();

        ResponseBean responseBean = null;
        try {
            responseBean = JSON.parseObject(output, ResponseBean.class);
        } catch (JSONException e) {
            Log.e("BusRoutes", "JSONException", e);
        }

        if (routeService.handler != null) {
            if (responseBean != null) {
                // The bean's own error code is not checked, so a server-reported error still
                // arrives as 93 and the handler must inspect it.
                Message msg = routeService.handler.obtainMessage(93, responseBean);
                routeService.handler.sendMessage(msg);
            } else {
                routeService.handler.sendEmptyMessage(198);
            }
        }
    }
}

package com.obvarex.android.busroutes;

import android.os.Message;
import android.util.Log;

import b.ab;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

/**
 * Reports to routeService.handler: 90 on success, 198 when the body is not JSON, 199 on failure. A
 * null handler drops the result.
 */
final class GroupCountryCallback implements b.f {
    final RouteService routeService;

    GroupCountryCallback(RouteService service) {
        this.routeService = service;
    }

    @Override
    public void onFailure(b.e call, IOException e) {
        Log.e("BusRoutes", "Failed to get group country ---");
        if (routeService.handler != null) {
            routeService.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(b.e call, ab response) throws IOException {
        if (!response.a()) throw new IOException("Unexpected code " + response);

        String output = response.g.e();

        JSONObject responseBean = null;
        try {
            // This is parsed into a plain JSONObject rather than a ResponseBean, so Message.obj
            // for code 90 has that type.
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

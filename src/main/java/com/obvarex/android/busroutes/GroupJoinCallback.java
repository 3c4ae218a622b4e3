package com.obvarex.android.busroutes;

import android.os.Message;
import android.util.Log;

import b.ab;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.busroutes.bean.ResponseBean;

import java.io.IOException;

/**
 * Reports to routeService.handler, read at call time: 75 with the parsed ResponseBean, 198 when
 * the body does not parse, 199 on failure. A null handler drops the result.
 */
public final class GroupJoinCallback implements b.f {
    final RouteService routeService;

    public GroupJoinCallback(RouteService service) {
        this.routeService = service;
    }

    @Override
    public void onFailure(b.e call, IOException e) {
        Log.e("BusRoutes", "Failed to upload joining a group  ------");
        if (routeService.handler != null) {
            routeService.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(b.e call, ab response) throws IOException {
        // Throwing before any message means a rejected response posts nothing.
        if (!response.a()) throw new IOException("Unexpected code " + response);

        String output = response.g.e();

        ResponseBean responseBean = null;
        try {
            responseBean = JSON.parseObject(output, ResponseBean.class);
        } catch (JSONException e) {
            Log.e("BusRoutes", "JSONException", e);
        }

        if (routeService.handler != null) {
            if (responseBean != null) {
                Message msg = routeService.handler.obtainMessage(75, responseBean);
                routeService.handler.sendMessage(msg);
            } else {
                routeService.handler.sendEmptyMessage(198);
            }
        }
    }
}

/*
 * Handles the reply to an asynchronous OkHttp request without posting any success message; only a
 * failed call or a non-2xx status reaches the RouteService handler, as what 199.
 */
package com.obvarex.android.busroutes;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;
import android.util.Log;


import java.io.IOException;

final class GroupRouteStarCallback implements Callback {
    final RouteService routeService;

    GroupRouteStarCallback(RouteService service) {
        this.routeService = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("BusRoutes", "Failed to upload group route star  ------");
        if (routeService.handler != null) {
            routeService.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) onFailure(call, new IOException("Unexpected code " + response));

        // Runs even after a non-2xx status has been reported, and reading the whole body also
        // closes the response.
        response.body().string();
    }
}

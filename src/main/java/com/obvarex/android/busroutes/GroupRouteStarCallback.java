package com.obvarex.android.busroutes;

import android.util.Log;

import b.ab;

import java.io.IOException;

/**
 * Only failures reach the handler, as 199; a successful reply is read and discarded without any
 * message.
 */
final class GroupRouteStarCallback implements b.f {
    final RouteService routeService;

    GroupRouteStarCallback(RouteService service) {
        this.routeService = service;
    }

    @Override
    public void onFailure(b.e call, IOException e) {
        Log.e("BusRoutes", "Failed to upload group route star  ------");
        if (routeService.handler != null) {
            routeService.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(b.e call, ab response) throws IOException {
        if (!response.a()) throw new IOException("Unexpected code " + response);

        response.g.e();
    }
}

/*
 * Reports the result of an asynchronous OkHttp request to the Handler held by the given
 * RouteService. A failed call or a non-2xx status posts an empty message with what 199. A
 * successful body is read in full and posted unparsed as obj with what 96. The handler field is
 * read only when the callback runs, so if it is null by then the result is dropped.
 */
package com.obvarex.android.busroutes;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;
import android.os.Message;
import android.util.Log;


import java.io.IOException;

public final class AddressCallback implements Callback {
    final RouteService routeService;

    public AddressCallback(RouteService service) {
        this.routeService = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("BusRoutes", "Failed to query address ---");
        if (routeService.handler != null) {
            routeService.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is never read on this path, so closing the response here is what releases it
        // before the failure is reported.
        if (!response.isSuccessful()) {
            response.close();
            onFailure(call, new IOException("Unexpected code " + response));
            return;
        }

        String output = response.body().string();

        if (routeService.handler != null) {
            // pass the raw response text to the handler
            Message msg = routeService.handler.obtainMessage(96, output);
            routeService.handler.sendMessage(msg);
        }
    }
}

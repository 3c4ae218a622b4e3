/*
 * Applies a stars-and-reviews reply from the route service to the stored shared routes, away from
 * the main thread. AllRoutesFragment runs it on a new thread for message 79. It parses the JSON
 * array and updates the stars, reviews and shares of each route by its id between one begin and
 * one end of a transaction. It then sends message 58 to the fragment's handler so the list is
 * redrawn on that handler's thread.
 */
package com.obvarex.android.busroutes.entrance;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.bean.ResponseBean;
import com.obvarex.android.busroutes.bean.StarsReviewsBean;

import java.util.List;

final class StarsReviewsUpdater implements Runnable {
    /**
     * Its handler, host activity and database field are read from the worker thread.
     */
    private final AllRoutesFragment fragment;
    private final ResponseBean response;

    StarsReviewsUpdater(final AllRoutesFragment fragment, final ResponseBean response) {
        this.fragment = fragment;
        this.response = response;
    }

    @Override
    public void run() {
        // Zero records or an empty array leaves the database as it is, and no message 58 is sent.
        if (response.getRecordsNumber() > 0) {
            List<StarsReviewsBean> globalStarsReviews;
            try {
                globalStarsReviews = JSON
                        .parseArray(
                                response.getMessage(),
                                StarsReviewsBean.class);
            } catch (JSONException e) {
                Log.e("BusRoutes", "JSONException", e);
                fragment.hostActivity.showSnackbarText("Error of parsing response of reviews.");
                return;
            }

            // Skipped when the fragment has no database reference yet, as before message 63 has
            // run, or when the database is closed.
            if (globalStarsReviews.size() > 0
                    && fragment.routeDatabase != null
                    && BusRouteDatabase.isOpen()) {

                // All updates run between one begin and one end call, with success marked only
                // after the loop finishes.
                BusRouteDatabase.beginTransaction();
                for (StarsReviewsBean routeReviews : globalStarsReviews) {
                    BusRouteDatabase.execSql("update tInAppShareRoute"
                            + " set stars="
                            + routeReviews.getStars()
                            + ",reviews="
                            + routeReviews.getReviews()
                            + ",shares="
                            + routeReviews.getShares()
                            + " where sid="
                            + routeReviews.getSrid());
                }

                BusRouteDatabase.setTransactionSuccessful();
                BusRouteDatabase.endTransaction();

                // Sent only after the transaction ends, so the redraw reads the new counts.
                fragment.handler.sendEmptyMessage(58);
            }
        }
    }
}

/*
 * Supplies one list row per review, reusing recycled row views: each row shows the nickname, a
 * formatted make time and the review text. A holder stored in the row's tag keeps the three
 * TextViews, so a reused row needs no new view lookups.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvarex.android.busroutes.bean.ReviewBean;

import java.util.List;

/**
 * Adapter for dynamic creation of the Review List Row Views.
 */
public final class ReviewAdapter extends BaseAdapter {
    /**
     * The list is kept as passed in, and getCount and getView read it at call time, so changes to
     * it show on the next redraw.
     */
    private List<ReviewBean> reviews;
    private LayoutInflater inflater;
    private String yesterdayText;

    public ReviewAdapter(Context context, List<ReviewBean> reviews) {
        this.reviews = reviews;
        this.inflater = LayoutInflater.from(context);
        // Read once here so that binding each row avoids a resource lookup.
        this.yesterdayText = context.getString(R.string.yesterday);
    }

    /** The views for each row will be assembled */
    final class ReviewViewHolder {
        public TextView nicknameView, makeTimeView, reviewView;
    }

    @Override
    public View getView(int position, View layoutView, ViewGroup parent) {
        ReviewViewHolder holder;
        // A null layoutView means there is no row to recycle, so the row is inflated and its views
        // are found once and kept in the tag; otherwise the tag gives them back.
        if (layoutView == null) {
            holder = new ReviewViewHolder();
            layoutView = inflater.inflate(R.layout.review_list_row, null);
            holder.nicknameView = layoutView.findViewById(R.id.tvNickname);
            holder.makeTimeView = layoutView.findViewById(R.id.tvMaketime);
            holder.reviewView = layoutView.findViewById(R.id.tvReview);
            layoutView.setTag(holder);
        }
        else {
            holder = (ReviewViewHolder) layoutView.getTag();
        }

        // 使用一条评论里的内容填充此行Layout
        ReviewBean review = reviews.get(position);
        holder.nicknameView.setText(review.getMyName());
        holder.makeTimeView.setText(AppUtils.formatTimeLabel(review.getMakeTime(), 16, true, yesterdayText));
        holder.reviewView.setText(review.getReview());
        // Visibility is set in both branches because rows are reused: a row hidden for an empty or
        // null nickname would otherwise stay hidden when it is later bound to a review that has
        // one.
        if (review.getMyName() == null || "".equals(review.getMyName())) {
            holder.nicknameView.setVisibility(View.GONE);
        }
        else {
            holder.nicknameView.setVisibility(View.VISIBLE);
            holder.nicknameView.setText(review.getMyName());
        }

        return layoutView;
    }

    @Override
    public long getItemId(int id) {
        // The id is simply the position.
        return id;
    }
    @Override
    public Object getItem(int id) {
        return reviews.get(id);
    }
    @Override
    public int getCount() {
        return reviews.size();
    }
}

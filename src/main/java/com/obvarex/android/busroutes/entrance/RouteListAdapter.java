/*
 * Binds shared routes to ListView rows, where one row can be replaced by a banner ad. A list
 * position is turned into a route index by subtracting one for rows after the ad position, both in
 * getView and getItem. Each row is inflated once, and its child views are cached in a
 * RouteRowHolder stored as the view's tag. Every visibility and text is therefore set again on
 * each bind. Filtering goes to a SharedRouteFilter built over the same route list, and overflow
 * icon clicks go to the caller's listener.
 */
package com.obvarex.android.busroutes.entrance;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.bean.SharedRouteBean;

import java.util.List;

/**
 * Adapter for the ListView of shared routes, with an optional banner ad row.
 */
public final class RouteListAdapter extends BaseAdapter implements Filterable {
	
	private LayoutInflater inflater = null;
	private TypedArray typeIcons = null;
	private int typeIconCount = 0;
	/**
	 * Built by each constructor over this adapter and the same routes list, with a sort mode.
	 */
	SharedRouteFilter filter;
	List<SharedRouteBean> routes;
	/**
	The position of banner ad should be shown.
	A negative number means no banner should be shown.
	*/
	int adPosition;
	/**
	 * The fields from here through photoNumber are scratch values that each getView call
	 * overwrites for the row being bound; they hold no state between rows.
	 */
	private SharedRouteBean currentRoute = null;
	private String routeName = null;
	private String routeDesc = null;
	private String country = null;
	private int routeType;
	private String beginDateTime = null;
	private int photoNumber = 0;
	private RouteListActivity activity = null;
	private String currentUserId = null;
	/**
	 * Light grey background for the nickname of routes whose aid equals this device's id.
	 */
	private int highlightColor = 0;
	private View.OnClickListener clickListener = null;
	private List<Long> routeIds = null;
	
	/**
	 * Uses sort mode 1 and puts the ad at position 0, so the first row is always the banner.
	 */
	public RouteListAdapter(RouteListActivity activity, List<SharedRouteBean> routes, List<Long>routeIds, View.OnClickListener clickListener) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.routes = routes;
		this.routeIds = routeIds;
		typeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
		typeIconCount = typeIcons.length();
		filter = new SharedRouteFilter(this, routes, 1);
		adPosition = 0;
		currentUserId = AppUtils.getDeviceId(activity);
		highlightColor = Color.rgb(221, 221, 221);
		this.clickListener = clickListener;
	}
	
	/**
	 * Lets the caller pick the ad position and sort mode; a negative adPosition shows no banner.
	 */
	public RouteListAdapter(RouteListActivity activity, List<SharedRouteBean> routes, int adPosition, int sortMode, View.OnClickListener clickListener) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.routes = routes;
		typeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
		typeIconCount = typeIcons.length();
		filter = new SharedRouteFilter(this, routes, sortMode);
		this.adPosition = adPosition;
		currentUserId = AppUtils.getDeviceId(activity);
		highlightColor = Color.rgb(221, 221, 221);
		this.clickListener = clickListener;
	}
	
	@Override
	public final Filter getFilter() {
		return filter;
	}

	/**
	 * Returns zero when no route list was given, otherwise the list size.
	 */
	public final int getCount() {
		if ( routes == null ) {
			return 0;
		}
		return routes.size();
	}

	/**
	 * With adPosition 2, position 5 maps to route index 4, and position 1 maps to index 1;
	 * position 2 returns null.
	 */
	@Override
	public final Object getItem(int position) {
		// As in getView: the ad row has no route, and rows after it are shifted by one.
		if ( position == adPosition ) return null;
		return routes.get(adPosition >= 0 && position > adPosition ? position - 1 : position);
	}
	
	/**
	 * The id is simply the position, so it changes whenever rows shift after filtering.
	 */
	public final long getItemId(int position) {
		return position;
	}
	
	/**
	 * Recycles convertView where possible and then either shows the ad or fills every route field.
	 */
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		RouteRowHolder holder;
		if (convertView == null) {	// 该行尚未显示过
			holder = new RouteRowHolder();
			convertView = inflater.inflate(R.layout.row_group_route_list, null);
			//绑定各个组件
			holder.nickname = (TextView) convertView.findViewById(R.id.tvNickname);
			holder.routeCountry = (TextView) convertView.findViewById(R.id.tvRouteCountry);
			holder.routeNameView = (TextView) convertView.findViewById(R.id.tvRouteName);
			holder.routeDescView = (TextView) convertView.findViewById(R.id.tvRouteDesc);
			holder.routeTypeIcon = (ImageView) convertView.findViewById(R.id.ivRouteType);
			holder.overflowIcon = (ImageView) convertView.findViewById(R.id.ivOverflow);
			holder.beginDate = (TextView) convertView.findViewById(R.id.tvBeginDate);
			holder.beginTime = (TextView) convertView.findViewById(R.id.tvBeginTime);
			holder.durationInfo = (TextView) convertView.findViewById(R.id.tvDurationInfo);
			holder.distanceInfo = (TextView) convertView.findViewById(R.id.tvDistanceInfo);
			holder.photoInfo = (TextView) convertView.findViewById(R.id.tvPhotoInfo);
			holder.photoHint = (TextView)convertView.findViewById(R.id.tvPhotoHint);
			holder.starIcon = (ImageView)convertView.findViewById(R.id.ivStar);
			holder.reviewIcon = (ImageView)convertView.findViewById(R.id.ivReview);
			holder.starsText = (TextView)convertView.findViewById(R.id.tvStars);
			holder.reviewsText = (TextView)convertView.findViewById(R.id.tvReviews);
			holder.bannerAd = (AdView)convertView.findViewById(R.id.bannerAdView);
			// The holder is kept as the tag so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {	// 该行已显示过
			holder = (RouteRowHolder) convertView.getTag();
		}
		
		// Both branches set the visibility of llRoute and the banner, because a recycled view may
		// last have shown the other kind of row; a new AdRequest is loaded each time the ad row is
		// bound.
		if ( position == adPosition ) {
			/*
			the row at adPosition shows the banner ad instead of a route
			*/
			convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
			holder.bannerAd.setVisibility(View.VISIBLE);
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
			holder.bannerAd.loadAd(adRequest);
		} else {
			convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
			holder.bannerAd.setVisibility(View.GONE);
			// Rows after the ad are shifted by one, for example position 3 with adPosition 1 reads
			// route index 2.
			if ( adPosition < 0 ) {	// no ad is shown
				currentRoute = routes.get(position);
			} else {
				if ( position < adPosition ) {
					currentRoute = routes.get(position);
				} else {
					currentRoute = routes.get(position - 1);
				}
			}
			
			// Begin times below 1000 are treated as not set, and both date and time fields are
			// cleared.
			if ( currentRoute.getBeginTime() < 1000 ) {
				holder.beginDate.setText("");
				holder.beginTime.setText("");
			} else {
				// The first ten characters of the formatted string go to the date field and
				// characters 11 to 15 to the time field, skipping the one at index 10.
				beginDateTime = AppUtils.formatTimestamp(currentRoute.getBeginTime(), 16);
				holder.beginDate.setText(beginDateTime.substring(0, 10));
				holder.beginTime.setText(beginDateTime.substring(11, 16));
			}
			
			if ( currentRoute.getDriverName() == null ) {
				holder.nickname.setText("");
				holder.nickname.setBackgroundColor(Color.WHITE);
			} else {
				holder.nickname.setText(currentRoute.getDriverName());
				// The aid is checked for null first, so routes without an aid are never
				// highlighted.
				if ( currentRoute.getAid() != null && currentUserId.equals(currentRoute.getAid()) ) {
					holder.nickname.setBackgroundColor(highlightColor);
				} else {
					holder.nickname.setBackgroundColor(Color.WHITE);
				}
			}
			
			holder.overflowIcon.setOnClickListener(clickListener);
			// The tag is the list position, which counts the ad row, not the route index, so the
			// listener receives the row position.
			holder.overflowIcon.setTag(Integer.valueOf(position));
			
			country = currentRoute.getCountry();
			if ( country == null || "".equals(country) ) {
				holder.routeCountry.setVisibility(View.GONE);
			} else {
				holder.routeCountry.setVisibility(View.VISIBLE);
				holder.routeCountry.setText(country);
			}
			
			routeName = currentRoute.getRouteName();
			if ( routeName == null || "".equals(routeName) ) {
				holder.routeNameView.setVisibility(View.GONE);
			} else {
				holder.routeNameView.setVisibility(View.VISIBLE);
				holder.routeNameView.setText(routeName);
			}
			
			routeDesc = currentRoute.getRouteDesc();
			// Unlike name and country, the description is trimmed, so a description made only of
			// spaces also hides the view.
			if ( routeDesc == null || "".equals(routeDesc.trim()) ) {
				holder.routeDescView.setVisibility(View.GONE);
			} else {
				holder.routeDescView.setVisibility(View.VISIBLE);
				holder.routeDescView.setText(routeDesc);
			}
			
			// map the stored route type to an index in the type icon array
			routeType = currentRoute.getRouteType();
			// Type 1 becomes index 6, types 2 to 5 become 8 to 11, and types 10 and up lose 10 (12
			// becomes 2); 0 and 6 to 9 keep their value.
			if ( routeType == 1 )
				routeType = 6;
			else if ( routeType >= 2 && routeType <= 5 )
				routeType = routeType + 6;
			else if ( routeType >= 10 )
				routeType = routeType - 10;
			// Any index outside the icon array, such as a negative type, hides the icon instead of
			// reading past the array.
			if ( routeType >= 0 && routeType < typeIconCount ) {
				holder.routeTypeIcon.setVisibility(View.VISIBLE);
				holder.routeTypeIcon.setImageResource(typeIcons.getResourceId(routeType, -1));
			} else {
				holder.routeTypeIcon.setVisibility(View.GONE);
			}
			
			holder.durationInfo.setText(AppUtils.formatMinutesSeconds(currentRoute.getDuration()));
			holder.distanceInfo.setText(activity.formatDistance(currentRoute.getDistance()));
			
			photoNumber = currentRoute.getPhotoNumber();
			// INVISIBLE rather than GONE keeps the photo views' space, so row layout stays the
			// same with or without photos.
			if ( photoNumber == 0 ) {
				holder.photoHint.setVisibility(View.INVISIBLE);
				holder.photoInfo.setVisibility(View.INVISIBLE);
			} else {
				holder.photoHint.setVisibility(View.VISIBLE);
				holder.photoInfo.setVisibility(View.VISIBLE);
				holder.photoInfo.setText(String.valueOf(photoNumber));
			}
		}
		
		return convertView;
	}
	
	/**
	 * Hold the view information of each row in the ListView.<br>
	 * 保存每一行的组件。
	 */
	final class RouteRowHolder {
		/**
		 * Filled once per inflated row and reused for every route that row later shows.
		 */
		public TextView nickname;
		public TextView routeNameView;
		public TextView routeCountry;
		public TextView beginDate;
		public TextView beginTime;
		public TextView durationInfo;
		public TextView distanceInfo;
		public TextView photoInfo;
		public TextView photoHint;
		public ImageView starIcon;
		public ImageView reviewIcon;
		public TextView starsText;
		public TextView reviewsText;
		public TextView routeDescView;
		public ImageView routeTypeIcon;
		public ImageView overflowIcon;
		public AdView bannerAd;
	}

}

/*
 * Gathers static helpers for the app. They cover preference reads and writes against two stores
 * (the default preferences and a private named file), Vincenty geodesic distance, time and
 * duration formatting and parsing, and network checks. They also run MediaStore photo queries by
 * date taken and apply map and list UI tweaks. Several methods share preference keys:
 * APP_INSTALL_TIME drives both the ad delay and the free year, while pref_feature_permissions and
 * a purchase time gate feature access, which hasFeaturePermission checks and
 * consumeFeaturePermission decrements. MyApplication.dcimInPhotoPath switches all three photo
 * queries to keep only paths containing "DCIM". saveDefaultLanguage must run before forceEnglish,
 * or restoreDefaultLanguage falls back to "en".
 */
package com.obvarex.android.busroutes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvarex.android.busroutes.bean.PhotoBean;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class AppUtils {
	/**
	 * Partly transparent red with alpha 200 of 255; blueColor below is fully opaque.
	 */
	public static final int redColor=Color.argb(200, 220, 20, 20);
	public static final int blueColor=Color.argb(255, 58, 115, 226);//深蓝色
	/**
	 * Hue angles in degrees on the 0–360 colour wheel, indexed 0 to 4.
	 */
	public static final float[] markerHues = {0.0F,
		120.0F,
		240.0F,300.0F,180.0F};//分别是红、绿、蓝、紫、青
	public static final String getDefaultPrefString(Context context,String key,String defaultValue) {
		// The default preferences are a different store from the
		// "com.obvarex.android.busroutes.prefs" file; a key must be read from the store it was
		// written to.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(key, defaultValue);
	}
	/**
	 * Unlike the other getters, the default is fixed at false, so a missing key and a stored false
	 * read the same.
	 */
	public static final boolean  getDefaultPrefBoolean(Context context,String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(key, false);
	}
	/**
	 * Mode 0 is Context.MODE_PRIVATE. Each getter reads one value type; reading a key that was
	 * stored through another type's setter throws ClassCastException instead of returning the
	 * default.
	 */
	public static final String getPrefString(Context context,String key,String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		return settings.getString(key, defaultValue);
	}	
	public static final int getPrefInt(Context context,String key,int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		return settings.getInt(key, defaultValue);
	}
	public static final long getPrefLong(Context context,String key,long defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		return settings.getLong(key, defaultValue);
	}
	public static final float getPrefFloat(Context context,String key,float defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		return settings.getFloat(key, defaultValue);
	}
	public static final boolean  getPrefBoolean(Context context,String key,boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		return settings.getBoolean(key, defaultValue);
	}
	/**
	 * Every setter opens its own Editor and calls commit(), which writes synchronously on the
	 * calling thread before returning.
	 */
	public static final void setDefaultPrefString(Context context,String key,String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public static final void setDefaultPrefBoolean(Context context,String key,boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	public static final void setPrefString(Context context,String key,String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		Editor editor = sharedPreferences.edit();
		editor.putString(key,value);
		editor.commit();
	}
	public static final void setPrefLong(Context context,String key,long value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		Editor editor = sharedPreferences.edit();
		editor.putLong(key,value);
		editor.commit();
	}
	public static final void setPrefInt(Context context,String key,int value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		Editor editor = sharedPreferences.edit();
		editor.putInt(key,value);
		editor.commit();
	}
	public static final void setPrefFloat(Context context,String key,float value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		Editor editor = sharedPreferences.edit();
		editor.putFloat(key,value);
		editor.commit();
	}
	public static final void setPrefBoolean(Context context,String key,boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.obvarex.android.busroutes.prefs", 0);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(key,value);
		editor.commit();
	}
	/**
	 * Writes the fix time and both coordinate pairs in one commit, so readers never see the time
	 * of one fix with coordinates of another. Coordinates are narrowed to float, about seven
	 * significant digits, roughly a metre at these magnitudes. Both locations must be non-null.
	 */
	public static final void saveCurrentPosition(Context context,Location location,Location adjusted){
		SharedPreferences sharedPreferences=context.getSharedPreferences("com.obvarex.android.busroutes.prefs",0);
		Editor editor=sharedPreferences.edit();
		editor.putLong("ROUTE_REVIEW_DAYS",location.getTime());
		editor.putFloat("CURRENT_POSITION_LATITUDE",(float)location.getLatitude());
		editor.putFloat("CURRENT_POSITION_LONGITUDE",(float)location.getLongitude());
		editor.putFloat("CURRENT_POSITION_LATITUDE_AO",(float)adjusted.getLatitude());
		editor.putFloat("CURRENT_POSITION_LONGITUDE_AO",(float)adjusted.getLongitude());
		editor.commit();
	}
	/** 计算两个geo之间的距离(单位：米)
	 *
	 * Returns distance in metres between two points specified by latitude/longitude using Vincenty inverse formula for ellipsoids
	 *
	 * @param   lat1, lon1: first point in decimal degrees
	 * @param   lat2, lon2: second point in decimal degrees
	 * @returns 距离(单位：米)
	 */
	public static float vincentyDistance(double lat1, double lon1, double lat2, double lon2) {
		//转换成弧度
		double a2r_factor=Math.PI/180.0;
	  // a and b are the ellipsoid semi-axes in metres and f its flattening; u1 and u2 below are
	  // reduced latitudes, and L is the longitude difference in radians.
	  double a = 6378137, b = 6356752.3142,  f = (a-b)/a; // WGS-84 ellipsiod
	  double cosSigma,sigma=0,sinSigma,L = lon2*a2r_factor-lon1*a2r_factor, u1 = Math.atan(((1-f) * Math.tan(lat1*a2r_factor))), u2 = Math.atan(((1-f) * Math.tan(lat2*a2r_factor)));
	  double cosU1 = Math.cos(u1);
	  double sinU1 = Math.sin(u1);
	  double cosU2 = Math.cos(u2);
	  double sinU2 = Math.sin(u2);
	  double cosU1U2 = cosU1*cosU2;
	  double sinU1U2 = sinU1*sinU2;

	  // lambda starts as L. Each pass recomputes sigma (angular distance) and alpha (azimuth at
	  // the equator) from lambda, then a new lambda from them.
	  double lambda = L, lambdaP, A = 0, deltaSigma = 0;
	  // The loop is capped at 20 passes; if lambda has not settled by then, the last pass's A,
	  // sigma and deltaSigma are used as they stand.
	  for (int iteration=0; iteration<20; iteration++) {
	    double sinλ = Math.sin(lambda);
	    double cosλ = Math.cos(lambda);
	    double sinSquareSigma = (cosU2*sinλ) * (cosU2*sinλ) + (cosU1*sinU2-sinU1*cosU2*cosλ) * (cosU1*sinU2-sinU1*cosU2*cosλ);
	    sinSigma = Math.sqrt(sinSquareSigma);
	    cosSigma = sinU1U2 + cosU1U2*cosλ;
	    sigma = Math.atan2(sinSigma, cosSigma);
	    double sinAlpha;
	    // Identical points give sinSigma 0, so sigma is 0 and the final distance is 0.
	    if (sinSigma==0) {
	    	sinAlpha = 0;  // co-incident points
	    }else{
	    	sinAlpha = cosU1U2 * sinλ / sinSigma;
	    }
	    double cosSquareAlpha = 1 - sinAlpha*sinAlpha;
	    double cos2SigmaM,C;
	    // cos²alpha is 0 only for a geodesic along the equator; this guard avoids dividing by zero
	    // there.
	    if (cosSquareAlpha == 0) {
	    	cos2SigmaM =0;
	    }else{
	    	cos2SigmaM = cosSigma - 2*sinU1U2/cosSquareAlpha;
	    }
	    double uSquare = (a*a - b*b) / (b*b) * cosSquareAlpha;
	    // A and B are series terms in uSquare; deltaSigma, built from B, corrects the spherical
	    // angle sigma for the ellipsoid.
	    A = 1 + uSquare/16384*(4096+uSquare*(-768+uSquare*(320-175*uSquare)));
	    double B = uSquare/1024 * (256+uSquare*(-128+uSquare*(74-47*uSquare)));
	    deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
	      B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
	    C = f/16*cosSquareAlpha*(4+f*(4-3*cosSquareAlpha));
	    lambdaP = lambda;
	    lambda = L + (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
	    // Stops once the relative change in lambda falls below 1e-12.
	    if (Math.abs((lambda-lambdaP)/lambda) < 1e-12) {
	    	break;
	    }
	  }

	  // Distance is b·A·(sigma − deltaSigma), narrowed to float; one degree of longitude along the
	  // equator comes out near 111.3 km.
	  float s = (float)(b*A*(sigma-deltaSigma));

	  return s;
	}
	/**
	 * 获取用户设定的最大路线显示数量
	 * @param context
	 */
	public static int getRouteDisplayNumber(Context context){
		// 300 is returned both when the preference is unset and when its text is not an integer,
		// because the caught exception leaves value untouched.
		int value=300;//缺省300条Route显示
		String s= AppUtils.getDefaultPrefString(context, "pref_route_display_number", "300");
		try {
			value = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
		}	
		Log.i("BusRoutes","GP:Route Review number:"+value);
		return value;
	}
	/**
	 * Trims first, then swaps both quote kinds for a backtick and line breaks for spaces; say
	 * "hi"<newline>now becomes say `hi` now. A null argument throws NullPointerException.
	 */
	public static String sanitizeText(String s){
		return s.trim().replace('\'', '`').replace('\"', '`').replace('\n', ' ').replace('\r',' ');
	}
	/**当前系统语言的简写
	 * 可能返回: cn, tw, en, ja, es, pt, ko, ru, de
	 */
	public static String getLanguageCode(){
		Locale locale=Locale.getDefault();
		String s=locale.getLanguage();
		// Only zh_CN (Locale.CHINA) maps to "cn"; every other Chinese locale, such as zh_TW, zh_HK
		// or bare zh, maps to "tw". Languages not listed fall through to "en".
		if ("zh".equals(s)){
			if (locale.equals(Locale.CHINA)){
				return "cn";
			}else {
				return "tw";
			}
		}else if ("en".equals(s)){
			return "en";
		}else if ("ja".equals(s)){
			return "ja";
		}else if ("es".equals(s)){
			return "es";
		}else if ("pt".equals(s)){
			return "pt";
		}else if ("ko".equals(s)){
			return "ko";
		}else if ("ja".equals(s)){
			return "ja";
		}else if ("ru".equals(s)){
			return "ru";
		}else if ("de".equals(s)){
			return "de";
		}else{
			return "en";//缺省
		}
	}
	/**
	 * 把Timestamp toString()的结果格式化为可显示的精简版本
	 * @param timeL  时间(毫秒)
	 * @param len   截取的长度
	 * @param dateCompare  是否和当前比较日期后显示
	 * @param preStringYesToday   如果是昨天，前缀字符串
	 * @return 格式化的时间  如果是今天只显示时间，如 13:20:35；
	 * 如果是昨天显示前缀加时间；如果是今年显示 03-01 23:31；否则显示完整日期
	 */
	public static String formatTimeLabel(long timeL,int len,boolean dateCompare,String preStringYesToday){
		String result;
		// The date comparison needs len of at least 12 because the label is cut from index 11;
		// shorter lengths, or no comparison, return the plain prefix. len must not exceed the
		// toString length (21 for whole seconds, as in "2015-03-22 23:32:15.0") or substring
		// throws.
		if (len>=12 && dateCompare){
			long dateNow=System.currentTimeMillis();
			Timestamp now=new Timestamp(dateNow);
			String nowStr=now.toString().substring(0,len);

			// Yesterday is now minus exactly 24 hours, matched on its first 10 characters, the
			// yyyy-MM-dd date in the default time zone.
			Timestamp yesterday=new Timestamp(dateNow-24*3600*1000);
			String yesStr=yesterday.toString().substring(0,len);

			Timestamp timestamp=new Timestamp(timeL);
			String createDateStr=timestamp.toString().substring(0, len);
		    String createDateLabel=createDateStr.substring(11,len);//只需后面的时间

		    // With len 19, a time today gives "13:20:35", yesterday gives the prefix plus
		    // "13:20:35", earlier this year gives "03-01 23:31:00", and another year gives the
		    // full "2014-03-01 23:31:00".
		    if (nowStr.substring(0,10).equals(createDateStr.substring(0,10))){
		    	//是同一天(今天)
		    	result=createDateLabel;
			}else if (yesStr.substring(0,10).equals(createDateStr.substring(0,10))) {		    
		    	result=preStringYesToday+createDateLabel;
			}else if (nowStr.substring(0,5).equals(createDateStr.substring(0,5))){
			    //年相同(去掉yyyy-)
		        result=createDateStr.substring(5, len);
			}else{
			    //年也不同
		    	result=createDateStr;
		    }			
		}else{
			result=new Timestamp(timeL).toString().substring(0, len);	
		}
		return result;
	}
	/**
	 * 把Timestamp toString()的结果格式化为可显示的精简版本
	 * @param timeL  时间(毫秒)
	 * @param length   0表示不截取，否则为截取的长度
	 * @return 格式化的时间  如 2015-03-22 23:32:15.0
	 */
	public static String formatTimestamp(long timeL,int length){
		// Length 0 keeps the whole toString with its fractional seconds; any other length must not
		// exceed it. For example, length 16 gives "2015-03-22 23:32".
		if (length==0){
			return new Timestamp(timeL).toString();
		}else{
			return new Timestamp(timeL).toString().substring(0, length);	
		}
	}
	/**
	 * 把秒数转换为“小时:分钟:秒”
	 * @param time 秒数
	 */
	public static String formatDurationHms(int time){
		//(HH:MM:SS) 7200秒：02:00:00
		int hours=time/3600;
		// 3725 s splits into 1 h, 2 min and 5 s, giving "01:02:05". Parts are padded to two digits
		// only, so 100 hours or more prints three digits.
		int minutes=(time%3600)/60;
		int seconds=time%60;	    
		String s1;
		String s2;
		String s3;
		if (hours>=10){
			s1=Integer.toString(hours)+":";
		}else{
			s1="0"+Integer.toString(hours)+":";
		}
		if (minutes>=10){
			s2=Integer.toString(minutes)+":";
		}else{
			s2="0"+Integer.toString(minutes)+":";
		}
		if (seconds>=10){
			s3=Integer.toString(seconds);
		}else{
			s3="0"+Integer.toString(seconds);
		}		
		return s1+s2+s3;
	}
	/**
	 * "yyyy-MM-dd HH:mm:ss.ss....."   
	 * "2017-03-20 19:45:50.000000000"
	 * "2017-03-20 19:45:50"
	 */
	public static long parseTimestamp(String ts){
		Timestamp timestamp;
		long l=0;
		try{
			// A 19-character string is taken as already padded "yyyy-MM-dd HH:mm:ss" and only
			// gains a fractional part.
			if (ts.length()==19){
				String s=ts+".000000000";
				timestamp=Timestamp.valueOf(s);//格式"yyyy-MM-dd HH:mm:ss.ss....."
			}else{//如"yyyy-M-d H:m:s"，补齐为两位
				// Otherwise the six fields are split out and single digits padded, so "2017-3-5
				// 9:4:7" becomes "2017-03-05 09:04:07.000000000".
				ts=ts.replace('-', ' ').replace(':', ' ');
				String[] tss=ts.split(" ");
				StringBuilder sb=new StringBuilder(28);
				sb.append(tss[0]).append("-").append(tss[1].length()==1?"0":"").append(tss[1]).append("-").append(tss[2].length()==1?"0":"").append(tss[2])
				  .append(" ").append(tss[3].length()==1?"0":"").append(tss[3]).append(":").append(tss[4].length()==1?"0":"").append(tss[4])
				  .append(":").append(tss[5].length()==1?"0":"").append(tss[5]).append(".000000000");			
				timestamp=Timestamp.valueOf(sb.toString());//格式"yyyy-MM-dd HH:mm:ss.ss....."
			}
			l=timestamp.getTime();
		}catch(Throwable dte){
			;
		}
		return l;
	}	
	/**
	 * True only when there is a service and an active network that reports itself connected; the
	 * overload below applies the same test to a manager the caller already holds.
	 */
	public static final boolean  isNetworkConnected(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (null!=connectivityManager)&&(null != connectivityManager.getActiveNetworkInfo())
		&& connectivityManager.getActiveNetworkInfo().isConnected();
	}
	public static final boolean  isNetworkConnected(ConnectivityManager mConnectionManager){
		return (null!=mConnectionManager)&&(null != mConnectionManager.getActiveNetworkInfo())
		&& mConnectionManager.getActiveNetworkInfo().isConnected();
	}
	public static final boolean isWifiAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only an active Wi-Fi network counts; any other active network type gives false.
		if (ni!=null && ni.getType()==ConnectivityManager.TYPE_WIFI){
			return ni.isAvailable();
		}else{
			return false;
		} 
	}
	/**
	 * 是否应该显示广告
	 * @param context
	 */
	public static boolean shouldShowAds(Context context){
		// A recorded no-ads payment takes precedence over the install-time rule.
		if (hasNoAdsService(context)){
			return false;
		}
		// APP_INSTALL_TIME defaults to 0, so with no install time stored the 15-day wait is long
		// past and ads show.
		long time=getPrefLong(context,"APP_INSTALL_TIME",0);
		return (System.currentTimeMillis()>time+1296000000L);//安装15天后

		
	}
	/**
	 * 是否已经购买Noads服务
	 * @param context
	 * @return  没有-false
	 */
	public static boolean hasNoAdsService(Context context){
		// Any stored payment time above 3600000 ms counts as paid; the default 0 means not paid.
		long timePaid=getPrefLong(context,"PREF_TIME_PAID_NOADS_SERVICE",0);
		return (timePaid>3600000L);
	}
	/**
	 * Returns null, never an empty list, when the query gives no cursor, no rows, or no row passes
	 * the DCIM filter, so callers must check for null. Rows come back oldest first.
	 */
	public static ArrayList<PhotoBean> queryPhotosByDate(ContentResolver mResolver,long from,long to){//会是null
		String[] mProjection = {
		    MediaStore.Images.ImageColumns._ID,
		    MediaStore.Images.Media.DATE_TAKEN,
		    MediaStore.Images.ImageColumns.DATA,
		    MediaStore.Images.ImageColumns.ORIENTATION
		};
		StringBuilder sb=new StringBuilder(50);
		// Selects from ≤ datetaken < to in milliseconds; from 1000 and to 2000 build " datetaken>=
		// 1000 and datetaken< 2000".
		sb.append(" ").append(MediaStore.Images.Media.DATE_TAKEN).append(">= ").append(from)
		  .append(" and ").append(MediaStore.Images.Media.DATE_TAKEN).append("< ").append(to);

		Cursor cur=mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		        mProjection,   sb.toString(), null,        
    		// Order-by clause (ascending by date taken)
    		" datetaken ASC");
        // An empty cursor is closed before returning so it is not left open.
        if (cur == null||cur.getCount()==0) {
        	if (cur != null) {
        		cur.close();
        	}
        	return null;
        }
        
	    // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks a requested
	    // column.
	    int dataColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    int dateTakenColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
		
	    int idColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);	
		
		//处理拍照旋转度
		int orientationColumn=cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
		// With dcimInPhotoPath set, only paths containing "DCIM" anywhere are kept.
		boolean onlyDcim=MyApplication.dcimInPhotoPath;//只按DCIM路径来取照片

		ArrayList<PhotoBean> arrayList = new ArrayList<PhotoBean>();
		while (cur.moveToNext()){
			String photoPath=cur.getString(dataColumn);//可能中文
			if (onlyDcim){//只获取相机目录
				if (!photoPath.contains("DCIM")){
					continue;
				}
			}
			long photoId=cur.getLong(idColumn);
			long photoTime = cur.getLong(dateTakenColumn);//相机的是拍摄时间
			int orientation=cur.getInt(orientationColumn);//为了处理拍照旋转度 
			// Latitude and longitude are passed as 0.
			PhotoBean photoBean=new PhotoBean(photoId, orientation, 0, 0, photoPath, photoTime);
			arrayList.add(photoBean);
		}
        cur.close();
        if (arrayList.size()>0){
            return arrayList;//有满足日期期限的照片
        }else{
        	return null;//没有满足条件的
        }
		
	}
	/**
	 * 统计拍摄时间在[from, to)内的照片数量(dcimInPhotoPath时只统计DCIM目录)
	 * 
	 * @param from 拍摄时间下限(含)
	 * @param to 拍摄时间上限(不含)
	 */
	public static int countPhotos(ContentResolver mResolver,long from,long to){
		// Start time for the duration logged before returning.
		long be=System.currentTimeMillis();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection={MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA};
        Cursor imagecursor = mResolver.query(uri, 
        		projection, 
        		" datetaken>= " + from + " and datetaken< " + to, null,
        		null);
        // A null cursor counts as no photos.
        if (imagecursor==null){
        	return 0;
        }
        // Without the DCIM filter, the cursor's row count is the answer and no rows are read. With
        // it, every path is read and tested, so the cost grows with the number of photos in range.
        if (!MyApplication.dcimInPhotoPath){
	        int count = imagecursor.getCount();
	        imagecursor.close();
	        Log.d("BusRoutes", "getPhotoNumbers-1:"+(System.currentTimeMillis()-be)+"ms");
	        return count;
        }else{//只统计DCIM目录
        	int dataPathColumn = imagecursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        	int count=0;
        	while (imagecursor.moveToNext()){
            	String path;
            	path=imagecursor.getString(dataPathColumn);
        		if (path.contains("DCIM")){
        			count++;
        		}
        	}
            imagecursor.close();
            Log.d("BusRoutes", "getPhotoNumbers-2:"+(System.currentTimeMillis()-be)+"ms");
        	return count;
        }
	}
	/**
	 * 统计拍摄时间在[from, to)内的照片
	 * @return result[0]=总量，result[1]=其中BusRouteDatabase.isPhotoShared为真的数量
	 */
	public static int [] countPhotosAndDcim(ContentResolver mResolver,long from,long to){
		// result[0] counts photos in range that pass the DCIM filter, and result[1] counts those
		// among them for which isPhotoShared is true. A null cursor returns {0, 0}.
		int[] result={0,0};
		
		String[] photo_columns = { MediaStore.Images.Media._ID,   MediaStore.Images.ImageColumns.DATA };
		StringBuilder sb=new StringBuilder(50);
		sb.append(" ").append(MediaStore.Images.Media.DATE_TAKEN).append(">= ").append(from).append(" and ")
		  .append(MediaStore.Images.Media.DATE_TAKEN).append("< ").append(to);
		Cursor cur = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo_columns,
		    			sb.toString() , null, 
		    		// Order-by clause (ascending by date taken)
		    		" datetaken ASC");  
		
        if (cur == null) {
        	return result;
        }
        int dataColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        
        boolean onlyDcim=MyApplication.dcimInPhotoPath;
        while (cur.moveToNext()) {
        	String photoPath=cur.getString(dataColumn);//可能中文
        	if (onlyDcim){//只获取相机目录
        		if (!photoPath.contains("DCIM")){
        			continue;
        		}
        	}
        	result[0]++;
        	// isPhotoShared runs once per kept row, so its cost multiplies with the photo count.
        	if (BusRouteDatabase.isPhotoShared(photoPath)){
        		result[1]++;
        	}
        }
        cur.close();
        return result;		
	}
	//按拍照方向旋转位图
	public static Bitmap rotateBitmap(Bitmap bm, int orientation) {
		// Orientation 0 returns bm itself; otherwise bm is turned by that many degrees about its
		// centre, with filtering on.
		if (orientation!=0){
			Matrix matrix = new Matrix();
			matrix.setRotate(orientation,
					(float) bm.getWidth() * 0.5f,
					(float) bm.getHeight() * 0.5f);
			try {
				//此 bitmap 可能会跟源位图相同
				Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				// createBitmap can return the source itself, so bm is recycled only when a new
				// bitmap was made; recycling the returned one would hand the caller a dead bitmap.
				if (bitmap != bm) {
					bm.recycle();
				}
				return bitmap;
			} catch (Throwable t) {
				Log.d("BusRoutes", "Failed to rotate thumbnail");
			}
		}
		return bm;
	}
    public static String getDeviceId(Context context) {
    	// Sixteen '0's are appended so the cut to 16 characters works even for a short ID; "1a2b"
    	// becomes "1A2B000000000000", and a null ID becomes "NULL000000000000". Locale.US keeps
    	// case mapping independent of the user's language.
    	String deviceId=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+"0000000000000000";
    	return deviceId.substring(0, 16).toUpperCase(Locale.US);
    }	
    /**
     * 根据路线创建时间生成分享链接，末尾附加一位十六进制校验码
     * 
     * @param creatTime 路线创建时间
     * @return 链接；creatTime<=0时返回空字符串
     */
    public static String buildRouteUrl(long creatTime) {
		// Non-positive times give an empty string instead of a URL.
		if (creatTime<=0){
			return "";
	    }
		StringBuilder sb=new StringBuilder(50);
		sb.append("http://routes.example/showRoute.html?d=");
		//加码1:取出校验码
		int c=0;
		// The check digit sums the decimal digits of the low 32 bits of creatTime, adds 3 and
		// keeps the remainder mod 16. For 12345, the digits sum to 15, plus 3 is 18, and mod 16 is
		// 2, so the URL ends in "30392": hex 3039 followed by 2.
		int l=(int)creatTime;
		while (l>=10){//累加最后一位数，并除以10(去掉最后一位数)
		    c=c+(l%10);
		    l=l/10;
		}
		c=c+l+3;
		//加码2:取16的余数
		int s=c%16;
		sb.append(Long.toHexString(creatTime));//把时间转换为16进制
		sb.append(Integer.toHexString(s));//追加校验码
	return sb.toString();
    }
    /**
     * 把时间转换为小时:分钟格式，原始时间单位为毫秒
     * @param time 毫秒
     */
    public static String formatMinutesSeconds(long time) {
    	// Below one second returns an empty string. Only hours and minutes are returned, each at
    	// least two digits, so 3725000 ms gives "01:02".
    	if (time<1000){
    		return "";
    	}
    	long seconds=time/1000L;
    	long minutes=seconds/60L;
    	long hours=minutes/60L;
    	String mSeconding=Long.toString(seconds-minutes*60L);
    	if (mSeconding.length()<2){
    		mSeconding="0"+mSeconding;
    	}
    	String mMinuting=Long.toString(minutes-hours*60L);
    	if (mMinuting.length()<2){
    		mMinuting="0"+mMinuting;
    	}
    	String mHouring=Long.toString(hours);
    	if (mHouring.length()<2){
    		mHouring="0"+mHouring;
    	}
    	return  mHouring+":"+mMinuting;
    }    
    public static String formatHoursMinutesSeconds(long time) {
    	if (time<1000){
    		return "";
    	}
    	// Same split as formatMinutesSeconds with seconds included: 3725000 ms gives "01:02:05",
    	// and under 1000 ms gives "".
    	long seconds=time/1000L;
    	long minutes=seconds/60L;
    	long hours=minutes/60L;
    	long timeed=minutes-hours*60L;
    	String mSeconding=Long.toString(seconds-minutes*60L);
    	if (mSeconding.length()<2){
    		mSeconding="0"+mSeconding;
    	}
    	String mTiming=Long.toString(timeed);
    	if (mTiming.length()<2){
    		mTiming="0"+mTiming;
    	}
    	String mHouring=Long.toString(hours);
    	if (mHouring.length()<2){
    		mHouring="0"+mHouring;
    	}
    	return  mHouring+":"+mTiming+":"+mSeconding;
    }
	/**
	 * 为地图设置InfoWindow的Adapter，显示Marker的标题(粗体)和摘要
	 */
    public static void setInfoWindowAdapter(final Context context,final GoogleMap mMap) {
    	// With a null map nothing is installed.
    	if (mMap==null ){
    		return ;
    	}
    	GoogleMap.InfoWindowAdapter infoWindowAdapter= new GoogleMap.InfoWindowAdapter(){
			

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// When both title and snippet are null or empty, view stays null and the map falls
				// back to its default contents.
				View view=null;
				String title=marker.getTitle();//可能null
				String snippet=marker.getSnippet();
				if (!((title==null||"".equals(title))
					&&(snippet==null||"".equals(snippet)))){
					// The bold black title sits above the grey snippet; either line is left out
					// when its text is null or empty.
					LinearLayout info=new LinearLayout(context);
					info.setOrientation(LinearLayout.VERTICAL);
					if (title!=null&&!"".equals(title)){
						TextView t1=new TextView(context);
						t1.setTextColor(Color.BLACK);
						t1.setTypeface(null, Typeface.BOLD);
						t1.setText(title);
						info.addView(t1);
					}
					if (snippet!=null&&!"".equals(snippet)){
						TextView t2=new TextView(context);
						t2.setTextColor(Color.GRAY);
						t2.setText(snippet);
						info.addView(t2);
					}
					view=info;
				}
				return view;
			}
		};
        mMap.setInfoWindowAdapter(infoWindowAdapter);
    }
	public static String formatLatLng(DecimalFormat df,double lat,double lng,boolean showLatLng){
		// Empty unless showLatLng is set; the leading newline puts the coordinates on their own line.
		return showLatLng?"\nlat/lng: "+df.format(lat)+", "+df.format(lng):"";//lat/lng: 111.1, 70.5
	}	
	/**
	 * Same output as formatLatLng, read from a LatLng.
	 */
	public static String formatLatLngObject(DecimalFormat df,LatLng latLng,boolean showLatLng){
		return showLatLng?"\nlat/lng: "+df.format(latLng.latitude)+", "+df.format(latLng.longitude):"";
	}
	private static boolean isInFreeYear(Context context){
		long time=getPrefLong(context,"APP_INSTALL_TIME",0);
		// An unset install time of 0 makes this false.
		return (System.currentTimeMillis()<=time+31536000000L);//安装后365天内
	}
	public static void consumeFeaturePermission(Context context){
		// Nothing is used up while access is free or bought; otherwise one permission is taken,
		// and the count never drops below 0.
		if (isInFreeYear(context)||hasRecentPurchase(context)){
			return;//免费，不适合消费
		}else{
			int n=getPrefInt(context,"pref_feature_permissions",0);
			if (n>0){
				--n;
				setPrefInt(context,"pref_feature_permissions",n);
			}
		}
	}
	private static boolean hasRecentPurchase(Context context){
		long lastTime=getPrefLong(context,"pref_3months_feature_permission_purchase_time",0);
		// Times below 10000 ms, including the default 0, mean no purchase.
		if (lastTime<10000L){
			return false;
		}else{
		    Calendar expiring=Calendar.getInstance();
		    expiring.setTimeInMillis(lastTime);	    
		    // Calendar.add moves by calendar months in the default time zone, clamping the day to
		    // the length of the target month.
		    expiring.add(Calendar.MONTH, 3);//3个月的服务期限
		return (System.currentTimeMillis()<expiring.getTimeInMillis());
		}
	}
	/**
	 * 安装后一年内、尚有剩余功能次数、或在三个月服务期内时有功能权限
	 * @param context
	 */
	public static boolean hasFeaturePermission(Context context){
		// Checks the same three sources that consumeFeaturePermission skips or decrements; a
		// positive counter grants access even after the free year and the purchase window have
		// ended.
		return (isInFreeYear(context)||getPrefInt(context,"pref_feature_permissions",0)>0||hasRecentPurchase(context));
	}
	public static void saveDefaultLanguage(Context context){
		// Must run while the user's own language is still in effect, before forceEnglish, so
		// restoreDefaultLanguage has it to return to.
		setPrefString(context,"pref_default_language",Locale.getDefault().getLanguage());
	}
	/**
	 * Keeps the default locale's country and variant and swaps only the language;
	 * updateConfiguration changes this context's Resources, not Locale.getDefault().
	 */
	public static void forceEnglish(Context context){
		Locale locale2;
        Resources resources = context.getResources();
        Configuration conf = resources.getConfiguration();
       Locale locale1 = Locale.getDefault();
       String lang="en";
       String country=locale1.getCountry();
       String variant=locale1.getVariant();
       locale2 = new Locale(lang,country,variant);
       conf.locale=locale2;
       Log.d("BusRoutes","-----always English:"+lang+","+country+","+variant);
       resources.updateConfiguration(conf, resources.getDisplayMetrics());
	}	
	public static void restoreDefaultLanguage(Context context){
		Locale locale2;
        Resources resources = context.getResources();
        Configuration conf = resources.getConfiguration();
        // Falls back to "en" when saveDefaultLanguage never ran, so the restore then leaves
        // English in place.
        String lang=getPrefString(context,"pref_default_language","en");//缺省是"en"
        Locale locale1 = Locale.getDefault();
        String country=locale1.getCountry();
        String variant=locale1.getVariant();
        locale2 = new Locale(lang,country,variant);
        conf.locale=locale2;
        Log.d("BusRoutes","-----Restore to default:"+conf.locale.getLanguage()+","+conf.locale.getCountry()+","+conf.locale.getVariant());
       resources.updateConfiguration(conf, resources.getDisplayMetrics());
	}
	public static String getBaseUrl(){
		StringBuilder sb=new StringBuilder(50);
		sb.append("http://routes.example/");
		sb.append("br/jspp/");
		// The fixed base goes through serverUrl, so a pref_server_url override applies to it as
		// well.
		return serverUrl(sb.toString());
	}
	/** With the default pref "pref_server_url" set (e.g. "http://127.0.0.1:8080/"), the url's host and path under it; else the url. */
	public static String serverUrl(String url) {
		String server = getDefaultPrefString(MyApplication.appContext, "pref_server_url", "");
		return "".equals(server) ? url : server + url.substring(url.indexOf("://") + 3);
	}
	/**
	 * 把分组指示图标放到列表右侧
	 * @param activity  用于读取屏幕宽度
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(18)
	public static void setGroupIndicatorBounds(Activity activity,ExpandableListView view){
		DisplayMetrics dm = new DisplayMetrics();      
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
	    // The indicator spans from 35 dp to 10 dp short of the full display width; 1080 px at
	    // density 3 gives 975 to 1050. API 18 and later use the relative start/end setter.
	    int widthPixels = dm.widthPixels;
	    if(Build.VERSION.SDK_INT<18){
	    	view.setIndicatorBounds(widthPixels-dpToPx(activity, 35), widthPixels-dpToPx(activity, 10));
	    }else{//api_level>=18
	    	view.setIndicatorBoundsRelative(widthPixels-dpToPx(activity, 35), widthPixels-dpToPx(activity, 10));
	    }
	}	
	public static int dpToPx(Context c, int dp) {
		  float density = c.getResources().getDisplayMetrics().density;
		  // Adding 0.5 before truncation rounds to nearest for non-negative results: 7 dp at
		  // density 1.5 is 10.5 + 0.5, giving 11 px.
		  return (int)(dp * density + 0.5f);
	}
	public static float  scaleFloat(float f,int i){
		return f*i;
	}	
	/**
	 * Makes the adjusted ("ao") copy of a fix that the road map is drawn from (GPL). No offset is
	 * known for it, so the copy is the fix itself.
	 */
	public static void adjustLocation(Context context, Location in, Location out) {
		// Location.set copies every field of in, including time and provider, overwriting whatever
		// out held.
		out.set(in);
	}
}

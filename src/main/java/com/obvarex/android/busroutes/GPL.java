/*
 * Runs a foreground service that turns fused location fixes into route tracking, live position
 * uploads and spoken progress reports. onCreate builds the location request, the fix callback, the
 * unit labels and factors, opens the route database and takes a wake lock. onStartCommand applies
 * the requested interval, registers the callback and posts the notification, or stops the service
 * when the interval extra is -1. Each fix rereads route, pause and broadcast state from
 * preferences, updates and persists distance and maximum speed, saves the point, may upload or
 * speak, and then sends the raw fix and an adjusted copy as a local broadcast.
 */
package com.obvarex.android.busroutes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.obvarex.android.busroutes.bean.LocationBean;
import com.obvarex.android.busroutes.record.MainActivity4;
import com.obvarex.android.libcommonsv7.ToastHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GPL extends Service{
	private LocationRequest locationRequest; 
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;
	private Intent broadcastIntent;
	private LocalBroadcastManager localBroadcastManager;
	private WakeLock wakeLock;
	/**
	 * Receives a copy of every accepted fix before AppUtils.adjustLocation works on it, and is
	 * sent as the second broadcast extra.
	 */
	private Location smoothedLocation;
	private Context context;
	
	/**
	 * Set from the start intent; -1 is the command to stop updates and the service.
	 */
	private int locationIntervalSeconds=0;
	private long locationTime=0;
	/**
	 * Both slots of each array always hold the same coordinate; 90 and 180 are the values before
	 * any fix.
	 */
	private double[] latitudes;
	private double[] longitudes;
	private float speedKmh=0;  
	private float accuracy=0;
	private float routeDistance=0, maxSpeed=0;
	/**
	 * A latitude of 89.99999 or more means there is no previous point, so the next fix only
	 * becomes the starting point and adds no distance.
	 */
	private double prevLatitude=90, prevLongitude=180;
	/**
	 * Reloaded from preferences on every fix: a begin time of 0 means no route is being recorded,
	 * and a nonzero pause time means recording is paused.
	 */
	private long routeBeginTime=0, pauseFromTime=0;
	private BusRouteDatabase routeDatabase;
	
	private RouteService liveUploader;
	private String userAccount;
	/**
	 * A begin time above 10000 means a broadcast is running. The interval (ms) and the count of
	 * uploads sent use -1 for "not loaded yet".
	 */
	private long liveBroadcastBeginTime;
	private int liveBroadcastIntervalMs, liveBroadcastNumber;

	private boolean voiceEnabled;
	private int[] voiceFrequencyMinutes, voiceDistanceIntervals, locationDistanceIntervals;
	/**
	 * voiceFrequencyIndex is 1-based. Values up to voiceFrequencyMinuteCount pick a time interval,
	 * and larger values pick a distance interval. voiceSpeakTimes counts announcements made and is
	 * persisted.
	 */
	private int voiceFrequencyMinuteCount, voiceDistanceInterval, voiceTimeIntervalMs, voiceSpeakTimes, voiceFrequencyIndex;
	private int locationDistanceInterval;
	private long voiceSettingTime, voiceBaseTime;
	private float voiceDistanceSettingValue;

	private String hoursText, minutesText, secondsText, meterText, kmText, milesText, nmText, 
			speedUnitValue, distanceUnitValue, speedUnitLabel, distanceUnitLabel, yesterdayText;
	private DecimalFormat distanceFormat;
	/**
	 * Multipliers from kilometres to the chosen distance unit; 1 for km.
	 */
	private float distanceFactor, speedFactor;
    private float segmentDistance;
	private TextToSpeech tts; 

	/**
	 * Binding is not supported; the service is only used through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * The callback reads latitudes, smoothedLocation and the labels, which are set later in this
	 * method. This is fine because the callback is only registered in onStartCommand, which runs
	 * after onCreate.
	 */
	@Override  
    public void onCreate() {  
        Log.d("BusRoutes", "GPlayLocation:OnCreate()---");  
        MyApplication.locationServiceStopped=false;
        context=this.getApplicationContext();
        broadcastIntent = new Intent("com.obvarex.android.busroutes.showLocation");  
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        liveUploader = new RouteService(context);
        userAccount=AppUtils.getDeviceId(context);
        liveBroadcastIntervalMs =-1;
        liveBroadcastNumber=-1;
        
		// These defaults are replaced by the interval from each start command.
		locationRequest = LocationRequest.create()
				.setInterval(3000) //IN MILLISECONS
			    .setFastestInterval(1000)
			    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		LocationSettingsRequest locationSettingsRequest = builder.build();
		SettingsClient settingsClient = LocationServices.getSettingsClient(this);
		settingsClient.checkLocationSettings(locationSettingsRequest);
        
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
            	// When a result carries several fixes, only the newest is used.
            	Location location = locationResult.getLastLocation();
            	locationTime=location.getTime();
            	latitudes[0]=latitudes[1]=location.getLatitude();
            	longitudes[0]=longitudes[1]=location.getLongitude();
            	// Converts m/s to km/h, e.g. 10 m/s gives 36 km/h.
            	speedKmh=location.getSpeed()*3.6f;
            	accuracy=location.getAccuracy();
            	String timeNow=AppUtils.formatTimeLabel(locationTime, 19, true, yesterdayText);
            	// Rejects a fix faster than 2000 km/h or with a time more than 24 h (86400000 ms)
            	// away from the device clock. Such fixes are not counted and not broadcast.
            	if (speedKmh>2000f||Math.abs(locationTime-System.currentTimeMillis())>86400000L) {
            		Log.d("BusRoutes", "GPlayLocation:error location time:"+timeNow);
            		return;
            	}
            	// location time is one day ahead of now: move it back one day
            	if (Math.abs(locationTime - System.currentTimeMillis()-86400000L)<120000) {
            		locationTime-=86400000L;
            		location.setTime(locationTime);
            	}
                // Copying the fix first makes adjustLocation start from the raw values.
                smoothedLocation.set(location);
                AppUtils.adjustLocation(context, location, smoothedLocation);
    			// Read on every fix, so a broadcast started or stopped elsewhere takes effect
    			// without restarting the service.
    			liveBroadcastBeginTime=AppUtils.getPrefLong(context, "pref_live_broadcast_begin_time", 0l);
    			if (liveBroadcastBeginTime>10000) {
    				// A value of -1 means not yet loaded. Once loaded, both are kept until a start
    				// command finds no broadcast running (onStartCommand).
    				if (liveBroadcastIntervalMs == -1) {
	                    liveBroadcastIntervalMs = AppUtils.getPrefInt(context, "pref_live_broadcast_interval", 60)*1000;
	                }
    				if (liveBroadcastNumber == -1) {
	                    liveBroadcastNumber = AppUtils.getPrefInt(context, "pref_live_broadcast_number", 0);
    				}
    				// Uploads due is elapsed time divided by the interval. For example, 150 s
    				// after the begin time with a 60 s interval, 2 are due. With 2 already sent, 2
    				// >= 2 triggers one more upload. The very first fix uploads at once because 0
    				// >= 0. At most one upload happens per fix, so a backlog is worked off one fix
    				// at a time.
    				long liveBroadcastRequireNumber=(System.currentTimeMillis()-liveBroadcastBeginTime)/liveBroadcastIntervalMs;
    				if (liveBroadcastRequireNumber>=liveBroadcastNumber) {
    					liveBroadcastNumber++;
    					// The count is persisted before the request is sent, so a failed upload is
    					// not sent again. The stored count also lets a restarted service continue
    					// the schedule.
    					AppUtils.setPrefInt(context, "pref_live_broadcast_number", liveBroadcastNumber);
        				Log.d("BusRoutes", "Live broadcast: upload location---");
        				//将数据上传到服务器
        				LocationBean locationBean = new LocationBean(location.getLatitude(), location.getLongitude(),
        						location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy(),
        						location.getTime());
        				// The fix fields are serialized with fastjson into a JSON request body.
        				RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(locationBean));
        				String uploadUrl = RouteService.baseUrl + "uploadLivePosition.jsp";
        				Request request = new Request.Builder()
        						.url(uploadUrl + "?ai=" + userAccount + "&bt=" + liveBroadcastBeginTime)
        						.post(requestBody)
        						.build();
        				// The call is asynchronous. The response is only closed, to release the
        				// connection, and its status is not checked.
        				RouteService.httpClient.newCall(request).enqueue(new Callback() {
        					@Override
        					public void onFailure(Call call, IOException ex) {
        					}

        					@Override
        					public void onResponse(Call call, Response response) throws IOException {
        						response.close();
        					}
        				});
    				}
    			}
            	routeBeginTime=AppUtils.getPrefLong(context, "ROUTE_BEGIN_TIME", 0l);
            	pauseFromTime=AppUtils.getPrefLong(context, "PAUSE_FROM_TIME", 0l);
            	// With no route active, the totals are reset and the current point is tracked, so
            	// the first segment of a new route starts from here.
            	if (0==routeBeginTime) {
            		routeDistance=0;
            		maxSpeed=0;
            		voiceSpeakTimes=0;
            		prevLatitude=latitudes[0];
            		prevLongitude=longitudes[0];
            	}
            	else if (pauseFromTime>0) {
            		// Setting the no-previous-point value while paused means the first fix after
            		// resuming starts a new segment instead of adding the distance covered during
            		// the pause.
            		prevLatitude=90;
            	}
            	else {
            		if (prevLatitude<89.99999) {
	            		// The segment length is in metres, which is how the voice text below
	            		// treats routeDistance.
	            		segmentDistance=AppUtils.vincentyDistance(prevLatitude, prevLongitude, latitudes[0], longitudes[0]);
	                	String distanceIntervalText=AppUtils.getDefaultPrefString(context, "pref_location_distance_interval", "5");
	                	// A value that cannot be parsed becomes 0, which turns off the
	                	// minimum-distance filter.
	                	try{locationDistanceInterval=Integer.parseInt(distanceIntervalText);}catch(Exception ex){locationDistanceInterval=0;}
	                	// ignore points closer than the minimal distance interval
	            		if (0!=locationDistanceInterval&&locationDistanceInterval>segmentDistance) {
	            			// The early return skips updating the previous point, so short steps
	            			// keep adding up from the same older point until they pass the
	            			// threshold. With the default of 5, a 3 m step is dropped. This return
	            			// also skips the broadcast at the end of the callback.
	            			return;
	            		}
                		//summary routeDistance
                		routeDistance+=segmentDistance;
                		// The totals are persisted on every counted point; onCreate restores them
                		// if the service is recreated.
                		AppUtils.setPrefFloat(context, "ROUTE_DISTANCE", routeDistance);	
                		if(speedKmh>maxSpeed){
							maxSpeed=speedKmh;
		            		AppUtils.setPrefFloat(context, "MAX_SPEED", maxSpeed);	
                		}
                		if(routeDatabase!=null&&BusRouteDatabase.isOpen()){
                			// Both the raw and the adjusted fix are stored.
                			BusRouteDatabase.savePosition(location, smoothedLocation);
                		}else{
    	            		Log.e("BusRoutes", "------DB closed while saving----");
                		}
                		//voice speak
                		updateVoiceSettings();
                		if (voiceEnabled) {
                			float averageSpeed=speedKmh;
                			if (0!=(locationTime-routeBeginTime)) {
                    			// Metres divided by milliseconds, times 3600, gives km/h. For
                    			// example, 5000 m in 1800000 ms gives 10 km/h.
                    			averageSpeed=3600*routeDistance/(locationTime-routeBeginTime);
							}
                			long elapsedSeconds=(locationTime-routeBeginTime)/1000;
                			long elapsedMinutes=elapsedSeconds/60;
                			long elapsedHours=elapsedMinutes/60;
                			// For example, 125 elapsed minutes become 2 h and 5 min. When both
                			// parts are 0, seconds are spoken instead.
                			long remainMinutes=elapsedMinutes-60*elapsedHours;
                			String hoursPart=(elapsedHours==0 ? "" : Long.toString(elapsedHours)+hoursText);
                			String minutesPart=(remainMinutes==0 ? "" : Long.toString(remainMinutes)+minutesText);
                			
                			// Characters 11 to 15 of the 16-character timestamp are used as the
                			// spoken clock time.
                			String voiceNow=AppUtils.formatTimestamp(System.currentTimeMillis(),16).substring(11,16);
                			// With speed unit "2", pace is spoken as 60/(speed×factor) minutes per
                			// unit; for example, 10 km/h in km gives 6.0 min/km. Distance is
                			// spoken in metres below 1000 m for unit "1", in miles for "2", in
                			// nautical miles for "3", and in km otherwise.
                			String parameters=String.format(getString(R.string.voice_text)
                				, voiceNow
                				, "2".equals(speedUnitValue) ? (averageSpeed<0.001f ? "0" : (distanceFormat.format(60f/(averageSpeed*distanceFactor))+speedUnitLabel)) 
                        				: (averageSpeed<0.001f ? "0" : (distanceFormat.format(averageSpeed*distanceFactor)+speedUnitLabel))
                				, "1".equals(distanceUnitValue) ? (routeDistance<1000f ? String.valueOf((int)routeDistance)+"m" : distanceFormat.format(routeDistance/1000f)+"km") 
                					: ("2".equals(distanceUnitValue) ? distanceFormat.format(routeDistance*0.621371f/1000f)+"mi" : ("3".equals(distanceUnitValue) ? distanceFormat.format(routeDistance*0.5399568f/1000f)+"nm" : distanceFormat.format(routeDistance/1000f)+"km"))
                				, hoursPart+(hoursPart.equals("")&&minutesPart.equals("") ? Long.toString(elapsedSeconds)+secondsText : minutesPart));
                				// Speaks when the whole intervals since the base time exceed the
                				// count. For example, with a 300000 ms interval and 16 minutes
                				// elapsed, 3 > 2 raises the count to 3 and speaks. At most one
                				// announcement is made per fix.
                				if (voiceTimeIntervalMs>0) {
                					voiceSettingTime=AppUtils.getPrefLong(context, "pref_voice_frequency_setting_time", 0l);
									// Counting starts from whichever is later: the route begin or
									// the stored setting time.
									voiceBaseTime=(voiceSettingTime<routeBeginTime ? routeBeginTime : voiceSettingTime);
                					if ((locationTime-voiceBaseTime)/voiceTimeIntervalMs>voiceSpeakTimes) {
                						voiceSpeakTimes++;
                						AppUtils.setPrefInt(context, "pref_voice_speak_times", voiceSpeakTimes);
                						Log.d("BusRoutes", "Now speak(time):"+voiceSpeakTimes+", "+parameters);
                						speakText(parameters);
                					}
								}else if (voiceDistanceInterval > 0) {
									voiceDistanceSettingValue = AppUtils.getPrefFloat(context, "pref_voice_frequency_setting_distance", 0f);
									// The cast applies to the difference, and then integer
									// division follows. For example, 2350 m past a stored distance
									// of 0 with a 1000 m interval gives 2.
									int distanceIntervals=(int) (routeDistance-voiceDistanceSettingValue)/voiceDistanceInterval;
                					if (distanceIntervals>voiceSpeakTimes) {
                						voiceSpeakTimes++;
                						AppUtils.setPrefInt(context, "pref_voice_speak_times", voiceSpeakTimes);
                						Log.d("BusRoutes", "Now speak(distance):"+voiceSpeakTimes+", "+parameters);
                						speakText(parameters);
                					}
								}
                		}
	            	}
	            	prevLatitude=latitudes[0];
	            	prevLongitude=longitudes[0];
            	}
	            // Only fixes that pass the filters and the distance check are broadcast.
	            broadcastIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_position", location);
	            broadcastIntent.putExtra("com.obvarex.android.busroutes.intentExtraName_position_ao", smoothedLocation);
	            localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        };
        // Labels are padded with spaces because they are joined straight onto numbers in spoken
        // text.
        yesterdayText=getString(R.string.yesterday);
        hoursText = " "+getString(R.string.hours)+" ";
        minutesText = " "+getString(R.string.minutes)+" ";
        secondsText = " "+getString(R.string.seconds)+" ";
        meterText = " "+getString(R.string.meter)+" ";
        kmText = " "+getString(R.string.km)+" ";
        milesText = " "+getString(R.string.mile)+" ";
        nmText = " "+getString(R.string.nm)+" ";
        // Restores the totals the callback persisted, so a recreated service continues the route.
        routeDistance=AppUtils.getPrefFloat(context, "ROUTE_DISTANCE", 0f);
        maxSpeed=AppUtils.getPrefFloat(context, "MAX_SPEED", 0f);
        latitudes=new double[2];
        latitudes[0]=latitudes[1]=90;
        longitudes=new double[2];
        longitudes[0]=longitudes[1]=180;
        smoothedLocation=new Location("GPlayLocationService");
        voiceFrequencyMinutes= getResources().getIntArray(R.array.voice_frequency_minute);
        voiceFrequencyMinuteCount=voiceFrequencyMinutes.length;
        distanceUnitValue=AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
        loadDistanceVoiceIntervals(distanceUnitValue);
        //initial speed and distance unit
        distanceUnitValue=AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
        speedUnitValue=AppUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
        Log.d("BusRoutes", "GPL: DistanceUnitValue="+distanceUnitValue+", SpeedUnitValue="+speedUnitValue);
        // The defaults are km; "2" selects miles and "3" selects nautical miles.
        distanceFactor=1;
        speedFactor=1;
        distanceUnitLabel=kmText;
        if ("2".equals(distanceUnitValue)) {
        	distanceFactor=0.621371f;
        	speedFactor=3.28084f;
        	distanceUnitLabel=milesText;
		}else if ("3".equals(distanceUnitValue)) {
        	distanceFactor=0.5399568f;
        	speedFactor=3.28084f;
        	distanceUnitLabel=nmText;
        }
        // Speed unit "2" means pace (minutes per distance unit); other values give speed per hour,
        // with knots for nautical miles.
        if ("2".equals(speedUnitValue)){
        	speedUnitLabel="min/km";
        	if ("2".equals(distanceUnitValue)) {
            	speedUnitLabel="min/mi";
    		}else if ("3".equals(distanceUnitValue)) {
            	speedUnitLabel="min/nm";
            }
        }else{
        	speedUnitLabel="km/h";
        	if ("2".equals(distanceUnitValue)) {
            	speedUnitLabel="mi/h";
    		}else if ("3".equals(distanceUnitValue)) {
            	speedUnitLabel="knot";
            }
        }
        // Distances and speeds are spoken with one decimal place.
        distanceFormat = new DecimalFormat("##0.0");
        locationDistanceIntervals= getResources().getIntArray(R.array.location_distance_interval_value);
        // The service opens the database here and closes it in onDestroy.
        routeDatabase=new BusRouteDatabase(context);
        routeDatabase.open();
        // A partial wake lock keeps the CPU running with the screen off, so fixes keep being
        // processed. It is held until onDestroy.
        wakeLock=acquireWakeLock(this, wakeLock);
      
      //NOTIFICATION
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("com.example.android.busroutes.channelid1", 
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
       }
        
    }  
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {  
        Log.d("BusRoutes", "GPlayLocation:OnStart()---");
        updateVoiceSettings();
        if (intent!=null) {
			locationIntervalSeconds = intent.getIntExtra("com.obvarex.android.busroutes.intentExtraName_locationInterval", 30);
		}else {
			locationIntervalSeconds = 60;
		}
        
        // A stop command removes updates and leaves the foreground before stopping.
        // START_NOT_STICKY keeps the system from restarting the service.
        if (locationIntervalSeconds==-1) {
            Log.d("BusRoutes", "GPlayLocation:receive CLOSE info, stop now!---");
            removeLocationUpdates();
        	//关闭前台进程
        	stopForeground(true);
            stopSelf();
        	return START_NOT_STICKY;
        }
        int INTERVAL=locationIntervalSeconds*1000;
        // Making the fastest interval equal to the interval stops fixes from arriving faster than
        // requested.
        locationRequest.setFastestInterval(locationIntervalSeconds*1000);
        locationRequest.setInterval(locationIntervalSeconds*1000);
        Log.d("BusRoutes", "GPlayLocation:INTERVAL="+INTERVAL+","+locationIntervalSeconds*1000);
        try {
        	// Callbacks run on this thread's looper. If location permission is missing, the
        	// exception is only logged and the service stays in the foreground without fixes.
        	locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
		} catch (SecurityException ex) {
            Log.e("BusRoutes", "Location SecurityException", ex);
		}
        
	      routeBeginTime=AppUtils.getPrefLong(context, "ROUTE_BEGIN_TIME", 0l);
	      pauseFromTime=AppUtils.getPrefLong(context, "PAUSE_FROM_TIME", 0l);
	      liveBroadcastBeginTime=AppUtils.getPrefLong(context, "pref_live_broadcast_begin_time", 0l);
	      // No broadcast (or one just ended): the next one loads its own interval and number.
	      if (liveBroadcastBeginTime<=10000) liveBroadcastIntervalMs=liveBroadcastNumber=-1;
	      int notificationContent;
	      // The text shows recording (with or without live broadcast) only when a route is active
	      // and not paused. Otherwise it shows live broadcast, or plain locating.
	      if (routeBeginTime>0&&pauseFromTime==0) {
	    	  if (liveBroadcastBeginTime> 10000) {
  	    		notificationContent=R.string.notification_content_recording_live;
	    	  }else {
	    		notificationContent=R.string.notification_content_recording;
	    	  }
	      }else if (liveBroadcastBeginTime> 10000) {
	    	notificationContent=R.string.notification_content_live;
		}else {
	    	 notificationContent=R.string.notification_content_locating;
		}
         Intent resultIntent = new Intent(this, MainActivity4.class); 
         resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         // Tapping the notification opens the recording activity in a new task or brings the
         // existing one to the top.
         PendingIntent resultPendingIntent= PendingIntent.getActivity( getApplicationContext(), 0 , resultIntent , PendingIntent.FLAG_UPDATE_CURRENT); 
         Notification.Builder builder;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	 builder = new Notification.Builder(this, "com.example.android.busroutes.channelid1");
		}else {
			builder = new Notification.Builder(this);
		}
         builder
	    		 .setContentTitle(getString(R.string.notification_title))  
	    		 .setContentText(getString(notificationContent))
	    		 .setContentIntent(resultPendingIntent)
	    		 .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
	    		 .setSmallIcon(R.mipmap.ic_launcher)
	    		 .setTicker(getString(notificationContent))
	    		 .setAutoCancel(true)
	    		 .setOngoing(true)
	    		 .setWhen(System.currentTimeMillis());  
         Notification notification;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	 notification = builder.build();
		}else {
			 notification = builder.getNotification();
		}
         // Each start command calls startForeground with the same id 110, so the notification text
         // is replaced rather than duplicated.
         startForeground(110, notification); 
        return START_STICKY;  
    }  
  
	  @Override  
	    public void onDestroy() {  
	        Log.d("BusRoutes", "GPlayLocation:onDestroy()---");
	        MyApplication.locationServiceStopped=true;
	        removeLocationUpdates();
        	//关闭前台进程
        	stopForeground(true);  
            if (wakeLock!=null&&wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock=null;
            }
            if (routeDatabase!=null) {
            	BusRouteDatabase.close();
            }
            if (tts!=null) {
            	tts.shutdown();
            }
	    }  
  
	  private void removeLocationUpdates() {
	        locationClient.removeLocationUpdates(locationCallback);
	    }

	/**
	 * A frequency value of "0" turns voice off. For example, with 4 minute options, value 3 gives
	 * voiceFrequencyMinutes[2]×60000 ms, and value 6 gives voiceDistanceIntervals[1]. A value that
	 * cannot be parsed sets both intervals to -1, so nothing is spoken. When enabled, the
	 * announcement count is restored from preferences.
	 */
	private void updateVoiceSettings() {
		// The distance unit is reread first, so distance intervals come from the array for the
		// current unit.
		distanceUnitValue = AppUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
		loadDistanceVoiceIntervals(distanceUnitValue);

		String voiceFrequencyText = AppUtils.getDefaultPrefString(context, "pref_voice_frequency", "0");
		voiceEnabled = !"0".equals(voiceFrequencyText);
		if (voiceEnabled) {
			voiceSpeakTimes = AppUtils.getPrefInt(context, "pref_voice_speak_times", 0);
			voiceFrequencyIndex=-1;
			try {
				voiceFrequencyIndex = Integer.parseInt(voiceFrequencyText);
			} catch (Exception ex) {
				voiceDistanceInterval = -1;
				voiceTimeIntervalMs = -1;
				return;
			}
			if (voiceFrequencyIndex <= voiceFrequencyMinuteCount) {
				voiceDistanceInterval = -1;
				voiceTimeIntervalMs = voiceFrequencyMinutes[voiceFrequencyIndex - 1] * 60 * 1000;
			} else {
				voiceTimeIntervalMs = -1;
				voiceDistanceInterval = voiceDistanceIntervals[voiceFrequencyIndex - 1 - voiceFrequencyMinuteCount];
			}
		}

	}
	/**
	 * Each announcement shuts down the previous TextToSpeech engine, builds a new one and replaces
	 * the field. QUEUE_FLUSH cuts off any speech still queued on that engine.
	 */
	private void speakText(final String text) {
		if (tts != null) tts.shutdown();
		// onInit reads the tts field, so it drives whichever engine the field holds when
		// initialization finishes.
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				Log.d("BusRoutes", "tts status:" + String.valueOf(status));
				if (status == TextToSpeech.SUCCESS) {
					int result = tts.setLanguage(Locale.getDefault());
					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Log.e("BusRoutes", "Language is not available.");
						ToastHelper.showToast(context, R.string.tts_missing);
					} else {
						// Speech is routed to the speaker on the notification stream.
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.setSpeakerphoneOn(true);
						// Set stream type for TTS to use
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							// Before Lollipop, the HashMap overload of speak is used; later
							// versions use the Bundle overload with an utterance id of "".
							HashMap<String, String> params = new HashMap<String, String>();
							params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
							tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
						} else {
							Bundle params = new Bundle();
							params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_NOTIFICATION);
							tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "");
						}
					}
				}
			}
		});
		final TextToSpeech engine = tts;
		// The listener that shuts the engine down after speaking is only registered on API 15 and
		// later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String arg0) {
				}

				@Override
				public void onError(String arg0) {
				}

				@Override
				public void onDone(String arg0) {
					Log.d("BusRoutes", "tts finished, shutdown.---");
					// This engine, not a newer one in the field, is shut down when its utterance finishes.
					engine.shutdown();
				}
			});
		}
	}

	/**
	 * A unit other than "1", "2" or "3" leaves the current distance intervals unchanged.
	 */
	private void loadDistanceVoiceIntervals(String distanceUnit) {
		if ("1".equals(distanceUnit)) {
			voiceDistanceIntervals = getResources().getIntArray(R.array.voice_frequency_munit_distance_km);
		} else if ("2".equals(distanceUnit)) {
			voiceDistanceIntervals = getResources().getIntArray(R.array.voice_frequency_munit_distance_miles);
		} else if ("3".equals(distanceUnit)) {
			voiceDistanceIntervals = getResources().getIntArray(R.array.voice_frequency_munit_distance_nm);
		}
	}

	/**
	 * A lock that is already held is returned unchanged, and one that is not held is acquired
	 * again. A null lock is replaced by a new partial wake lock, acquired with no timeout. Runtime
	 * exceptions are only logged, and the lock as it stands is returned.
	 */
	private static WakeLock acquireWakeLock(Context context, WakeLock lock) {
        Log.i("BusRoutes", "Acquiring wake lock.");
		try{PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm==null) {
                Log.e("BusRoutes", "Power manager null.");
            }else{
                if (lock != null) {
                    if (!lock.isHeld() ) {
                        lock.acquire();                        
                        if (!lock.isHeld()) {
                            Log.e("BusRoutes", "Cannot acquire wake lock.");
                        }
                    }
                } else {
                    lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BusRoutes");                    
                    if (lock!=null) {
                        lock.acquire();
                    }else {
    	                Log.e("BusRoutes", "Cannot create a new wake lock.");
                    }
                }
            }
		}catch(RuntimeException e){Log.e("BusRoutes", e.getMessage(), e);}
        return lock;
    }
}

/*
 * Keeps all of the app's local data in one SQLite database: raw and filtered GPS fixes, recorded
 * routes with their stations and markers, photo bookkeeping, groups, routes shared by other users,
 * and feature-usage credit. The constructor picks where the database file lives. open() then
 * builds or upgrades the schema through the nested helper and keeps one connection shared by all
 * callers. Almost every other method is static and uses that shared handle, so open() must have
 * run first. A route does not own its positions: it is a start and end time, and positions,
 * stations and markers are fetched by time range. Several methods recompute route statistics from
 * positions and write them back to tBusRoute or to MyApplication fields.
 */
package com.obvarex.android.busroutes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.model.LatLng;
import com.obvarex.android.busroutes.bean.BusRouteBean;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.LatLngBean;
import com.obvarex.android.busroutes.bean.LocationBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.bean.SharedRouteBean;
import com.obvarex.android.busroutes.bean.StationBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Mixes one-time setup (constructor and open) with static data access over a process-wide
 * connection. Create an instance before any static call is made.
 */
public final class BusRouteDatabase {
    /**
     * Only the instance methods need this: open() passes it to the helper, and the upload methods
     * use it to read the device id.
     */
    private Context context;
    public BusRouteDatabase(final Context context) {
        this.context = context;
        // Polls every 200 ms while the storage state still reads "checking", so the mounted test
        // below never runs in the middle of a media check. The loop has no time limit and ends
        // only when the state changes.
        while(Environment.getExternalStorageState().equals("checking")){
            try{
                Thread.sleep(200);
                Log.i("BusRoutes", "external storage checking...!");
            }catch(Exception e){
            }
        }
        // dbPath is static, and the helper reads it only once, when the singleton is first built.
        // So the path chosen before the first open() is the one used for the life of the process.
        // Constructing again later changes the field but not the helper that already exists.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String filesPath = Environment.getExternalStorageDirectory().toString() + "/busRoutes";
            File fileFolder = new File(filesPath);
            // The return value of mkdirs is ignored, so a folder that already exists is simply
            // reused.
            fileFolder.mkdirs();
            dbPath = filesPath + "/busRoutes.sql";
        }else{
            // A bare file name with no folder makes SQLiteOpenHelper put the database in the app's
            // private database directory instead of on external storage.
            dbPath = "busRoutes.sql";
        }
    }

    /**
     * Creates the schema on first use and migrates older files forward. Only one instance exists
     * per process, so every BusRouteDatabase shares the same underlying connection.
     */
    static final class BusRouteDbHelper extends SQLiteOpenHelper{
        private static BusRouteDbHelper instance;
        /**
         * Synchronized lazy singleton. It holds the application context rather than the caller's
         * context, so a short-lived component is not kept alive by the static instance.
         */
        public static synchronized BusRouteDbHelper getInstance(Context context) {
            if (instance == null) {
                instance = new BusRouteDbHelper(context.getApplicationContext());
            }
            return instance;
        }
        private BusRouteDbHelper(Context context){
            // The schema version is 28. Raising it makes the helper call onUpgrade with the stored
            // version, so each bump needs a new case below and matching changes in onCreate.
            super(context, dbPath, null, 28);
        }
        @Override
        public final void onCreate(SQLiteDatabase db){
            // Builds the complete current schema in one pass for a fresh file. Any table or column
            // added in an upgrade case must also be added here, or new installs and upgraded
            // installs will end up with different schemas.
            db.execSQL("CREATE TABLE tPosition (_id INTEGER PRIMARY KEY,lat REAL,lng REAL,lat1 REAL,lng1 REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0,sentTime INTEGER default 0)");
            db.execSQL("CREATE TABLE tMarker (_id INTEGER PRIMARY KEY,lat0 REAL,lng0 REAL,lat1 REAL,lng1 REAL,color INTEGER default 0,title TEXT default'',makeTime INTEGER default 0)");
            db.execSQL("CREATE TABLE tAddress (_id INTEGER PRIMARY KEY,address TEXT default'',makeTime INTEGER default 0)");
            // Unique indexes like this one pair with the CONFLICT_IGNORE inserts used throughout
            // the class. A duplicate row is silently dropped instead of raising an error.
            db.execSQL("CREATE UNIQUE INDEX addressIndex ON tAddress(address)");
            db.execSQL("CREATE TABLE tUploadedPhoto (_id INTEGER PRIMARY KEY,path TEXT default'',lat REAL default 0,lng REAL default 0,rid INTEGER default 0,takeTime INTEGER default 0,makeTime INTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX rpIndex ON tUploadedPhoto(rid, path)");
            db.execSQL("CREATE TABLE tInAppShareRoute (_id INTEGER PRIMARY KEY,sid INTEGER default -1,imei TEXT default'',nickname TEXT default'',routeName TEXT default'',routeType INTEGER default -1,routeDesc TEXT default'',beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,photoNumber INTEGER default 0,stationNumber INTEGER default 0,points TEXT default'',country TEXT default'',stars INTEGER default 0,reviews INTEGER default 0,shares INTEGER default 0,shareTime INTEGER default 0)");
            db.execSQL("CREATE INDEX siIndex ON tInAppShareRoute(shareTime)");
            db.execSQL("CREATE UNIQUE INDEX sidIndex ON tInAppShareRoute(sid)");
            db.execSQL("CREATE TABLE tShareRoutePhoto (_id INTEGER PRIMARY KEY,sid INTEGER default 0,path TEXT default'',lat REAL default 0,lng REAL default 0,takeTime INTEGER default 0,makeTime INTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX spIndex ON tShareRoutePhoto(sid, path)");
            db.execSQL("CREATE TABLE tLocalPhotoShared (_id INTEGER PRIMARY KEY,path TEXT default'',shared INTEGER default 0,makeTime INTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX pathIndex ON tLocalPhotoShared(path)");
            db.execSQL("CREATE TABLE tShareRouteMarker (_id INTEGER PRIMARY KEY,sid INTEGER default 0,lat0 REAL,lng0 REAL,lat1 REAL,lng1 REAL,title TEXT default'',color INTEGER default 0,makeTime INTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX smIndex ON tShareRouteMarker(sid, makeTime)");
            db.execSQL("CREATE TABLE tShareRouteReview (_id \t\t\tINTEGER PRIMARY KEY,imei \t\tTEXT default'',nickname \tTEXT default'',sid \t\t\tINTEGER default 0,review \t\tTEXT default'',makeTime \tINTEGER default 0)");
            db.execSQL("CREATE INDEX stIndex ON tShareRouteReview(sid, makeTime ASC)");
            db.execSQL("CREATE TABLE tShareRouteMyStar (_id \t\t\tINTEGER PRIMARY KEY,sid \t\t\tINTEGER default 0,makeTime \tINTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX idx_srms_sid ON tShareRouteMyStar(sid)");
            // With a unique index on positionTime, a second fix carrying the same timestamp is
            // ignored by savePosition. Every position row therefore has a distinct time, and all
            // range queries rely on that time column.
            db.execSQL("CREATE UNIQUE INDEX idx_position_pt ON tPosition(positionTime)");
            db.execSQL("CREATE TABLE tBusStation (_id \t\t\tINTEGER PRIMARY KEY,up \t\t\tINTEGER default 0,down \t\tINTEGER default 0,stationDesc \tTEXT default'',lat \t\t\tREAL default -9999,lng \t\t\tREAL default -9999,alt \t\t\tREAL default -9999,speed \t\tREAL default -1,bearing \t\tREAL default -1,accuracy \tREAL default -1,locationTime INTEGER default 0,makeTime \tINTEGER default 0)");
            db.execSQL("CREATE INDEX bsIndex ON tBusStation(makeTime ASC)");
            db.execSQL("CREATE TABLE tBusRoute (_id \t\t\tINTEGER PRIMARY KEY,srid \t\tINTEGER default 0,routeName \t\tTEXT default'',driverName \t\tTEXT default'',licenseNo \t\tTEXT default'',routeDesc\t\tTEXT default'',link \t\t\tTEXT default'',driveId \t\t\tTEXT default'',routeType \t\tINTEGER default 0,startTime \t\tINTEGER default 0,endTime \t\t\tINTEGER default 0,duration \t\tINTEGER default 0,speedThreshold \tINTEGER default 0,up \t\t\t\tINTEGER default 0,down \t\t\tINTEGER default 0,stationNumber\tINTEGER default 0,photoNumber\t\tINTEGER default 0,distance \t\tREAL default 0,averageSpeed \tREAL default 0,maxSpeed \t\tREAL default 0,uploadTime \t\tINTEGER default 0)");
            db.execSQL("CREATE INDEX brIndex ON tBusRoute(startTime ASC)");
            db.execSQL("CREATE TABLE tBusGroup (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,groupName \t\tTEXT default'',groupNo \t\t\tTEXT default'',pwd\t\t \t\tTEXT default'',myAid\t \t\tTEXT default'',byAid\t \t\tTEXT default'',myName\t \t\tTEXT default'',makeTime \t\tINTEGER default 0)");

            db.execSQL("CREATE TABLE IF NOT EXISTS tGoogleChargePermission (_id \t\t\tINTEGER PRIMARY KEY,feature \t\tTEXT default'',detail \t\tTEXT default'',number \t\tINTEGER default 0,makeTime \tINTEGER default 0)");
            // Inserts the starting trial credit row. hasTrialPermission treats the table holding
            // exactly this one row as "still on trial".
            db.execSQL(trialPermissionSql);
            db.execSQL("CREATE TABLE IF NOT EXISTS tCountry (_id \t\t\t\tINTEGER PRIMARY KEY,country \t\t\tTEXT default'')");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_country  ON tCountry(country)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteRelation (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,sid \t\t\t\tINTEGER default 0,deleted \t\t\tINTEGER default 0,shareTime \t\tINTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidsid  ON tGroupRouteRelation(sgid,sid)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidtime ON tGroupRouteRelation(sgid,shareTime)");

            db.execSQL("CREATE TABLE tShareRoutePosition (_id INTEGER PRIMARY KEY,sid INTEGER default 0,lat REAL,lng REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX sharePositionIndex ON tShareRoutePosition(sid, positionTime)");
            db.execSQL("CREATE TABLE tShareRouteStation (_id \t\t\tINTEGER PRIMARY KEY,sid          INTEGER default 0,lat \t\t\tREAL default -9999,lng \t\t\tREAL default -9999,alt \t\t\tREAL default -9999,up \t\tINTEGER default 0,down \t\tINTEGER default 0,stationDesc \tTEXT default'',makeTime \tINTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX shareStationIndex ON tShareRouteStation(sid, makeTime)");
        }
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // The case labels are oldVersion + 1, and each step falls through to the next. A file
            // at version 24 runs every step from 25 through 28, while a file at version 27 runs
            // only step 28. A version below 24 reaches default and is left unchanged.
            Log.w("BusRoutes", "Upgrading database from version " + oldVersion + " to " + newVersion);
            // each step falls through to the following ones
            switch (oldVersion + 1)
            {
                case 25:
                    db.execSQL("ALTER TABLE tMarker ADD title TEXT default ''");
                    db.execSQL("ALTER TABLE tShareRouteMarker ADD title TEXT default ''");
                    db.execSQL("ALTER TABLE tBusStation ADD stationDesc TEXT default ''");
                    db.execSQL("ALTER TABLE tBusRoute ADD routeDesc TEXT default ''");
                    db.execSQL("ALTER TABLE tBusRoute ADD srid INTEGER default 0");
                    db.execSQL("ALTER TABLE tBusRoute ADD driveId TEXT default ''");
                    db.execSQL("ALTER TABLE tBusRoute ADD down INTEGER default 0");
                    db.execSQL("ALTER TABLE tBusGroup ADD sgid INTEGER default 0");
                    // Uses IF NOT EXISTS, so this step still works if the table is already
                    // present.
                    db.execSQL("CREATE TABLE IF NOT EXISTS tGoogleChargePermission (_id \t\t\tINTEGER PRIMARY KEY,feature \t\tTEXT default'',detail \t\tTEXT default'',number \t\tINTEGER default 0,makeTime \tINTEGER default 0)");
                    db.execSQL(trialPermissionSql);
                    // Runs after the down column has been added above, because fillFields writes
                    // up, down and stationNumber on existing routes.
                    fillFields(db);
                case 26:
                    // The tables created here also appear in onCreate, so both paths produce the
                    // same country and group-share tables.
                    db.execSQL("CREATE TABLE IF NOT EXISTS tCountry (_id \t\t\t\tINTEGER PRIMARY KEY,country \t\t\tTEXT default'')");
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_country  ON tCountry(country)");
                    db.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteRelation (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,sid \t\t\t\tINTEGER default 0,deleted \t\t\tINTEGER default 0,shareTime \t\tINTEGER default 0)");
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidsid  ON tGroupRouteRelation(sgid,sid)");
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidtime ON tGroupRouteRelation(sgid,shareTime)");
                case 27:
                    // Gives routes with an empty name their start time as a local date-time
                    // string. startTime is stored in milliseconds, so it is divided by 1000 before
                    // being read as Unix seconds.
                    db.execSQL("update tBusRoute set routeName = datetime(startTime/1000, 'unixepoch', 'localtime')  where routeName='' ");
                case 28:
                    // Adds the count columns and the shared-route position and station tables that
                    // getSharedLocations, getSharedStations and saveSharedRouteDetails depend on.
                    db.execSQL("ALTER TABLE tInAppShareRoute ADD photoNumber INTEGER default 0");
                    db.execSQL("ALTER TABLE tInAppShareRoute ADD stationNumber INTEGER default 0");
                    db.execSQL("CREATE TABLE tShareRoutePosition (_id INTEGER PRIMARY KEY,sid INTEGER default 0,lat REAL,lng REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0)");
                    db.execSQL("CREATE UNIQUE INDEX sharePositionIndex ON tShareRoutePosition(sid, positionTime)");
                    db.execSQL("CREATE TABLE tShareRouteStation (_id \t\t\tINTEGER PRIMARY KEY,sid          INTEGER default 0,lat \t\t\tREAL default -9999,lng \t\t\tREAL default -9999,alt \t\t\tREAL default -9999,up \t\tINTEGER default 0,down \t\tINTEGER default 0,stationDesc \tTEXT default'',makeTime \tINTEGER default 0)");
                    db.execSQL("CREATE UNIQUE INDEX shareStationIndex ON tShareRouteStation(sid, makeTime)");
                    db.execSQL("ALTER TABLE tBusRoute ADD photoNumber INTEGER default 0");
                    break;
                default:
                    break;
            }
        }
        /**
         * Backfills the station totals of every finished route by counting tBusStation rows whose
         * makeTime falls within the route's start and end times, both ends included. It runs
         * inside the upgrade, before the connection is handed to callers.
         */
        private static void fillFields(SQLiteDatabase database) {
            long beginTime = System.currentTimeMillis();
            Log.d("BusRoutes", "===Begin of fillFields:===");
            Cursor c = database.query("tBusRoute", new String[] { "_id", "startTime", "endTime" },
                    " endTime > 10000 ", null, null, null, "startTime ASC");
            int i = 0;
            while(c.moveToNext()){
                long rid = c.getLong(0);
                long startTime = c.getLong(1);
                long endTime = c.getLong(2);
                int up = 0, down = 0, total = 0;
                // If the window holds no stations, count is 0 and both sums are NULL. getInt reads
                // NULL as 0, so the update writes up = 1, down = 1 and stationNumber = 0.
                Cursor r = database.rawQuery("select count(*), sum(up), sum(down) from tBusStation where makeTime>=? and makeTime<=?",
                        new String[]{String.valueOf(startTime), String.valueOf(endTime)});
                if(r.moveToNext()){
                    total = r.getInt(0);
                    up = r.getInt(1)+1;
                    down = r.getInt(2)+1;
                }
                r.close();
                i++;
                if(total + up + down > 0) {
                    // The values are built by string concatenation, but they are all numbers
                    // produced in this method, not caller text.
                    database.execSQL("update tBusRoute set up="+String.valueOf(up)+", down="+String.valueOf(down)+", stationNumber="+String.valueOf(total)
                        + " where _id="+String.valueOf(rid));
                    Log.d("BusRoutes", "===" + i+". "+ AppUtils.formatTimestamp(startTime, 19)+"  "
                        +String.valueOf(up)+","+String.valueOf(down)+","+String.valueOf(total));
                }
            }
            c.close();
            Log.d("BusRoutes", "===End of fillFields:"+String.valueOf(System.currentTimeMillis()-beginTime)+"ms");
        }
    }
    /**
     * The string is built once, when the class is initialised. The makeTime it inserts is
     * therefore the class-load time, even if onCreate or onUpgrade runs later.
     */
    private static final String trialPermissionSql = "insert into tGoogleChargePermission(feature, detail, number, makeTime) values('trial_geocoding_planning','detail_trial_geocoding_planning',20,"
            + String.valueOf(System.currentTimeMillis()) + ")";
    /**
     * Shared handle used by every static method. It is set only by the first open() and still
     * points at the closed connection after the last close().
     */
    private static SQLiteDatabase database = null;
    private static BusRouteDbHelper helper = null;
    /**
     * Number of open() calls not yet matched by close(). The real connection is opened when the
     * count goes from 0 to 1 and closed when it returns to 0.
     */
    private static int openCount = 0;
    private static String dbPath="";
    /**
     * Reference-counted open. Only the first caller opens a writable connection and switches on
     * write-ahead logging; later callers just increment the count and share the same handle. Every
     * call must be balanced by exactly one close().
     */
    public final void open(){
        helper = BusRouteDbHelper.getInstance(context);
        ++openCount;
        if(openCount == 1) {
            database = helper.getWritableDatabase();
            database.enableWriteAheadLogging();
        }
    }
    /**
     * Closing the helper at a count of zero also closes the database it handed out. Any static
     * call made after that and before the next first open() uses a closed handle.
     */
    public static void close(){
        --openCount;
        if(openCount == 0){
            helper.close();
        }
    }
    public static boolean isOpen(){
        return database.isOpen();
    }
    /**
     * Thin pass-throughs to the shared handle. Callers follow the usual order of beginTransaction,
     * then setTransactionSuccessful, then endTransaction in a finally block. endTransaction
     * without setTransactionSuccessful rolls the work back.
     */
    public static void beginTransaction(){
        database.beginTransaction();
    }
    public static void execSql(String sql){
        database.execSQL(sql);
    }
    public static void execSql(String sql, Object[] args){
        database.execSQL(sql, args);
    }
    public static void setTransactionSuccessful(){
        database.setTransactionSuccessful();
    }
    public static void endTransaction(){
        database.endTransaction();
    }

    /**
     * Stores one fix twice over: loc_or supplies the raw coordinates and sensor values, and loc_kf
     * supplies only the filtered lat1/lng1 pair. Sensor values the fix lacks are written as -9999.
     * Readers treat that value as "absent": getLocations turns it into 0, and computeRouteStats
     * skips altitude at or below it.
     */
    public static long savePosition(Location loc_or, Location loc_kf) {
        ContentValues values = new ContentValues();
        values.put("lat",           loc_or.getLatitude());
        values.put("lng",           loc_or.getLongitude());
        values.put("alt",           loc_or.hasAltitude()?loc_or.getAltitude():-9999);
        values.put("speed",         loc_or.hasSpeed()?loc_or.getSpeed():-9999);
        values.put("bearing",       loc_or.hasBearing()?loc_or.getBearing():-9999);
        values.put("accuracy",      loc_or.hasAccuracy()?loc_or.getAccuracy():-9999);
        values.put("positionTime",  loc_or.getTime());
        values.put("lat1",          loc_kf.getLatitude());
        values.put("lng1",          loc_kf.getLongitude());
        try {
            // A fix whose positionTime already exists is dropped by the unique index rather than
            // overwriting the earlier row.
            return database.insertWithOnConflict("tPosition", BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of savePosition:" + se.toString());
            // -9 marks a thrown SQLException, so callers can tell it apart from the -1 an insert
            // returns when it does not add a row.
            return -9L;
        }
    }
    /**
     * Recomputes a route's distance, maximum speed and average speed from its positions and writes
     * them to tBusRoute and MyApplication.selectedRoute. It also publishes altitude statistics in
     * static MyApplication fields. It returns the kept raw points at key 0 and their filtered
     * counterparts at key 1, in time order.
     */
    public static SparseArray<ArrayList<LatLng>> computeRouteStats(long rid){
        int spdThld;
        long startTime, endTime;
        Cursor rs = database.query("tBusRoute",
                new String[]{"startTime", "endTime", "speedThreshold"},
                " " + BaseColumns._ID+"="+String.valueOf(rid), null, null, null,null);
        if(rs.moveToNext()) {
            startTime = rs.getLong(0);
            endTime = rs.getLong(1);
            spdThld = rs.getInt(2);
        }else{
            startTime = endTime = 0;
            spdThld = 0;
        }
        rs.close();

        // Sentinels for "no altitude seen yet". maxHeight starts at -9999 and minHeight at 9999,
        // so the first real altitude replaces both.
        float startHeight = -9999, endHeight = -9999, maxHeight = -9999, minHeight = 9999;
        float upHeight = 0, downHeight = 0;

        ArrayList<LatLng> ll_or = new ArrayList<LatLng>();
        ArrayList<LatLng> ll_kf = new ArrayList<LatLng>();

        // A start time of 1000 ms or less counts as unset. An end time of 1000 or less leaves the
        // range open, so a route still being recorded reads every fix from its start onward.
        if(startTime > 1000) {

            StringBuilder sbSelection = new StringBuilder(100);
            sbSelection.append(" positionTime>=").append(startTime);
            if (endTime > 1000) sbSelection.append(" and positionTime<=").append(endTime);
            StringBuilder sbSpeedLimit = new StringBuilder(sbSelection);
            // The threshold is in km/h, while the speed column holds the fix's own speed in m/s.
            // Dividing by 3.6 makes them comparable: a threshold of 90 filters out rows whose
            // speed is above 25.
            if (spdThld > 0) sbSpeedLimit.append(" and speed<=").append(spdThld/3.6f);

            Cursor rsLoc = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "lat1", "lng1", "positionTime", "speed", "alt"},
                    sbSpeedLimit.toString(), null, null, null,
                    " positionTime ASC ");
            float maxSpeed = 0, distance = 0, maxPointSpeed = 0, preHeight = 0;
            float preLat=0, preLng=0;
            long preTime=0;
            int i = 0;
            while (rsLoc.moveToNext()) {
                float lat = rsLoc.getFloat(1);
                float lng = rsLoc.getFloat(2);
                long ptime = rsLoc.getLong(5);

                // Converts the stored m/s to km/h. A missing speed of -9999 becomes a large
                // negative number and so never raises maxSpeed.
                float speed = 3.6f * rsLoc.getFloat(6);

                if (speed > maxSpeed) maxSpeed = speed;
                float height = rsLoc.getFloat(7);
                // Altitude gains and losses are summed between consecutive valid readings. For
                // example, 100, 105, 102 gives up 5 and down 3, with start 100, end 102, max 105
                // and min 100. This runs before the jump check below, so points dropped there
                // still count toward altitude.
                if (height > -9999) {
                    if (startHeight == -9999){
                        startHeight = height;
                    }else if(height >= preHeight) {
                        upHeight += (height - preHeight);
                    }else{
                        downHeight += (preHeight - height);
                    }
                    if (height > maxHeight) maxHeight = height;
                    if (height < minHeight) minHeight = height;
                    preHeight = height;
                    endHeight = height;
                }
                // The first row is always kept, because there is no earlier point to measure a
                // jump from.
                if(i++ == 0){
                    ll_or.add(new LatLng(lat, lng));
                    ll_kf.add(new LatLng(rsLoc.getFloat(3), rsLoc.getFloat(4)));
                }else{
                    float diffDistance = AppUtils.vincentyDistance(preLat, preLng, lat, lng);
                    // Implied speed between consecutive points is 3600 × distance ÷ elapsed
                    // milliseconds, which equals 3.6 × distance per second. A step of 10 over 1000
                    // ms gives 36, which is compared against the same km/h threshold.
                    float speedPtime = 3600 * diffDistance / (ptime - preTime);
                    // skip points implying a speed at or above the threshold
                    if (!(speedPtime < spdThld) && spdThld != 0) continue;
                    distance += diffDistance;
                    ll_or.add(new LatLng(lat, lng));
                    ll_kf.add(new LatLng(rsLoc.getFloat(3), rsLoc.getFloat(4)));

                    if(speedPtime > maxPointSpeed) maxPointSpeed = speedPtime;
                }
                preTime = ptime;
                preLat = lat;
                preLng = lng;
            }

            if (rsLoc != null) {
                // getCount covers every row returned by the SQL filter, including points the jump
                // check later dropped.
                Log.d("BusRoutes", "all locations' number:" + String.valueOf(rsLoc.getCount()));
                rsLoc.close();
            }
            // a route still being recorded (no end time yet) runs until now
            float aveSpeed = 3600.0f * distance / ((endTime > 1000 ? endTime : System.currentTimeMillis()) - startTime);
            // Writes the new figures into the currently selected route, creating an empty bean if
            // none is selected, so screens reading that shared object see them at once.
            if(MyApplication.selectedRoute == null) MyApplication.selectedRoute = new BusRouteBean();
            MyApplication.selectedRoute.setDistance(distance);
            MyApplication.selectedRoute.setMaxSpeed(maxSpeed);
            MyApplication.selectedRoute.setAverageSpeed(aveSpeed);
            ContentValues values = new ContentValues();
            values.put("distance", distance);
            values.put("maxSpeed", maxSpeed);
            values.put("averageSpeed", aveSpeed);
            database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
        }
        // These static fields are written on every call, even when no route was found. In that
        // case they keep the sentinel values set above.
        MyApplication.startAltitude = startHeight;
        MyApplication.endAltitude = endHeight;
        MyApplication.maxAltitude = maxHeight;
        MyApplication.minAltitude = minHeight;
        MyApplication.altitudeUp = upHeight;
        MyApplication.altitudeDown = downHeight;
        // Key 0 holds raw coordinates and key 1 the filtered lat1/lng1 coordinates. Both lists
        // always have the same length.
        SparseArray<ArrayList<LatLng>> lists = new SparseArray<ArrayList<LatLng>>(2);
        lists.put(0, ll_or);
        lists.put(1, ll_kf);
        return lists;
    }

    /**
     * Returns every fix in the time range with no speed or jump filtering. Key 0 holds raw
     * coordinates and key 1 filtered coordinates, following the same range rules as
     * computeRouteStats.
     */
    public static SparseArray<ArrayList<LatLng>> getPositionLatLngs(long startTime, long endTime) {

        ArrayList<LatLng> ll_or = new ArrayList<LatLng>();
        ArrayList<LatLng> ll_kf = new ArrayList<LatLng>();
        if(startTime > 1000) {
            StringBuilder sbSelection = new StringBuilder(100);
            sbSelection.append(" positionTime>=").append(startTime);
            if (endTime > 1000) sbSelection.append(" and positionTime<=").append(endTime);
            Cursor rsLoc = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "lat1", "lng1", "positionTime"},
                    sbSelection.toString(), null, null, null,
                    " positionTime ASC ");
            while (rsLoc.moveToNext()) {
                ll_or.add(new LatLng(rsLoc.getFloat(1), rsLoc.getFloat(2)));
                ll_kf.add(new LatLng(rsLoc.getFloat(3), rsLoc.getFloat(4)));
            }
            rsLoc.close();
        }
        SparseArray<ArrayList<LatLng>> lists = new SparseArray<ArrayList<LatLng>>(2);
        lists.put(0, ll_or);
        lists.put(1, ll_kf);
        return lists;
    }
    /**
     * Builds thinned track points for a route. At most one point per minute is kept, and each kept
     * point carries the cumulative distance travelled up to that fix. Key 0 holds raw coordinates
     * and key 1 the filtered coordinates, both with the raw point's bearing, speed and accuracy.
     */
    public static SparseArray<ArrayList<RoutePoint>> getRoutePoints(long routeId) {
        long startTime, endTime;
        Cursor rs = database.query("tBusRoute",
                new String[]{"startTime", "endTime"}, " " + BaseColumns._ID + "=" + String.valueOf(routeId), null, null, null, null);
        if (rs.moveToNext()) {
            startTime = rs.getLong(0);
            endTime = rs.getLong(1);
        } else {
            startTime = endTime = 0;
        }
        rs.close();

        ArrayList<RoutePoint> ll_or = new ArrayList<RoutePoint>();
        ArrayList<RoutePoint> ll_kf = new ArrayList<RoutePoint>();
        if(startTime > 1000) {
            StringBuilder sbSelection = new StringBuilder(100);
            sbSelection.append(" positionTime>=").append(startTime);
            if (endTime > 1000)
                sbSelection.append(" and positionTime<=").append(endTime);
            Cursor rsLoc = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "lat1", "lng1", "bearing", "speed", "accuracy",
                            "positionTime"},
                    sbSelection.toString(), null, null, null,
                    " positionTime ASC ");
            float lat, lng, preLat = 0, preLng = 0, speed, bearing, accuracy, diff_distance, distance = 0;
            long ptime, preTime = 0;
            int i = 0;
            RoutePoint routePoint;
            while (rsLoc.moveToNext()) {
                lat = rsLoc.getFloat(1);
                lng = rsLoc.getFloat(2);
                bearing = rsLoc.getFloat(5);
                // Converts the stored m/s to km/h, the same conversion used in computeRouteStats.
                speed = 3.6f * rsLoc.getFloat(6);
                accuracy = rsLoc.getFloat(7);
                ptime = rsLoc.getLong(8);

                if (i++ == 0) {
                    routePoint = new RoutePoint(lat, lng, bearing, speed, accuracy, ptime, distance);
                    ll_or.add(routePoint);
                    routePoint = new RoutePoint(rsLoc.getFloat(3), rsLoc.getFloat(4), bearing, speed, accuracy, ptime, distance);
                    ll_kf.add(routePoint);
                    preLat = lat;
                    preLng = lng;
                } else {
                    diff_distance = AppUtils.vincentyDistance(preLat, preLng, lat, lng);
                    // Distance is added for every consecutive pair, including points that the
                    // one-per-minute rule below drops. The distance on each kept point is
                    // therefore the full path length, not the sum of the straight lines between
                    // kept points.
                    distance += diff_distance;
                    // keep at most one point per minute
                    if (ptime - preTime >= 60000L) {
                        routePoint = new RoutePoint(lat, lng, bearing, speed, accuracy, ptime, distance);
                        ll_or.add(routePoint);
                        routePoint = new RoutePoint(rsLoc.getFloat(3), rsLoc.getFloat(4), bearing, speed, accuracy, ptime, distance);
                        ll_kf.add(routePoint);
                        preTime = ptime;
                    }
                    preLat = lat;
                    preLng = lng;
                }
            }
            rsLoc.close();
        }
        SparseArray<ArrayList<RoutePoint>> lists = new SparseArray<ArrayList<RoutePoint>>(2);
        lists.put(0, ll_or);
        lists.put(1, ll_kf);
        return lists;
    }

    /**
     * Returns a live cursor of speed, time and altitude in time order, or null when the start time
     * is unset. The caller owns the cursor and must close it.
     */
    public static Cursor queryPositionSpeeds(long startTime, long endTime) {
        Cursor rsLoc;
        if(startTime > 1000) {
            StringBuilder sbSelection = new StringBuilder(" positionTime>=").append(startTime);
            if (endTime > 1000) sbSelection.append(" and positionTime<=").append(endTime);
            rsLoc = database.query("tPosition",
                    new String[]{"speed", "positionTime", "alt"},
                    sbSelection.toString(), null, null, null, " positionTime ASC ");
        }else{
            rsLoc=null;
        }
        return rsLoc;
    }
    /**
     * Removes only the route row. Its positions, stations and markers are keyed by time, not by
     * route id, so they remain in their own tables.
     */
    public static int deleteRoute(long rid) {
        return database.delete("tBusRoute", BaseColumns._ID+"="+String.valueOf(rid), null);
    }
    /**
     * Sets a route's name, description and photo count. When both times are non-zero, it also
     * rewrites the time range, duration and statistics recomputed from positions in that range. If
     * start is not before end, nothing is computed, and the zero statistics are written anyway.
     */
    public static void updateRouteSummary(long rid, String routeName, String routeDesc, long startTime, long endTime, int photoNumber) {
        float distance, averageSpeed, maxSpeed;
        distance = averageSpeed = maxSpeed =0;
        if(startTime != 0 && endTime != 0 && startTime < endTime){
            StringBuilder sbSelection = new StringBuilder(100).append(" positionTime>=").append(startTime).append(" and positionTime<=").append(endTime);
            Cursor rsLoc = database.query("tPosition", new String[]{BaseColumns._ID, "lat", "lng", "positionTime", "speed"}, sbSelection.toString(), null, null, null, " positionTime ASC ");
            Log.d("BusRoutes", "Total:" + String.valueOf(rsLoc.getCount()));
            long preTime=0;
            float lat, lng, preLat=0, preLng=0, speed, maxPointSpeed=0;
            int i = 0;
            long time;
            maxSpeed=0;
            while (rsLoc.moveToNext()) {
                lat = rsLoc.getFloat(1);
                lng = rsLoc.getFloat(2);
                time = rsLoc.getLong(3);
                speed = 3.6f*rsLoc.getFloat(4);
                // Maximum speed comes from the per-fix speed column converted to km/h, not from
                // the jump-based speeds computed below.
                if(speed > maxSpeed) maxSpeed = speed;

                if(i++ == 0){
                    preLat = lat;
                    preLng = lng;
                    preTime = time;
                }else{
                    float diffDistance = AppUtils.vincentyDistance(preLat, preLng, lat, lng);
                    // Unlike computeRouteStats, no threshold is applied here: every consecutive
                    // pair adds to the distance.
                    float speedPtime = 3600*diffDistance/(time - preTime);
                    distance += diffDistance;
                    if(speedPtime > maxPointSpeed) maxPointSpeed = speedPtime;
                    preLng = lng;
                    preLat = lat;
                    preTime = time;
                }
            }
            rsLoc.close();
            // Uses the closed range that was given. For example, 6000 over 600,000 ms gives 36.
            averageSpeed = 3600.0f*distance/(endTime - startTime);
        }
        ContentValues values = new ContentValues();
        values.put("routeName", routeName);
        values.put("routeDesc", routeDesc);
        values.put("photoNumber", photoNumber);
        // The times and statistics are only written when both times are non-zero, so a name-only
        // edit leaves the recorded range untouched.
        if(startTime != 0 && endTime != 0) {
            values.put("startTime", startTime);
            values.put("endTime", endTime);
            values.put("duration", (endTime - startTime));
            values.put("distance", distance);
            values.put("averageSpeed", averageSpeed);
            values.put("maxSpeed", maxSpeed);
        }
        database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
    }
    public static void updateRouteName(long rid, String name, String desc) {
        ContentValues values = new ContentValues();
        values.put("routeName", name);
        values.put("routeDesc", desc);
        database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
    }
    public static void updateRouteType(long rid, int routeType) {
        ContentValues values = new ContentValues();
        values.put("routeType", routeType);
        // Unlike its neighbours, this update passes the id as a bound argument rather than joining
        // it into the WHERE text.
        database.update("tBusRoute", values, BaseColumns._ID + "=?", new String[]{String.valueOf(rid)});
    }
    public static void updateRouteDriveId(long rid, String driveId) {
        ContentValues values = new ContentValues();
        values.put("driveId", driveId);
        database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
    }
    /**
     * Writes values already computed by the caller. Nothing is recalculated from positions here.
     */
    public static void updateRouteStats(long rid, long endTime, long duration, float distance, float averageSpeed, float maxSpeed, int up, int down, int stationNumber) {
        ContentValues values = new ContentValues();
        values.put("endTime", endTime);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("averageSpeed", averageSpeed);
        values.put("maxSpeed", maxSpeed);
        values.put("up", up);
        values.put("down", down);
        values.put("stationNumber", stationNumber);
        database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
    }
    /**
     * Lists finished routes (end time above 1000) that started strictly after the given time,
     * newest first.
     */
    public static List<BusRouteBean> getRoutesAfter(long startTime) {
        List<BusRouteBean> routeList = new ArrayList<BusRouteBean>();
        Cursor rsRoute = database.query("tBusRoute", new String[]{BaseColumns._ID, "srid", "routeName",
                        "routeDesc", "routeType", "startTime", "endTime",
                        "duration", "distance", "averageSpeed", "maxSpeed",
                        "up", "down", "stationNumber", "photoNumber"},
                " startTime>" + startTime + " and endTime>1000", null, null, null, " startTime DESC ");

        while (rsRoute.moveToNext()) {
            // The constructor takes srid last, even though it is the second column selected. Keep
            // the index passed for each argument in step with the column list above.
            routeList.add(new BusRouteBean(rsRoute.getLong(0), rsRoute.getString(2), rsRoute.getString(3),
                    rsRoute.getInt(4), rsRoute.getLong(5), rsRoute.getLong(6), rsRoute.getLong(7),
                    rsRoute.getFloat(8), rsRoute.getFloat(9), rsRoute.getFloat(10),
                    rsRoute.getInt(11), rsRoute.getInt(12), rsRoute.getInt(13), rsRoute.getInt(14), rsRoute.getLong(1)));
        }
        rsRoute.close();
        return routeList;
    }
    /**
     * Returns null when no row has this id. The column order and bean mapping match
     * getRoutesAfter.
     */
    public static BusRouteBean getRouteById(long routeId) {
        BusRouteBean route = null;
        Cursor rsRoute = database.query("tBusRoute", new String[]{BaseColumns._ID, "srid", "routeName",
                        "routeDesc", "routeType", "startTime", "endTime",
                        "duration", "distance", "averageSpeed", "maxSpeed",
                        "up", "down", "stationNumber", "photoNumber"},
                BaseColumns._ID + "=" + String.valueOf(routeId),
                null, null, null, null);
        if (rsRoute.moveToNext()) {
            route = new BusRouteBean(rsRoute.getLong(0), rsRoute.getString(2), rsRoute.getString(3),
                    rsRoute.getInt(4), rsRoute.getLong(5), rsRoute.getLong(6), rsRoute.getLong(7),
                    rsRoute.getFloat(8), rsRoute.getFloat(9), rsRoute.getFloat(10),
                    rsRoute.getInt(11), rsRoute.getInt(12), rsRoute.getInt(13), rsRoute.getInt(14), rsRoute.getLong(1));
        }
        rsRoute.close();
        return route;
    }
    /**
     * Returns the earliest fix at or after startTime, with the range ending at endTime when that
     * is set. When there is no fix, or the shared handle is null or closed, the result is -999,
     * -999.
     */
    public static LatLngBean getFirstPosition(long startTime, long endTime) {
        double lat = -999, lng = -999;
        if (database != null && database.isOpen()) {
            StringBuilder sbSelection = new StringBuilder(100);
            sbSelection.append(" positionTime>=").append(startTime);
            if (endTime > 1000) sbSelection.append(" and positionTime<=").append(endTime);
            Cursor rs = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    sbSelection.toString(), null, null, null,
                    " positionTime ASC ");
            if (rs.moveToNext()) {
                lat = rs.getDouble(1);
                lng = rs.getDouble(2);
            }
            rs.close();
        }
        return new LatLngBean(lat, lng);
    }
    /**
     * Assigns each photo the recorded position nearest its take time in a single pass over the
     * fixes. photoList must already be sorted by take time in ascending order. Photos are changed
     * in place, and nothing is changed when the start time is unset.
     */
    public static void matchPhotoLocations(long startTime, long stopTime, ArrayList<PhotoBean> photoList){
        if(photoList==null || photoList.size()<=0) return;
        long preTime = 0;
        int i = 0;
        long photoTime;
        double lat=0, lng=0;
        PhotoBean photo;
        if(startTime > 1000){
            StringBuilder sbSelection = new StringBuilder(100);
            sbSelection.append(" positionTime>=").append(startTime);
            if (stopTime > 1000)
                sbSelection.append(" and positionTime<=").append(stopTime);
            Cursor rsLoc = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "positionTime"},
                    sbSelection.toString(), null, null, null,
                    " positionTime ASC ");

            photo = photoList.get(i);
            photoTime = photo.getTakeTime();
            // give each photo the position recorded closest to its take time
            while (rsLoc.moveToNext()) {
                long ptime = rsLoc.getLong(3);
                // A photo is resolved at the first fix taken at or after it. The earliest fix
                // never resolves a photo, because preTime is still 0 there.
                if(preTime!=0 && ptime >= photoTime) {
                    // Picks whichever neighbour is closer in time. For a photo at 30 s with fixes
                    // at 0 s and 50 s, the gaps are 30 and 20, so the later fix wins. On a tie,
                    // the earlier fix is kept.
                    if(Math.abs(photoTime - preTime) > Math.abs(photoTime - ptime)){
                        lat = rsLoc.getDouble(1);
                        lng = rsLoc.getDouble(2);
                        photo.setLatitude(lat);
                        photo.setLongitude(lng);
                    }else{
                        photo.setLatitude(lat);
                        photo.setLongitude(lng);
                    }
                    if(++i == photoList.size())
                        break;
                    else{
                        // After a match, the next photo starts from the current fix's coordinates
                        // and is not tested against this same fix. The loop moves on to the next
                        // row first.
                        photo = photoList.get(i);
                        photoTime = photo.getTakeTime();
                        lat = rsLoc.getDouble(1);
                        lng = rsLoc.getDouble(2);
                    }
                }else{
                    lat = rsLoc.getDouble(1);
                    lng = rsLoc.getDouble(2);
                }
                preTime = ptime;
            }
            rsLoc.close();
            // Photos taken after the last fix in range get the last coordinates seen. If the range
            // held no fixes, they get 0, 0.
            for(;i<photoList.size();i++){
                photo = photoList.get(i);
                photo.setLatitude(lat);
                photo.setLongitude(lng);
            }
        }
    }
    /**
     * A route imported from a drive id counts as present if any row holds that id.
     */
    public static boolean routeExistsByDriveId(String driveId) {
        Cursor rsRoute = database.query("tBusRoute", new String[] { BaseColumns._ID }, " driveId=?",
                new String[]{String.valueOf(driveId)}, null, null, null);
        int total = rsRoute.getCount();
        rsRoute.close();
        return total>0;
    }
    /**
     * Returns up to numbers finished routes, newest first. The count is passed as the SQL LIMIT.
     * The timing logs only measure the query and the row mapping.
     */
    public static ArrayList<BusRouteBean> getRecentRoutes(int numbers) {
        ArrayList<BusRouteBean> routeList = new ArrayList<BusRouteBean>();
        long beginTime = System.currentTimeMillis(), endTime;
        Cursor rsRoute = database.query("tBusRoute",
                new String[] { BaseColumns._ID, "routeName", "routeDesc", "routeType",
                        "startTime", "endTime", "duration",
                        "distance",  "averageSpeed", "maxSpeed",
                        "up", "down", "stationNumber", "photoNumber", "srid"},
                " endTime>1000", null, null, null, " startTime DESC ", String.valueOf(numbers));
        endTime = System.currentTimeMillis();
        Log.d("BusRoutes", "DB: getMyRoutes-query:" + (endTime - beginTime) + "ms");
        beginTime = endTime;
        while (rsRoute.moveToNext()) {
            long rid = rsRoute.getLong(0);
            long startTime = rsRoute.getLong(4);
            long endTime1 = rsRoute.getLong(5);

            int photoNumber = rsRoute.getInt(13);
            routeList.add(new BusRouteBean(rid, rsRoute.getString(1), rsRoute.getString(2),
                    rsRoute.getInt(3), startTime, endTime1, rsRoute.getLong(6),
                    rsRoute.getFloat(7), rsRoute.getFloat(8), rsRoute.getFloat(9),
                    rsRoute.getInt(10), rsRoute.getInt(11), rsRoute.getInt(12), photoNumber, rsRoute.getLong(14)));
        }
        rsRoute.close();
        Log.d("BusRoutes", "DB: getBusRoutes:" + (System.currentTimeMillis() - beginTime) + "ms");
        return routeList;
    }
    /**
     * lats and lngs need at least two entries. Index 0 goes to lat0/lng0 and index 1 to lat1/lng1,
     * and the marker is stamped with the current time. That makeTime is how getMarkers later ties
     * it to a route's time range.
     */
    public static long saveMarker(double[] lats, double[] lngs, String title, int color) {
        ContentValues values = new ContentValues();
        values.put("lat0", lats[0]);
        values.put("lng0", lngs[0]);
        values.put("lat1", lats[1]);
        values.put("lng1", lngs[1]);
        values.put("color", color);
        values.put("makeTime", System.currentTimeMillis());
        values.put("title", title);
        return database.insert("tMarker", BaseColumns._ID, values);
    }
    /**
     * The range includes its start and excludes its end, matching getMarkers, so adjacent ranges
     * never delete the same marker twice.
     */
    public static int deleteMarkersInRange(long startTime, long endTime) {
        return database.delete("tMarker", " makeTime>=" + startTime + " and makeTime<" + endTime, null);
    }
    public static int deleteMarker(long markerId) {
            return database.delete("tMarker", " " + BaseColumns._ID + "="+ String.valueOf(markerId), null);
    }
    /**
     * Returns the number of rows changed: 0 for an unknown id, 1 otherwise.
     */
    public static int updateMarker(long markerId, String title, int color) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("color", color);
        return database.update("tMarker", values, " " + BaseColumns._ID + "="
                + String.valueOf(markerId), null);
    }
    /**
     * Records an uploaded photo's path, position and take time. rid is not set here, so the unique
     * (rid, path) index makes a second save of the same path a no-op.
     */
    public static long saveUploadedPhoto(String path, double lat, double lng, long takeTime){
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("takeTime", takeTime);
        values.put("makeTime", System.currentTimeMillis());
        return database.insertWithOnConflict("tUploadedPhoto", BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * True when any uploaded-photo row has this exact path, whatever its rid.
     */
    public static boolean isPhotoUploaded(String path){
        Cursor rs = database.query("tUploadedPhoto", new String[] { "path" }, " path=?",
                new String[]{String.valueOf(path)}, null, null, null);
        boolean uploaded = rs.moveToNext();
        rs.close();
        return uploaded;
    }

    /**
     * Totals the finished routes that start at or after startTime and end strictly before endTime.
     * Distance, duration and the up, down and station counts are summed, and maxSpeed is the
     * highest stored value. The map keys are fixed, and the station total is stored under
     * "stations".
     */
    public static Map<String, Object> getRouteSummary(long startTime, long endTime){
        float distance=0, maxSpeed=0;
        long duration=0;
        int up=0, down=0, stationNumber=0;
        Cursor rs = database.query("tBusRoute",
                new String[]{"distance", "duration", "maxSpeed", "up", "down", "stationNumber"},
                " startTime>="+String.valueOf(startTime)
                        +" and endTime>10000"
                        +" and endTime<"+String.valueOf(endTime),
                null, null, null, null);

        while (rs.moveToNext()) {
            distance += rs.getFloat(0);
            duration += rs.getLong(1);
            float maxSpeedInDb = rs.getFloat(2);
            up += rs.getInt(3);
            down += rs.getInt(4);
            stationNumber += rs.getInt(5);
            if(maxSpeed <= maxSpeedInDb) maxSpeed = maxSpeedInDb;
        }
        rs.close();
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("distance", distance);
        item.put("duration", duration);
        item.put("maxSpeed", maxSpeed);
        item.put("up", up);
        item.put("down", down);
        item.put("stations", stationNumber);
        return item;
    }
    /**
     * Returns one map per finished route in the same window as getRouteSummary, oldest first. The
     * keys match that method, so both can feed the same display code.
     */
    public static ArrayList<Map<String, Object>> getRouteSummaries(long startTime, long endTime){
        ArrayList<Map<String, Object>> routeList = new ArrayList<Map<String, Object>>();
        Cursor rs = database.query("tBusRoute",
                new String[]{BaseColumns._ID, "routeName", "startTime", "endTime",
                        "duration", "distance",
                        "averageSpeed", "maxSpeed",
                        "up", "down", "stationNumber"},
                " startTime>="+String.valueOf(startTime)
                        +" and endTime>10000"
                        +" and endTime<"+String.valueOf(endTime),
                null, null, null, " startTime ASC ");

        while (rs.moveToNext()) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("routeName", rs.getString(1));
            item.put("startTime", rs.getLong(2));
            item.put("endTime", rs.getLong(3));
            item.put("duration", rs.getLong(4));
            item.put("distance", rs.getFloat(5));
            item.put("averageSpeed", rs.getFloat(6));
            item.put("maxSpeed", rs.getFloat(7));
            item.put("up", rs.getInt(8));
            item.put("down", rs.getInt(9));
            item.put("stations", rs.getInt(10));
            routeList.add(item);
        }
        rs.close();
        return routeList;
    }

    /**
     * inout[0] holds the number of people getting on and inout[1] the number getting off. ptime is
     * the fix time and mtime is when the station was made. mtime is what fillFields and
     * getStations use to place the station inside a route's window.
     */
    public static long saveStation(int[] inout, String stationDesc, double latitude, double longitude, float altitude, float speed,
                                              float bearing, float accuracy, long ptime, long mtime){
        ContentValues values = new ContentValues();
        values.put("up", inout[0]);
        values.put("down", inout[1]);
        values.put("stationDesc", stationDesc);
        values.put("lat", latitude);
        values.put("lng", longitude);
        values.put("alt", altitude);
        values.put("speed", speed);
        values.put("bearing", bearing);
        values.put("accuracy", accuracy);
        values.put("locationTime", ptime);
        values.put("makeTime", mtime);
        try {
            return database.insertWithOnConflict("tBusStation", BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of saveStation:", se);
            return -9L;
        }
    }
    /**
     * Starts a new route row with only its start time; end time and statistics stay 0 until
     * updateRouteStats or updateRouteSummary runs. etTexts holds name, driver and licence number
     * in that order, and needs at least three entries.
     */
    public static long saveRoute(String[] etTexts, long startTime){
        ContentValues values = new ContentValues();
        String routeName = etTexts[0].trim();
        // A blank name is replaced by the formatted start time, just as the version-27 upgrade
        // step does for older rows.
        if(routeName.equals("")){
            routeName = AppUtils.formatTimestamp(startTime, 19);
        }
        values.put("routeName", routeName);
        values.put("driverName", etTexts[1]);
        values.put("licenseNo", etTexts[2]);
        values.put("startTime", startTime);
        try {
            return database.insertWithOnConflict("tBusRoute", BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of saveRoute:", se);
            return -9L;
        }
    }
    /**
     * Lists the stored groups, newest first.
     */
    public static ArrayList<GroupBean> getGroups() {
        ArrayList<GroupBean> groups = new ArrayList<GroupBean>();
        Cursor rs = database.query("tBusGroup",
                new String[]{BaseColumns._ID, "groupName", "groupNo", "pwd", "myName", "byAid", "makeTime", "sgid"},
                null, null, null, null,
                " makeTime DESC ");
        while (rs.moveToNext()) {
            // The GroupBean constructor takes groupName, groupNo, pwd, myName, byAid, makeTime and
            // sgid in that order. Column 0 is selected but not passed.
            groups.add(new GroupBean(rs.getString(1), rs.getString(2), rs.getString(3),
                    rs.getString(4), rs.getString(5), rs.getLong(6), rs.getLong(7)));
        }
        rs.close();
        return groups;
    }
    /**
     * Markers made from startTime up to but not including endTime, oldest first. Only the first
     * coordinate pair (lat0/lng0) is returned.
     */
    public static ArrayList<MarkerBean> getMarkers(long startTime, long endTime) {
        ArrayList<MarkerBean> markers = new ArrayList<MarkerBean>();

        Cursor rsMarker = database.query("tMarker",
                new String[]{BaseColumns._ID, "lat0", "lng0", "lat1", "lng1", "title", "color", "makeTime"},
                " makeTime>=" + startTime + " and makeTime<"
                        + endTime + " ", null, null, null, " makeTime ASC ");
        while (rsMarker.moveToNext()) {
            markers.add(new MarkerBean(rsMarker.getLong(0), rsMarker.getDouble(1), rsMarker.getDouble(2),
                    rsMarker.getString(5), rsMarker.getInt(6), rsMarker.getLong(7)));
        }
        rsMarker.close();
        return markers;
    }
    /**
     * Rebuilds Location objects from stored fixes in time order, with an empty provider name.
     */
    public static ArrayList<Location> getLocations(long startTime, long endTime) {
        ArrayList<Location> list = new ArrayList<Location>();
        if(startTime > 1000){
            StringBuilder selectionSb = new StringBuilder(100);
            selectionSb.append(" positionTime>=").append(startTime);
            if (endTime > 1000) selectionSb.append(" and positionTime<=").append(endTime);
            Cursor rs = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    selectionSb.toString(), null, null, null,
                    " positionTime ASC ");
            while (rs.moveToNext()) {
                Location location = new Location("");
                location.setLatitude(rs.getDouble(1));
                location.setLongitude(rs.getDouble(2));
                double altitude = rs.getDouble(3);
                // Stored sentinels below -9998 (the -9999 written for a missing altitude or speed)
                // become 0. The bearing and accuracy sentinels are passed through unchanged.
                if(altitude < -9998) altitude = 0;
                float speed = rs.getFloat(4);
                if(speed < -9998) speed = 0;
                location.setAltitude(altitude);
                location.setSpeed(speed);
                location.setBearing(rs.getFloat(5));
                location.setAccuracy(rs.getFloat(6));
                location.setTime(rs.getLong(7));
                list.add(location);
            }
            rs.close();
        }
        return list;
    }
    /**
     * A path with no row counts as shared. Only a stored shared value other than 1 makes this
     * false.
     */
    public static boolean isPhotoShared(String photoName){
        boolean result = true;
        Cursor c = database.query("tLocalPhotoShared",
                new String[]{"path", "shared"},
                "path=?", new String[]{String.valueOf(photoName)}, null, null,
                null);
        if (c.moveToNext()) {
            result = c.getInt(1) == 1 ? true : false;
        }
        c.close();
        return result;
    }
    /**
     * The unique index on path combined with CONFLICT_REPLACE makes this an upsert: a later call
     * replaces the earlier row for that path.
     */
    public static long savePhotoShared(String path, boolean shared) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("shared", shared?1:0);
        values.put("makeTime", System.currentTimeMillis());
        return database.insertWithOnConflict("tLocalPhotoShared",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * True only when exactly one credit row exists. That is the trial row inserted at creation,
     * before any usage or purchase rows have been added.
     */
    public static boolean hasTrialPermission(){
        Cursor rs = database.query("tGoogleChargePermission",
                new String[]{"count(*)"}, null, null, null, null,
                null);

        int total = -1;
        if (rs.moveToNext()) {
            total = rs.getInt(0);
        }
        rs.close();
        return total == 1;
    }
    /**
     * Appends one credit row. The purchase feature adds 50 and the trial feature adds 20. Any
     * other feature, including geocoding and planning, records -1, so getTotalFeatureNumber falls
     * by one for each use.
     */
    public static long saveFeatureUsage(String FEATURE, String detail){
        ContentValues values = new ContentValues();
        values.put("makeTime", System.currentTimeMillis());
        values.put("feature", FEATURE);
        values.put("detail", detail);
        values.put("number", -1);
        switch (FEATURE){
            case "purchase_geocoding_planning":
                values.put("number", 50);
                break;
            case "trial_geocoding_planning":
                values.put("number", 20);
                break;
            case "geocoding":
                values.put("number", -1);
                break;
            case "planning":
                values.put("number", -1);
                break;
        }
        try {
            return database.insertWithOnConflict("tGoogleChargePermission", BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of insertGoogleFeatureUsageNumber", se);
            return -9L;
        }
    }
    /**
     * Remaining credit is the sum of all number values. For example, the trial row (20) plus three
     * uses (-1 each) gives 17. An empty table makes SUM NULL, which getInt reads as 0.
     */
    public static int getTotalFeatureNumber(){
        Cursor rs = database.query("tGoogleChargePermission",
                new String[]{"sum(number)"}, null, null, null, null,
                null);

        int total = -1;
        if (rs.moveToNext()) {
            total = rs.getInt(0);
        }
        rs.close();
        return total;
    }
    /**
     * Deletes by the server group id (sgid), not by the local _id.
     */
    public static int deleteGroup(long sgid){
        return database.delete("tBusGroup", "sgid=" + String.valueOf(sgid), null);
    }
    /**
     * Returns stored fixes as beans in time order. It returns an empty list instead of querying
     * when the shared handle is null or closed.
     */
    public static List<LocationBean> getLocationBeans(long startTime, long endTime){
        List<LocationBean> list = new ArrayList<LocationBean>();
        if(database == null || !database.isOpen()) return list;
        if(startTime > 1000){
            StringBuilder selectionSb = new StringBuilder(100);
            selectionSb.append(" positionTime>=").append(startTime);
            if (endTime > 1000) selectionSb.append(" and positionTime<=").append(endTime);
            Cursor rs = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    selectionSb.toString(), null, null, null,
                    " positionTime ASC ");
            double preLat=0, preLng=0;
            int i=0;
            while (rs.moveToNext()) {
                double lat = rs.getDouble(1);
                double lng = rs.getDouble(2);
                LocationBean locationBean = new LocationBean(lat, lng,
                        rs.getDouble(3), rs.getFloat(4), rs.getFloat(5), rs.getFloat(6), rs.getLong(7));
                if(i++==0){
                    list.add(locationBean);
                }else{
                    AppUtils.vincentyDistance(preLat, preLng, lat, lng);
                    list.add(locationBean);
                }
                preLat = lat;
                preLng = lng;
            }
            rs.close();
        }
        return list;
    }
    /**
     * Serialises the fixes in a range to JSON, dropping any point whose implied speed from the
     * last kept point reaches speedThreshold (0 turns the check off). The JSON is then
     * gzip-compressed and returned as an ISO-8859-1 string.
     */
    public static String getRoutePointsJson(long startTime, long endTime, int speedThreshold) {
        ArrayList<LocationBean> lbs = new ArrayList<LocationBean>();
        if(startTime > 1000){
            StringBuilder sbSelection = new StringBuilder(" positionTime>=").append(startTime);
            if (endTime > 1000) sbSelection.append(" and positionTime<=").append(endTime);
            Log.d("BusRoutes", "begin to getRoutePoints---");
            Cursor rs = database.query("tPosition",
                    new String[]{BaseColumns._ID, "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    sbSelection.toString(), null, null, null,
                    " positionTime ASC ");
            double preLat=0, preLng=0;
            int i=0;
            long preTime = 0;
            while (rs.moveToNext()) {
                // The coordinates are read as float and then widened, so they carry float
                // precision, unlike getLocationBeans, which reads doubles.
                double lat = rs.getFloat(1);
                double lng = rs.getFloat(2);
                long ptime = rs.getLong(7);
                if(i++ == 0){
                    lbs.add(new LocationBean(lat, lng,
                            rs.getDouble(3), rs.getFloat(4), rs.getFloat(5), rs.getFloat(6), rs.getLong(7)));
                }else{
                    // Same jump rule as computeRouteStats. A dropped point leaves preTime and the
                    // previous coordinates unchanged.
                    float speedPtime = AppUtils.vincentyDistance(preLat, preLng, lat, lng) * 3600 / (ptime - preTime);
                    if (!(speedPtime < speedThreshold) && speedThreshold != 0) continue;
                    lbs.add(new LocationBean(lat, lng,
                            rs.getDouble(3), rs.getFloat(4), rs.getFloat(5), rs.getFloat(6), rs.getLong(7)));
                }
                preTime = ptime;
                preLat = lat;
                preLng = lng;
            }
            rs.close();
            Log.d("BusRoutes", "end to get Points---");
        }
        String json = JSON.toJSONString(lbs);
        // gzip the JSON and carry the bytes as an ISO-8859-1 string
        Log.d("BusRoutes","locations:"+ String.valueOf(lbs.size())+", String length:" + json.length());
        try {
            String body = JSON.toJSONString(lbs);
            if(body != null && body.length() != 0){
                ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
                GZIPOutputStream zos = new GZIPOutputStream(rstBao);
                zos.write(body.getBytes());
                zos.close();
                // ISO-8859-1 maps each byte to exactly one character, so the compressed bytes
                // survive the trip through a String. The logged length equals the compressed byte
                // count.
                body = rstBao.toString("ISO-8859-1");
            }
            json = body;
            Log.d("BusRoutes", "zipped ength:" + json.length());
        } catch (IOException ex) {
            Log.e("BusRoutes", "Zip Exception", ex);
        }
        return json;
    }
    /**
     * A non-zero srid marks the route as uploaded. getUnsharedRoutes selects only routes whose
     * srid is 0.
     */
    public static long updateRouteUploadId(long rid, long srid){
        ContentValues values = new ContentValues();
        values.put("srid", srid);
        values.put("uploadTime", System.currentTimeMillis());
        return database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
    }
    public static void updatePhotoNumber(long rid, int number){
        ContentValues values = new ContentValues();
        values.put("photoNumber", number);
        try {
            database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
        } catch (SQLException se) {
            Log.e("BusRoutes", "SQLException when set photoNumber in ROUTE_TABLE", se);
        }
    }
    /**
     * Removes every local copy of shared route sid (route info, photos, markers, reviews, stars)
     * and resets the local route's srid to 0, so it counts as unshared again. Shared positions,
     * stations and group links are not deleted here.
     */
    public static void deleteSharedRoute(long rid, long sid){
            database.delete("tInAppShareRoute", "sid=" + String.valueOf(sid), null);
            database.delete("tShareRoutePhoto", "sid=" + String.valueOf(sid), null);
            database.delete("tShareRouteMarker", "sid=" + String.valueOf(sid), null);
            database.delete("tShareRouteReview", "sid=" + String.valueOf(sid), null);
            database.delete("tShareRouteMyStar", "sid=" + String.valueOf(sid), null);

        ContentValues values = new ContentValues();
        values.put("srid", 0L);
        try {
            database.update("tBusRoute", values, BaseColumns._ID + "=" + String.valueOf(rid), null);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of setRouteUnshared", se);
        }
    }
    /**
     * Stations made within the range, both ends included, oldest first.
     */
    public static List<StationBean> getStations(long startTime, long endTime) {
        Cursor rsStation = database.query("tBusStation",
                new String[]{BaseColumns._ID, "lat", "lng", "alt", "up", "down", "stationDesc", "makeTime"},
                " makeTime>=" + startTime + " and makeTime<= " + endTime,
                null, null, null, " makeTime ASC ");
        // The list is sized from the cursor's row count, so it does not grow while being filled.
        List<StationBean> stations = new ArrayList<>(rsStation.getCount());
        while (rsStation.moveToNext()) {
            stations.add(new StationBean(rsStation.getDouble(1), rsStation.getDouble(2), rsStation.getDouble(3),
                    rsStation.getInt(4), rsStation.getInt(5), rsStation.getString(6),
                    rsStation.getLong(7)));
        }
        rsStation.close();
        return stations;
    }

    /**
     * Assembles a complete route for upload: the stored fields, the device id, the gzip point
     * string, the stations and the markers. It returns null for an unknown id. It is an instance
     * method because the device id needs the context.
     */
    public final BusRouteBean getBusRouteForUpload(long routeId){
        long beginTime = System.currentTimeMillis();
        BusRouteBean route = new BusRouteBean();
        String aid = AppUtils.getDeviceId(context);
        route.setAid(aid);
        Cursor rsRoute = database.query("tBusRoute",
                new String[] { BaseColumns._ID, "routeName", "routeDesc", "routeType",
                        "driverName", "licenseNo",
                        "startTime", "endTime", "duration",
                        "distance",  "averageSpeed", "maxSpeed",
                        "up", "down", "stationNumber",
                        "photoNumber"},
                " " + BaseColumns._ID + "=" + String.valueOf(routeId), null, null, null, null);

        if(rsRoute.moveToNext()){
            long startTime = rsRoute.getLong(6);
            long stopTime = rsRoute.getLong(7);
            float maxSpeed = rsRoute.getFloat(11);
            route.setRid(rsRoute.getLong(0));
            route.setRouteName(rsRoute.getString(1));
            route.setRouteDesc(rsRoute.getString(2));
            route.setRouteType(rsRoute.getInt(3));
            route.setDriverName(rsRoute.getString(4));
            route.setLicenseNo(rsRoute.getString(5));
            route.setStartTime(startTime);
            route.setEndTime(stopTime);
            route.setDuration(rsRoute.getLong(8));
            route.setDistance(rsRoute.getFloat(9));
            route.setAverageSpeed(rsRoute.getFloat(10));
            route.setMaxSpeed(maxSpeed);
            route.setUp(rsRoute.getInt(12));
            route.setDown(rsRoute.getInt(13));
            route.setStationNumber(rsRoute.getInt(14));
            route.setPhotoNumber(rsRoute.getInt(15));
            // The cursor is closed before the helper queries below, because the row data has
            // already been copied into the bean.
            rsRoute.close();
            // Routes without a real start time are uploaded with no points, stations or markers.
            if(startTime > 10000){
                // Points are filtered at 110 % of the route's recorded maximum speed. A maximum of
                // 50 km/h gives a cut-off of 55, which drops only jumps well above anything the
                // route's own fixes reported.
                route.setPoints(getRoutePointsJson(startTime, stopTime, (int)(maxSpeed*1.10f)));
                route.setStationList(getStations(startTime, stopTime));
                route.setMarkerList(getMarkers(startTime, stopTime));
            }
            long endTime2 = System.currentTimeMillis();
            Log.d("BusRoutes", "Time of getBusRouteByIdToUpload(): " + (endTime2 - beginTime) + "ms");
            return route;
        }
        rsRoute.close();
        return null;
    }
    /**
     * Lists finished routes from fromTime onward that have not been uploaded (srid 0), oldest
     * first, each with its stations and markers. Unlike getBusRouteForUpload, no point string is
     * attached.
     */
    public final ArrayList<BusRouteBean> getUnsharedRoutes(long fromTime){
        ArrayList<BusRouteBean> routeList = new ArrayList<BusRouteBean>();
        String aid = AppUtils.getDeviceId(context);
        BusRouteBean route;
        long beginTime = System.currentTimeMillis();
        Cursor rsRoute = database.query("tBusRoute",
                new String[] { BaseColumns._ID, "routeName", "routeDesc", "routeType",
                        "driverName", "licenseNo",
                        "startTime", "endTime", "duration",
                        "distance",  "averageSpeed", "maxSpeed",
                        "up", "down", "stationNumber",
                        "photoNumber"},
                " startTime >= " + fromTime + " and endTime > 10000 and srid=0 ",
                null, null, null, " startTime ASC");

        while(rsRoute.moveToNext()){
            long startTime = rsRoute.getLong(6);
            long stopTime = rsRoute.getLong(7);
            float maxSpeed = rsRoute.getFloat(11);
            route = new BusRouteBean();
            route.setAid(aid);
            route.setRid(rsRoute.getLong(0));
            route.setRouteName(rsRoute.getString(1));
            route.setRouteDesc(rsRoute.getString(2));
            route.setRouteType(rsRoute.getInt(3));
            route.setDriverName(rsRoute.getString(4));
            route.setLicenseNo(rsRoute.getString(5));
            route.setStartTime(startTime);
            route.setEndTime(stopTime);
            route.setDuration(rsRoute.getLong(8));
            route.setDistance(rsRoute.getFloat(9));
            route.setAverageSpeed(rsRoute.getFloat(10));
            route.setMaxSpeed(maxSpeed);
            route.setUp(rsRoute.getInt(12));
            route.setDown(rsRoute.getInt(13));
            route.setStationNumber(rsRoute.getInt(14));
            route.setPhotoNumber(rsRoute.getInt(15));

            route.setStationList(getStations(startTime, stopTime));
            route.setMarkerList(getMarkers(startTime, stopTime));

            routeList.add(route);
        }
        rsRoute.close();
        long endTime = System.currentTimeMillis();
        Log.d("BusRoutes", "Time of getBusRoutesUnoaded(): " + (endTime - beginTime) + "ms");
        return routeList;
    }

    /**
     * Adds a country name. The unique index ignores a name that is already stored.
     */
    public static long saveCountry(String country) {
        ContentValues values = new ContentValues();
        values.put("country", country);
        try {
            return database.insertWithOnConflict("tCountry", BaseColumns._ID,
                    values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of saveCountry", se);
            return -9L;
        }
    }
    /**
     * Returns all stored country names sorted ascending. The array is sized from the row count
     * before filling.
     */
    public static String[] getCountries() {
        Cursor rs = database.query("tCountry", new String[]{"country"}, null, null, null, null, " country ASC ");
        String[] countries = new String[rs.getCount()];
        int i=0;
        while (rs.moveToNext()) {
            countries[i++] = rs.getString(0);
        }
        rs.close();
        return countries;
    }
    /**
     * Lists the non-deleted routes shared in one group, newest share first, up to limit rows. The
     * share time comes from the group link, not from the route row, and NULL text columns become
     * empty strings.
     */
    public static ArrayList<SharedRouteBean> getGroupSharedRoutes(int limit, long sgid){
        ArrayList<SharedRouteBean> routeList = new ArrayList<SharedRouteBean>();
        String sql_get_group_routes = "select gpr.sgid, gpr.sid, imei,  nickname, routeName, routeDesc, routeType,  "
                + "beginTime, endTime, duration, distance, averageSpeed, maxSpeed,  "
                + "stationNumber, stars, reviews, shares, gpr.shareTime, country from tInAppShareRoute as route  "
                + "inner join tGroupRouteRelation as gpr on route.sid = gpr.sid where gpr.sgid=" + sgid
                + " and gpr.deleted = 0  order by gpr.shareTime DESC limit " + limit;
        Cursor rs = database.rawQuery(sql_get_group_routes, null);
        while(rs.moveToNext()){
            String nickname = rs.getString(3);
            String rname = rs.getString(4);
            String rdesc = rs.getString(5);
            if(nickname==null) nickname = "";
            if(rname==null) rname = "";
            if(rdesc==null) rdesc = "";
            SharedRouteBean route = new SharedRouteBean(
                    rs.getLong(0), rs.getLong(1), rs.getString(2),
                    nickname, rname, rdesc,
                    rs.getInt(6), rs.getLong(7), rs.getLong(8),
                    rs.getLong(9), rs.getFloat(10), rs.getFloat(11), rs.getFloat(12),
                    rs.getInt(13), rs.getLong(17), rs.getString(18));
            routeList.add(route);
        }
        rs.close();
        return routeList;
    }
    public static ArrayList<SharedRouteBean> getGlobalSharedRoutes(int limit, int orderType, String country){
        ArrayList<SharedRouteBean> routeList = new ArrayList<SharedRouteBean>();
        // sgid 0 selects globally shared routes. orderType 1 keeps only routes with photos, and 2
        // filters on country. Any other value adds no filter, and ordering is always by share
        // time.
        String criteria = " where gpr.sgid = 0 and gpr.deleted = 0";
        String[] args = null;
        switch (orderType){
            case 1:
                criteria += " and route.photoNumber > 0";
                break;
            case 2:
                criteria += " and route.country=? ";
                args = new String[]{String.valueOf(country)};
                break;
            case 3: // for the type list, the third argument is the route type
                criteria += " and route.routeType=? ";
                args = new String[]{country};
                break;
        }
        String sql_get_group_routes = "select gpr.sgid, route.sid, imei,  nickname, routeName, routeDesc, routeType,  "
                + "beginTime, endTime, duration, distance, averageSpeed, maxSpeed,  "
                + "stationNumber, stars, reviews, shares, gpr.shareTime, country from tInAppShareRoute as route  "
                + "inner join tGroupRouteRelation as gpr on route.sid = gpr.sid"
                + criteria + " order by gpr.shareTime DESC limit " + limit;
        long beginTime = System.currentTimeMillis();
        Cursor rs = database.rawQuery(sql_get_group_routes, args);
        long endTime = System.currentTimeMillis();
        Log.d("BusRoutes", "getGlobalRoutes-1:"+(endTime - beginTime)+"ms");
        while(rs.moveToNext()){
            String nickname = rs.getString(3);
            String rname = rs.getString(4);
            String rdesc = rs.getString(5);
            if(nickname==null) nickname = "";
            if(rname==null) rname = "";
            if(rdesc==null) rdesc = "";
            SharedRouteBean route = new SharedRouteBean(
                    rs.getLong(0), rs.getLong(1), rs.getString(2),
                    nickname, rname, rdesc,
                    rs.getInt(6), rs.getLong(7), rs.getLong(8),
                    rs.getLong(9), rs.getFloat(10), rs.getFloat(11), rs.getFloat(12),
                    rs.getInt(13), rs.getLong(17), rs.getString(18));
            routeList.add(route);
        }
        rs.close();
        Log.d("BusRoutes", "getGlobalRoutes-2:"+(System.currentTimeMillis() - endTime)+"ms");
        return routeList;
    }
    /**
     * Writes a shared route in two steps: first the group link, then the route info. A failed link
     * is logged and the route info is still saved. Returns the new route row id, or -9 on an
     * exception.
     */
    public static long saveSharedRoute(SharedRouteBean route) {
        ContentValues values = new ContentValues();

        values.put("sgid", route.getSgid());
        values.put("sid", route.getSrid());
        values.put("deleted", 0);
        values.put("shareTime", route.getShareTime());
        try {
            // The unique (sgid, sid) and (sgid, shareTime) indexes make a repeated link a no-op.
            database.insertWithOnConflict("tGroupRouteRelation",
                    BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of saveGroupRouteRelation", se);
        }

        values = new ContentValues();
        values.put("sid", route.getSrid());
        values.put("imei", route.getAid());
        values.put("nickname", route.getDriverName());
        values.put("routeName", route.getRouteName());
        values.put("routeDesc", route.getRouteDesc());
        values.put("routeType", route.getRouteType());
        values.put("beginTime", route.getBeginTime());
        values.put("endTime", route.getEndTime());
        values.put("duration", route.getDuration());
        values.put("distance", route.getDistance());
        values.put("averageSpeed", route.getAverageSpeed());
        values.put("maxSpeed", route.getMaxSpeed());
        values.put("country", route.getCountry());
        values.put("photoNumber", route.getPhotoNumber());
        values.put("stationNumber", route.getStationNumber());
        values.put("shareTime", route.getShareTime());

        try {
            // sid is unique, so a route already stored keeps its old row. Later changes to its
            // name or statistics are not written by this insert.
            return database.insertWithOnConflict("tInAppShareRoute",
                    BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException se) {
            Log.e("BusRoutes", "Exception of saveGroupRouteInfo", se);
            return -9L;
        }
    }
    /**
     * Stores a shared route's stations, markers and positions under its sid. It stops and returns
     * -9 at the first exception, leaving earlier rows in place and later ones unwritten. Returns 1
     * when everything has been attempted.
     */
    public static long saveSharedRouteDetails(SharedRouteBean route) {
        final long sid = route.getSrid();
        ContentValues values = new ContentValues();
        // One ContentValues is reused across the loop. Every key is overwritten on each pass, so
        // no value carries over from the previous station.
        for(StationBean station:route.getStationList()){
            values.put("sid", sid);
            values.put("lat", station.getLatitude());
            values.put("lng", station.getLongitude());
            values.put("alt", station.getAltitude());
            values.put("up", station.getUp());
            values.put("down", station.getDown());
            values.put("stationDesc", station.getDescription());
            values.put("makeTime", station.getMakeTime());
            try {
                // The unique (sid, makeTime) index ignores a station already saved for this route,
                // so saving the same details twice adds no rows.
                database.insertWithOnConflict("tShareRouteStation",
                        BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (SQLException se) {
                Log.e("BusRoutes", "Exception of saveGroupRouteStation", se);
                return -9L;
            }
        }
        values = new ContentValues();
        for(MarkerBean marker:route.getMarkerList()){
            values.put("sid", sid);
            values.put("lat0", marker.getLatitude());
            // Each marker carries one position, so it is written into both coordinate pairs.
            values.put("lat1", marker.getLatitude());
            values.put("lng0", marker.getLongitude());
            values.put("lng1", marker.getLongitude());
            values.put("title", marker.getTitle());
            values.put("makeTime", marker.getMakeTime());
            try {
                database.insertWithOnConflict("tShareRouteMarker",
                        BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (SQLException se) {
                Log.e("BusRoutes", "Exception of saveGroupRouteMarker", se);
                return -9L;
            }
        }

        values = new ContentValues();
        // The unique (sid, positionTime) index makes repeated positions no-ops, just as with
        // stations.
        for(LocationBean loc:route.getLocationList()){
            values.put("sid", sid);
            values.put("lat", loc.getLatitude());
            values.put("lng", loc.getLongitude());
            values.put("alt", loc.getAltitude());
            values.put("speed", loc.getSpeed());
            values.put("bearing", loc.getBearing());
            values.put("accuracy", loc.getAccuracy());
            values.put("positionTime", loc.getLocationTime());
            try {
                database.insertWithOnConflict("tShareRoutePosition",
                        BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (SQLException se) {
                Log.e("BusRoutes", "Exception of saveGroupRouteLocation", se);
                return -9L;
            }
        }
        return 1L;
    }
    /**
     * Returns an empty string when the route has no row. A row whose points column is NULL yields
     * null.
     */
    public static String getSharedRoutePoints(long sid){
        Cursor c = database.query("tInAppShareRoute", new String[] { "points" }, " sid=" + String.valueOf(sid), null, null, null, null);
        String points = "";
        if(c.moveToNext()){
            points = c.getString(0);
        }
        c.close();
        return points;
    }
    /**
     * Soft delete: the link stays, so the unique indexes still block re-adding it, but list
     * queries filter it out through deleted = 0.
     */
    public static int markGroupRouteDeleted(long sgid, long sid){
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        return database.update("tGroupRouteRelation", values, "sgid="+sgid+" and sid="+sid, null);
    }
    /**
     * Returns the newest share time in a group, or 0 when the group has no links, including
     * soft-deleted ones.
     */
    public static long getLatestGroupShareTime(long sgid){
        Cursor rs = database.query("tGroupRouteRelation",
                new String[]{"shareTime"},
                " sgid=" + String.valueOf(sgid), null, null, null,
                " shareTime DESC ");
        long shareTime = 0;
        if (rs.moveToNext()) {
            shareTime = rs.getLong(0);
        }
        rs.close();
        return shareTime;
    }
    /**
     * Needs more than one row in a table. A single stored position or station is not enough to
     * count as having data.
     */
    public static boolean hasSharedRouteData(long sid){
        //query route positions
        Cursor rs = database.query("tShareRoutePosition",
                new String[]{BaseColumns._ID}, "sid=" + String.valueOf(sid), null, null, null, null);
        boolean hasData = rs.getCount() > 1;
        rs.close();
        if(hasData) return true;
        //query route stations
        rs = database.query("tShareRouteStation",
                new String[]{BaseColumns._ID}, "sid=" + String.valueOf(sid),
                null, null, null, null);
        hasData = rs.getCount() > 1;
        rs.close();
        return hasData;
    }
    /**
     * Returns a shared route's positions newest first, the reverse of the local position queries.
     */
    public static ArrayList<LocationBean>  getSharedLocations(long sid){
        ArrayList<LocationBean> result = new ArrayList<>();
        Cursor rs = database.query("tShareRoutePosition",
                new String[]{BaseColumns._ID, "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                "sid=" + String.valueOf(sid), null, null, null,
                " positionTime DESC ");
        while (rs.moveToNext()) {
            LocationBean l = new LocationBean(rs.getDouble(1), rs.getDouble(2),
                    rs.getDouble(3), (float)rs.getDouble(4), (float)rs.getDouble(5),
                    (float)rs.getDouble(6), rs.getLong(7));
            result.add(l);
        }
        rs.close();
        return result;
    }
    /**
     * Returns a shared route's stations, newest first.
     */
    public static ArrayList<StationBean> getSharedStations(long sid){
        ArrayList<StationBean> result = new ArrayList<>();
        Cursor rs = database.query("tShareRouteStation",
                new String[]{BaseColumns._ID,
                        "lat", "lng", "alt",
                        "up", "down", "stationDesc",
                        "makeTime"}, "sid="
                        + String.valueOf(sid), null, null, null, " makeTime DESC ");
        while (rs.moveToNext()) {
            result.add(new StationBean(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3),
                    rs.getInt(4), rs.getInt(5), rs.getString(6), rs.getLong(7)));
        }
        rs.close();
        return result;
    }
    /**
     * Returns a shared route's markers, newest first, using the first coordinate pair.
     */
    public static ArrayList<MarkerBean> getSharedMarkers(long sid){
        ArrayList<MarkerBean> result = new ArrayList<>();
        Cursor rs = database.query("tShareRouteMarker",
                new String[]{BaseColumns._ID,
                        "lat0",
                        "lng0", "title",
                        "color", "makeTime"},
                "sid=" + String.valueOf(sid),
                null, null, null, " makeTime DESC ");
        while (rs.moveToNext()) {
            result.add(new MarkerBean(rs.getLong(0), rs.getDouble(1), rs.getDouble(2),
                    rs.getString(3), rs.getInt(4), rs.getLong(5)));
        }
        rs.close();
        return result;
    }
    /**
     * Returns a shared route's photos in take-time order. The second constructor argument is
     * always 0.
     */
    public static ArrayList<PhotoBean> getSharedPhotos(long sid){
        ArrayList<PhotoBean> result = new ArrayList<>();
        Cursor rs = database.query("tShareRoutePhoto",
                new String[]{BaseColumns._ID,
                        "lat",
                        "lng", "path",
                        "takeTime"}, "sid=" + String.valueOf(sid), null,
                null, null, " takeTime ASC");
        while (rs.moveToNext()) {
            result.add(new PhotoBean(rs.getLong(0), 0,
                    rs.getDouble(1), rs.getDouble(2), rs.getString(3),
                    rs.getLong(4)));
        }
        rs.close();
        return result;
    }

    /**
     * Replaces the whole group table with the given list. Every existing row is deleted first, and
     * each group gets the current time as makeTime. A failed insert is logged and the loop carries
     * on. Callers that need all-or-nothing behaviour can wrap this in beginTransaction and
     * endTransaction.
     */
    public static void saveGroups(List<GroupBean> groups) {
        int i=database.delete("tBusGroup", null, null);
        Log.d("BusRoutes", "delete group:"+String.valueOf(i));
        for(GroupBean group:groups) {
            ContentValues values = new ContentValues();
            values.put("sgid", group.getSgid());
            values.put("groupName", group.getGroupName());
            values.put("groupNo", group.getGroupNo());
            values.put("pwd", group.getPassword());
            values.put("byAid", group.getAid());
            values.put("myName", group.getMyName());
            values.put("makeTime", System.currentTimeMillis());
            try {
                database.insertWithOnConflict("tBusGroup", BaseColumns._ID, values, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (SQLException se) {
                Log.e("BusRoutes", "Exception of saveGroup:" + se.toString());
            }
        }
    }
}

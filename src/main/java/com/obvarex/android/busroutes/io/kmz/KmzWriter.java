/*
 * Exports the route currently selected in MyApplication as a KMZ archive: a zip that holds a KML
 * document named doc.kml, followed by the photos taken inside the route's time window under
 * images/. Construction either opens a file in the busroutes directory, named after the route and
 * its start time, or wraps a stream the caller supplies. startWriting then runs a WriteKmzTask on
 * a one-thread executor. The task builds the KML through the shared writer field, using markers
 * and location fixes that BusRouteDatabase returns for the window, then copies each photo and
 * reports progress to the launching activity. The writer and zipStream fields are shared between
 * the task and the KML helpers, so the helpers work only after writeArchive has created writer.
 */
package com.obvarex.android.busroutes.io.kmz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.BusRouteDatabase;
import com.obvarex.android.busroutes.MyApplication;
import com.obvarex.android.busroutes.R;
import com.obvarex.android.busroutes.RoutePhotoActivity2;
import com.obvarex.android.busroutes.util.TimeFormat;
import com.obvarex.android.busroutes.bean.LocationBean;
import com.obvarex.android.busroutes.bean.MarkerBean;
import com.obvarex.android.busroutes.bean.PhotoBean;
import com.obvarex.android.busroutes.entrance.RouteListActivity;
import com.obvarex.android.busroutes.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.busroutes.record.MainActivity4;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each instance writes a single archive, because writeArchive closes zipStream at the end and
 * nothing in the class reopens it.
 */
public final class KmzWriter {

    //文件管理参数
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * The trailing slash lets the constructor append buildFileName's result directly to form a
     * full path.
     */
    private static final String busRoutesDir = externalStorageDir + "/busroutes/";

    private Activity activity;//活动
    private BusRouteDatabase dataSource;//数据库
    private boolean writeToFile;//是否写入文件
    private FileOutputStream fileStream;//文件流
    /**
     * Wraps either fileStream or the caller's stream, and stays null if the file constructor
     * cannot open its file.
     */
    public ZipOutputStream zipStream;//zip流
    /**
     * Stays null until writeArchive creates it over zipStream. writePlacemark, writeIconStyle,
     * writeSchemaField and the final flush in writeKml use it without a null check, so they must
     * run only after it is set.
     */
    public PrintWriter writer;

    public String filePath;//路径
    private ProgressDialog progressDialog;//进度条
    private int routeId;//路书编号
    private String routeName;//路线名
    public ContentResolver contentResolver;
    /**
     * These bounds select the markers, location fixes and photos that go into the archive;
     * startTime also dates the file name.
     */
    public long startTime;
    public long endTime;
    private ArrayList<Integer> pendingIds = new ArrayList<Integer>();
    private ArrayList<Integer> queuedIds = new ArrayList<Integer>();
    private ArrayList<Integer> retainedIds = new ArrayList<Integer>();

    //Constructor
    public KmzWriter(Activity a, BusRouteDatabase db) {
        // The route fields are read from MyApplication.selectedRoute at this point, so the export
        // reflects the route selected at construction, not when writing starts. They must be set
        // before buildFileName runs below, because it reads routeName and startTime.
        activity = a;
        contentResolver = activity.getContentResolver();
        dataSource = db;
        writeToFile = true;
        progressDialog = null;
        routeId = MyApplication.currentRouteId;
        routeName = MyApplication.selectedRoute.getRouteName();
        startTime = MyApplication.selectedRoute.getStartTime();
        endTime = MyApplication.selectedRoute.getEndTime();

        //在文件系统中写入kmz文件
        File sd = new File(busRoutesDir);
        // mkdir's result is ignored; if the directory cannot be made, opening the stream below
        // fails and takes the toast path.
        if (!sd.exists()) {//如果不存在busroutes目录，则自动生成busroutes目录
            sd.mkdir();
        }

        // For a route named Line5 this gives the busroutes directory, then Line5_, fourteen digits
        // of the start time, and .kmz. Exporting the same route again yields the same name, and
        // FileOutputStream truncates the earlier file.
        filePath = busRoutesDir + buildFileName();//带有时间戳的文件路径
        Log.d("BusRoutes", "kmz path=" + filePath);
        try {
            //建立新文件，并打开文件输出流
            fileStream = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {//如果文件没有找到，提示一个消息框
            Toast.makeText(activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            // Returning here leaves zipStream null. startWriting checks for this, so no task is
            // started for a file that could not be opened.
            return;
        }

        zipStream = new ZipOutputStream(fileStream);
    }

    //Constructor that writes to the given OutputStream rather than to a file.
    public KmzWriter(Activity a, BusRouteDatabase db, OutputStream stream) {
        // This form creates no directory and does not set routeId.
        activity = a;
        contentResolver =  activity.getContentResolver();
        dataSource = db;
        writeToFile = false;
        progressDialog = null;
        routeName = MyApplication.selectedRoute.getRouteName();
        startTime = MyApplication.selectedRoute.getStartTime();
        endTime = MyApplication.selectedRoute.getEndTime();

        // Here filePath is only a file name. Within this class it appears only as the prefix of
        // progress messages.
        filePath = buildFileName();//获得文件名
        // When writeArchive closes the zip stream at the end, the caller's stream is closed with
        // it, as ZipOutputStream.close closes the stream it wraps.
        zipStream = new ZipOutputStream(stream);//构建ZIP输出流
    }





    //开始写入文件
    public final void startWriting() {
        if (zipStream == null) return; // the constructor could not open the file and has said so
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();//阻塞队列
        //创建线程池
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);

        WriteKmzTask writeKmzTask = new WriteKmzTask();//创建新任务
        // AsyncTask delivers onProgressUpdate and onPostExecute on the main thread, so those
        // callbacks can touch the activity's views while writeArchive runs on the worker thread.
        writeKmzTask.executeOnExecutor(executor);//在线程池中运行新任务
        executor.shutdown(); // the thread ends once the task has run
    }






    //内部类：写入KMZ文件的异步任务
    final class WriteKmzTask extends AsyncTask<String, String, String> {

        @Override
        protected final String doInBackground(String... kmzPaths) {//在后台执行写入
            Log.d("BusRoutes", "WriteKmzTask-doInBackground()------");
            // The result string is always empty and onPostExecute ignores it. Success or failure
            // is visible only through the progress messages.
            writeArchive();
            return "";
        }

        @Override
        protected final void onProgressUpdate(String... message) {//更新进度条的显示
            Log.d("BusRoutes", "KmzWriter-onProgressUpdate():" + message[0]);
            Log.d("BusRoutes", message[0]);
            // Each message goes to the first matching activity type; any other activity only sees
            // it in the log. A SyncAndRestoreActivity that is also a MainActivity4 receives
            // nothing.
            if (activity instanceof RouteListActivity) {
                ((RouteListActivity) activity).showProgress(message[0]);
            } else if (activity instanceof RoutePhotoActivity2) {
                ((RoutePhotoActivity2) activity).showProgress(message[0]);
            } else if (!(activity instanceof MainActivity4) && activity instanceof SyncAndRestoreActivity) {
                ((SyncAndRestoreActivity) activity).setProgressText(message[0], "");
            }
        }

        @Override
        protected final void onPostExecute(String dummy) {//在结束后
            // This runs after failures as well, since writeArchive never lets an exception escape.
            // SyncAndRestoreActivity gets no final call beyond its last progress text.
            if (activity instanceof RouteListActivity) {
                ((RouteListActivity) activity).hideProgress();
            } else if (activity instanceof RoutePhotoActivity2) {
                ((RoutePhotoActivity2) activity).completeProgress();
            }
        }

        //写入归档文件的具体方法
        private String writeArchive() {
            try {
                // The order is fixed: doc.kml is written first as the archive's first entry, and
                // the photos follow it.
                publishProgress(filePath + "\nwrite kmz file---");

                ZipEntry entry = new ZipEntry("doc.kml");//新zip条目
                zipStream.putNextEntry(entry);
                writer = new PrintWriter(zipStream);
                writeKml();
                // PrintWriter swallows IOExceptions, so checkError is the only way a failed KML
                // write surfaces. It also flushes the writer before the entry is closed.
                if (writer.checkError()) throw new IOException("unable to write doc.kml");
                zipStream.closeEntry();

                //将图片添加到zip文件中
                Log.d("BusRoutes", "begin to write photo files ");
                // A null list is treated as having no photos, and the archive is then finished
                // with doc.kml alone.
                ArrayList<PhotoBean> photoList = AppUtils.queryPhotosByDate(contentResolver, startTime, endTime);
                if (photoList != null) {
                    int count = photoList.size();
                    Log.d("BusRoutes", "photo count=" + count);
                    for (int i = 0; i < count; i++) {
                        String path = photoList.get(i).getPath();
                        publishProgress(filePath + "\nwrite photo: " + (i + 1) + "-" + count);
                        // The first photo that fails throws, which ends the loop and skips the
                        // remaining photos. The catch below reports the error, and the archive is
                        // still closed with the entries already written. A second photo with the
                        // same base name makes ZipOutputStream throw a ZipException, which takes
                        // the same path.
                        addPhotoToZip(zipStream, path);
                    }
                } else {
                    Log.d("BusRoutes", "No photoes!----");
                }

                publishProgress(filePath + "\nDone.");
            } catch (IOException ioe) {//主要任务一致没有做完，报错，退出
                ioe.printStackTrace();
                Log.e("BusRoutes", "IO Exception when writing kmz file", ioe);
                publishProgress(filePath + "\n" + ioe);
            } finally {
                //返回之前结束
                if (zipStream != null) {
                    try {
                        // Closing writes the zip's central directory; an archive that is never
                        // closed here would not be readable as a zip.
                        zipStream.close();//关闭输出流
                    } catch (IOException ioe) {//关闭的时候就会报错
                        Log.e("BusRoutes", "unable to close kmz output stream.");
                        publishProgress(filePath + "\n" + ioe);
                    }
                }
                // 任何异常都在此结束，不再向外抛出
                return "";
            }
        }
    }







    // 写入KML文件的方法
    public final void writeKml() {
        // The sections are written in a fixed order: header, styles and schema, then a markers
        // folder, then a tracks folder, then the closing tags. Each folder is written only when
        // its query returns rows.
        Log.d("BusRoutes", "Now begin to write kml in kmz file---");

        String trackName = routeName;

        // 1.写入文件头
        if (writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
            writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
            writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
            writer.println("<Document>");

            writer.println("<open>1</open>");
            writer.println("<visibility>1</visibility>");
            writer.println("<name>" + TimeFormat.escapeXml(trackName) + "</name>");
            writer.println("<atom:author><atom:name>" + TimeFormat.escapeXml("Created by My Tracks from Jordan Smith") + "</atom:name></atom:author>");
            // Write styles
            writer.println("<Style id=\"track\">");
            writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
            writer.println("<IconStyle>");
            writer.println("<scale>1.3</scale>");
            writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>");
            writer.println("</IconStyle>");
            writer.println("</Style>");
            // The ids defined here are the targets of the styleUrl values that writePlacemark and
            // the tour placemark emit, such as #start, #end, #waypoint and #track.
            writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
            writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
            writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
            writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);

            //Write schema
            writer.println("<Schema id=\"schema\">");
            writeSchemaField("power", activity.getString(R.string.description_sensor_power));
            writeSchemaField("cadence", activity.getString(R.string.description_sensor_cadence));
            writeSchemaField("heart_rate", activity.getString(R.string.description_sensor_heart_rate));
            writer.println("</Schema>");
        } else {
            Log.e("BusRoutes", "printWriter == null");
        }


        Log.d("BusRoutes", "1. header finished---");

        // 写入标注的地点/位置
        List<MarkerBean> markerList = BusRouteDatabase.getMarkers(startTime, endTime);//查询标记列表
        int markersNumber = markerList.size();
        // When the window holds no markers, no folder is written at all, instead of an empty one.
        if (markersNumber > 0) {
            startFolder(activity.getString(R.string.markers));// Write markers folder
            for (int i = 0; i < markerList.size(); i++) {
                MarkerBean m = markerList.get(i);
                // The empty category makes writeExtendedData emit nothing. Coordinates are
                // narrowed to float, which keeps about seven significant digits.
                writePlacemark(m.getTitle(), "", "", "waypoint", (float) m.getLatitude(), (float) m.getLongitude(), m.getMakeTime());
            }
            endFolder();//结束标记文件夹
        }

        Log.d("BusRoutes", "2. markers finished---");

        //写入数据库中的行程信息
        List<LocationBean> locationList = BusRouteDatabase.getLocationBeans(startTime, endTime);//获取locationarray

        // 创建行程
        int locationsNumber = locationList.size();
        // The start placemark uses the first fix and the end placemark uses the last. With a
        // single fix, both sit on the same point.
        if (locationsNumber > 0) {
            startFolder(activity.getString(R.string.tracks));// Write tracks folder

            LocationBean startLocationBean = locationList.get(0);
            float slatitude = (float) startLocationBean.getLatitude();//利用getlatitude方法得到纬度
            float slongitude = (float) startLocationBean.getLongitude();//利用得到经度
            float salti = (float) startLocationBean.getAltitude();//利用得到海拔
            long stime = startLocationBean.getLocationTime();//利用得到位置时间

            // 写入行程信息
            if (writer != null) {
                writePlacemark(activity.getString(R.string.marker_route_start), "", "", "start", slatitude, slongitude, stime);
                writer.println("<Placemark id=\"tour\">");
                writer.println("<name>" + TimeFormat.escapeXml(trackName) + "</name>");
                writer.println("<description></description>");
                writer.println("<styleUrl>#track</styleUrl>");
                writer.println("<gx:MultiTrack>");
                writer.println("<altitudeMode>absolute</altitudeMode>");
                writer.println("<gx:interpolate>0</gx:interpolate>");
            }
            // Write locationList
            if (writer != null) {
                writer.println("<gx:Track>");
            }
            // Write when
            for (int i = 0; i < locationsNumber; i++) {
                LocationBean locationObj = locationList.get(i);
                long pointTime = locationObj.getLocationTime();
                if (writer != null) {
                    writer.println("<when>" + TimeFormat.formatTimestamp(pointTime) + "</when>");
                }
            }
            // Write location
            for (int i = 0; i < locationsNumber; i++) {
                LocationBean locationBeanObj = locationList.get(i);
                float latitude = (float) locationBeanObj.getLatitude();
                float longitude = (float) locationBeanObj.getLongitude();
                float altitude = (float) locationBeanObj.getAltitude();
                if (writer != null) {
                    // gx:coord takes longitude, latitude and altitude separated by spaces. The
                    // Point in writePlacemark instead uses longitude,latitude with a comma and no
                    // altitude.
                    writer.println("<gx:coord>" + longitude + " " + latitude + " " + altitude + "</gx:coord>");
                }
            }
            if (writer != null) {
                writer.println("</gx:Track>");
            }

            LocationBean endLocationBean = locationList.get(locationsNumber - 1);
            float elatitude = (float) endLocationBean.getLatitude();
            float elongitude = (float) endLocationBean.getLongitude();
            float ealti = (float) endLocationBean.getAltitude();
            long etime = endLocationBean.getLocationTime();
            if (writer != null) {
                writer.println("</gx:MultiTrack>");
                writer.println("</Placemark>");
                writePlacemark(activity.getString(R.string.marker_route_end), "", "", "end", elatitude, elongitude, etime);
            }

            endFolder();//结束行程文件夹
        }
        Log.d("BusRoutes", "3. locations finished---");


        if (writer != null) {
            writer.println("</Document>");
            writer.println("</kml>");
        }

        // Pushes any buffered text into the doc.kml entry before writeArchive checks for errors
        // and closes that entry.
        writer.flush();

        Log.d("BusRoutes", "End of writing kml in kmz.---");

    }

    //开始一个文件夹

    private void startFolder(String folderName) {
        if (writer != null) {
            writer.println("<Folder><name>" + TimeFormat.escapeXml(folderName) + "</name>");
            writer.println("<open>1</open>");
        }
    }

    //结束文件夹Folder

    private void endFolder() {
        if (writer != null) {
            writer.println("</Folder>");
        }
    }

    //填写地点/标记的方法
    private void writePlacemark(String name, String category, String description, String iconId, float latitude, float longitude, long time) {
        // Every placemark carries a TimeStamp and a Point. The name and description are
        // XML-escaped, while iconId is inserted as given and must match a style id written in the
        // header.
        writer.println("<Placemark>");
        writer.println("<name>" + TimeFormat.escapeXml(name) + "</name>");
        writer.println("<description>" + TimeFormat.escapeXml(description) + "</description>");
        writer.println("<TimeStamp><when>" + TimeFormat.formatTimestamp(time) + "</when></TimeStamp>");
        writer.println("<styleUrl>#" + iconId + "</styleUrl>");
        writeExtendedData(category);
        writer.println("<Point>");
        writer.println("<coordinates>" + String.valueOf(longitude) + "," + String.valueOf(latitude) + "</coordinates>");
        writer.println("</Point>");
        writer.println("</Placemark>");
    }

    //写入扩展数据

    private void writeExtendedData(String category) {
        // A null or empty category writes no ExtendedData block.
        if (category != null && !category.equals("")) {
            writer.println("<ExtendedData>");
            writer.println("<Data name=\"type\"><value>" + TimeFormat.escapeXml(category) + "</value></Data>");
            writer.println("</ExtendedData>");
        }
    }

    //将图标形式写入KML文件中

    private void writeIconStyle(String id, String href, int hotX, int hotY) {
        // id and href are inserted without escaping, so callers must pass text that is already
        // valid inside an XML attribute or element; writeKml passes only constants.
        this.writer.println("<Style id=\"" + id + "\"><IconStyle>");
        this.writer.println("<scale>1.3</scale>");
        this.writer.println("<Icon><href>" + href + "</href></Icon>");
        this.writer.println("<hotSpot x=\"" + hotX + "\" y=\"" + hotY + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
        this.writer.println("</IconStyle></Style>");
    }

    //写入schema字段

    private void writeSchemaField(String name, String displayName) {
        this.writer.println("<gx:SimpleArrayField name=\"" + name + "\" type=\"int\">");
        this.writer.println("<displayName>" + TimeFormat.escapeXml(displayName) + "</displayName>");
        this.writer.println("</gx:SimpleArrayField>");
    }

    //创建KMZ文件名

    private String buildFileName() {
        // startTime is read as epoch milliseconds and formatted in the default locale and time
        // zone, at a resolution of one second.
        Date date = new Date(startTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String timeString = simpleDateFormat.format(date);//timeString是后面的时间后缀
        return routeName + timeString + ".kmz";
    }







    // Write photos

    public static void addPhotoToZip(ZipOutputStream zipStream, String srcPath) throws IOException {
        // Being static, it can add a photo to any open zip stream, not only this writer's. It
        // throws on failure instead of skipping the photo.
        Log.d("BusRoutes", "begin to write photo to kmz:" + srcPath);

        FileInputStream fis = null;
        byte[] buffer = new byte[8192];
        int len;
        File file = new File(srcPath);
        // Only the base name is kept: a path ending in /DCIM/a.jpg becomes images/a.jpg. If the
        // path has no separator, lastIndexOf returns -1, so the whole path is used as the name.
        String dstPath = "images" + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);//获取zip中用来表示路径的名字
        ZipEntry ze = new ZipEntry(dstPath);//建立新的项目对象
        // The entry is added before the file is opened. A missing or unreadable photo is passed on
        // to the caller, so the archive is not taken as written.
        zipStream.putNextEntry(ze);//添加项目

        try {
            fis = new FileInputStream(file);//打开新输入流
            // read returns -1 at end of file. Only len bytes are written each time, so a short
            // final read does not copy stale buffer contents.
            while ((len = fis.read(buffer)) != -1) {
                zipStream.write(buffer, 0, len);  //将文件内容写入zip文件
            }
        } catch (FileNotFoundException fnfe) {
            Log.e("BusRoutes", "File not found:" + srcPath, fnfe);
            throw fnfe;
        } catch (IOException ioe) {
            Log.e("BusRoutes", "IOException", ioe);
            throw ioe;
        } finally {
            // The input file is closed whether or not the copy succeeded. If close itself throws,
            // its exception replaces any one already in flight.
            if (fis != null) fis.close();//关闭输入流
        }
        // Runs only when the whole photo was copied.
        zipStream.closeEntry();//关闭加入条目
        Log.d("BusRoutes", "end to write photo----.");
    }
}

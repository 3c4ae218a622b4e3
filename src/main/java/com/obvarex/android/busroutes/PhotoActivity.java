/*
 * Full-screen viewer for the photos taken between two times, with a horizontal strip of tappable
 * thumbnails and delete support. onCreate reads start time, end time and starting index from a
 * three-element long extra. Each onResume queries the media store again, rebuilds the strip and
 * shows the chosen photo. currentIndex is shared state: showPhoto sets it, and swipes, thumbnail
 * taps, delete and Back read it. Each thumbnail's view ID is its list position plus idOffset, so
 * findViewById maps an index to its frame. Back hands currentIndex to the caller with result code
 * 10.
 */
package com.obvarex.android.busroutes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.busroutes.bean.PhotoBean;

import java.sql.Timestamp;
import java.util.ArrayList;

public class PhotoActivity extends Activity implements View.OnClickListener, View.OnTouchListener, ViewSwitcher.ViewFactory {

	private Context context;
	private Resources resources;
	private ContentResolver contentResolver;
	/**
	 * Position in photos of the displayed photo; -1 until showPhoto runs or when the query returns
	 * nothing.
	 */
	int currentIndex;
	private ArrayList<PhotoBean> photos;
	/**
	 * Mirrors photos.size() and is decremented on each delete; while it is 0 the delete button
	 * does nothing.
	 */
	private int photoCount;
	private long startTime, endTime;
	private int initialIndex, backgroundColor;
	private ImageSwitcher photoSwitcher;
	private FirebaseAnalytics analytics;
	/**
	 * thumbMargin is taken off galleryHeight to size thumbnails inside their square frames, and
	 * idOffset shifts IDs so that position 3 gets ID 10003.
	 */
	final int thumbMargin = 36, idOffset = 10000;
	private int galleryHeight, thumbSize;
	private HorizontalScrollView galleryScroll;
	private LinearLayout galleryLayout;
	/**
	 * Frame currently painted white; repainted to backgroundColor when another frame is
	 * highlighted.
	 */
	private View selectedView;
	private float touchDownX; // coordinate when touch motion starts
	final float scaleFactor = 0.66f;	// scale factor
	/**
	 * Shared by every showPhoto call; only inSampleSize is ever set on it.
	 */
	final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private TextView timeText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		Log.d("BusRoutes", "Photo:onCreate()-----");

		context = this;
		analytics = FirebaseAnalytics.getInstance(this);
		resources = getResources();
		contentResolver = getContentResolver();
		backgroundColor = resources.getColor(R.color.photoBackgroundColor);
		galleryHeight = resources.getDimensionPixelSize(R.dimen.gallery_height);
		// If gallery_height resolved to 200 px, frames would be 200 px square with 164 px
		// thumbnails, leaving an 18 px border each side.
		thumbSize = galleryHeight - thumbMargin;

		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.ivDelete).setOnClickListener(this);
		galleryScroll = (HorizontalScrollView) findViewById(R.id.hsGallery);
		galleryLayout = (LinearLayout) findViewById(R.id.llGallery);
		timeText = (TextView)findViewById(R.id.tvPhotoTime);
		photoSwitcher = (ImageSwitcher) findViewById(R.id.isPhoto);	// need setFactory
		photoSwitcher.setFactory(this);
		photoSwitcher.setOnTouchListener(this);

		Intent i = getIntent();
		long[] params = i.getLongArrayExtra("com.obvarex.android.busroutes.photoParams");
		// The extra must be exactly {startTime, endTime, index}. finish() only schedules closing,
		// so onCreate runs on and the fallback values keep the fields set.
		if (params == null || params.length != 3) {
			finish();			// finish self if no photo parameters passed
			startTime = Timestamp.valueOf("2015-03-01 00:00:01.000000001").getTime();
			endTime = Timestamp.valueOf("2015-03-09 00:00:01.000000001").getTime();
			initialIndex = 1;
		} else {
			startTime = params[0];
			endTime = params[1];
			initialIndex = (int) params[2];
		}
		currentIndex = -1;	// index is set in showPhoto()
	}

	public void onResume(){
		super.onResume();
		// Logs a resume_photo event with the device id and current time on every resume.
		Bundle bundle = new Bundle();
		bundle.putString("aid", AppUtils.getDeviceId(context));
		bundle.putLong("time", System.currentTimeMillis());
		analytics.logEvent("resume_photo", bundle);
		Log.d("BusRoutes", "Photo:onResume()-----");
		// Re-queried each resume so changes made elsewhere while paused are picked up.
		photos = AppUtils.queryPhotosByDate(contentResolver, startTime, endTime);
		// With no query result nothing is loaded, and delete returns early because photoCount is
		// 0. Thumbnails left from before a pause go, so none can be tapped.
		if(photos == null){
			photoCount = 0;
			galleryLayout.removeAllViews();
			currentIndex = -1;
			return;
		}

		photoCount = photos.size();
		loadThumbnails();	// findViewById(); set OnClickListener for each imageview
		// An initialIndex past the list (photos deleted while paused) shows the last photo.
		showPhoto(Math.min(initialIndex, photoCount - 1));	// showPhoto() 两个功能：1.initiate currentIndex并set, 2.show photo
		/*----------to highlight, scroll the gallery---------*/
		highlightView(findViewById(idOffset + currentIndex));
		// Frames are square, so each position is one galleryHeight wide; index 4 scrolls 3 ×
		// galleryHeight right.
		if(currentIndex > 1) {
			Log.d("BusRoutes", "----scrollBy:" + currentIndex + ":" + ((currentIndex - 1) * galleryHeight));
			galleryScroll.scrollBy((currentIndex - 1) * galleryHeight, 0);	// scroll to center the current photo (considering padding)
		} else {
			Log.d("BusRoutes", "----currentPhotoIndex:" + currentIndex);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	public void onStop(){
		super.onStop();
		Log.d("BusRoutes", "Photo:onStop()-----");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack: {
			Intent i = new Intent();
			// currentIndex may be -1 here if no photo was ever shown.
			i.putExtra("com.obvarex.android.busroutes.photoIndex", currentIndex);
			setResult(10, i);  	// set result and return
			finish();
			break;
		}
		case R.id.ivDelete: {
			if (photoCount <= 0) return;
			new AlertDialog.Builder(context)
				.setMessage(R.string.delete_photo_hint)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the media-store row whose _id matches the current photo; the
							// result is the number of rows deleted.
							int result = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, " _id=" + photos.get(currentIndex).getId(), null);
							if (result > 0) {
								ToastUtils.showToast(context, getString(R.string.delete_photo_ok));

								photoCount--;
								photos.remove(currentIndex);
								photoSwitcher.setImageDrawable(null);
								galleryLayout.removeView(findViewById(currentIndex + idOffset));
								selectedView = null; // view would be removed, reset this variable

								// 1.for循环重新设置gallery图片的view id, 用于有在某点delete后可以继续点击其它位置查看其它照片
								for (int id = currentIndex + 1; id < photoCount + 1; id++) {
									int fromId = id+idOffset, toId = fromId-1;
									findViewById(fromId).setId(toId);
									Log.d("BusRoutes", "-----from:" + fromId + " to:" + toId);
								}

								// After deleting the last photo the new last one is shown;
								// otherwise the next photo has moved into the same index.
								if (currentIndex >= photoCount) currentIndex--;
								Log.d("BusRoutes", "------current photo:" + currentIndex + "/" + photoCount);
								if (photoCount > 0) {
									showPhoto(currentIndex);
									highlightView(findViewById(currentIndex + idOffset));
								} else {
									// With no photos left the switcher was already cleared above,
									// so only the time text remains to blank.
									timeText.setText("");
								}
							} else {
								ToastUtils.showToast(context, getString(R.string.delete_photo_failed));
							}
						}
					}
				).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).create().show();
			break;
		}
		default:
			break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent e){
		int action = e.getAction();
		switch(action) {
			// Only the start x is kept; the swipe direction is decided on release.
			case MotionEvent.ACTION_DOWN: touchDownX = e.getX();
				break;
			case MotionEvent.ACTION_UP: {
				float currentX = e.getX();  // x: current x
				// Release further right shows the previous photo, further left the next, each
				// bounded by the list ends. The strip scrolls one frame in the same direction. An
				// unchanged x does nothing.
				if(currentX > touchDownX && currentIndex > 0) {	// pointing right
					showPhoto(currentIndex-1);	// 1.显示图片 (内部框, highlight 内部边框)
					highlightView(findViewById(currentIndex + idOffset));	// 2.highlight 选中的缩略图（缩略图底纹改变）
					galleryScroll.scrollBy(-galleryHeight, 0);	// 3.滚动到正确位置
				}
				if(currentX < touchDownX && currentIndex < photoCount - 1) {
					showPhoto(currentIndex+1);
					highlightView(findViewById(currentIndex + idOffset));
					galleryScroll.scrollBy(galleryHeight, 0);
				}
				break;
			}
			default: break;
		}
		// Returning true consumes ACTION_DOWN, which is needed for ACTION_UP to reach this
		// listener.
		return true;
	}

	@Override
	public View makeView() { // ImageSwitcher
		ImageView iv = new ImageView(context);
		iv.setBackgroundColor(backgroundColor); //gray background
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return iv;
	}

	private void loadThumbnails(){
		// Cleared first so each resume rebuilds the strip instead of appending duplicates.
		galleryLayout.removeAllViews();
		int i = 0, zoomScale;
		for(i = 0; i < photos.size(); i++ ){
			String path = photos.get(i).getPath();
			int orientation = photos.get(i).getOrientation();
			int width = thumbSize, height = thumbSize;  // 需要zoom的大小
			BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
			tmpOptions.inJustDecodeBounds = true;   //只是为了读取源尺寸
			BitmapFactory.decodeFile(path, tmpOptions);
			int oriHeight = tmpOptions.outHeight, oriWidth = tmpOptions.outWidth;    //原始尺寸
			// Sampling follows the shorter side: a 4000×3000 landscape with 164 px thumbnails
			// gives round(3000/164) = 18.
			if (oriHeight <= height && oriWidth <= width) {  //如果原始尺寸小于需要的尺寸，不放大
				zoomScale = 1;
			} else if (oriWidth > oriHeight){
				zoomScale = Math.round((float) oriHeight / height);
			} else {
				zoomScale = Math.round((float) oriWidth / width);
			}
			// scale starter from given path
			tmpOptions.inSampleSize = zoomScale;
			tmpOptions.inJustDecodeBounds = false;
			Bitmap b = BitmapFactory.decodeFile(path, tmpOptions);
			// The stored orientation is applied as a rotation in degrees so thumbnails appear
			// upright.
			if(orientation != 0){
				Matrix matrix = new Matrix();
				matrix.setRotate(orientation);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}

			ImageView iv = new ImageView(context);
			iv.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageBitmap(b);

			LinearLayout thumbFrame = new LinearLayout(context);    // thumbFrame is needed because original ImageViews cannot set white background
			// The frame is galleryHeight square; the margin around the smaller image shows the
			// frame background, which highlightView turns white.
			thumbFrame.setLayoutParams(new ViewGroup.LayoutParams(galleryHeight, galleryHeight));
			thumbFrame.setGravity(Gravity.CENTER);
			thumbFrame.addView(iv);
			thumbFrame.setId(i + idOffset);   // set view ID as magic number=position+10000 (because int ID cannot be negative)

			thumbFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("BusRoutes", "----clicked photo:" + (v.getId() - idOffset));
					// The index is derived from the ID at tap time, so IDs renumbered after a
					// delete still map correctly; tapping the shown photo does nothing.
					if ((v.getId() - idOffset) != currentIndex) {
						highlightView(v);
						showPhoto(v.getId() - idOffset);
					}
				}
			});

			galleryLayout.addView(thumbFrame);
		}
		galleryScroll.scrollTo(60, 0);
	}

	/**
	 * Keeps at most one frame highlighted; a null argument clears the old highlight and leaves
	 * none.
	 */
	private void highlightView(View v){
		if(selectedView != null) {
			selectedView.setBackgroundColor(backgroundColor);
		}
		selectedView = v;
		if (v != null) {
			v.setBackgroundColor(Color.WHITE);
		}
	}

	private void showPhoto(int index){
		PhotoBean photo = photos.get(index);
		String path = photo.getPath();
		int orientation = photo.getOrientation();

		timeText.setText(AppUtils.formatTimestamp(photo.getTakeTime(), 16));

		// Decodes the main photo at a quarter of its width and height.
		decodeOptions.inSampleSize = 4;
		Bitmap b = BitmapFactory.decodeFile(path, decodeOptions);

		if (orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(orientation);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		}

		// setup animation
		if (index < currentIndex) {
			photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
			photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
		} else if (index > currentIndex) {
			photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
			photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
		}

		photoSwitcher.setImageDrawable(new BitmapDrawable(resources, b));
		photoSwitcher.setBackgroundResource(R.color.white);
		currentIndex = index;	// remember the photo being shown
	}

}

/*
 * Displays a bitmap, delivered directly or as a Picasso Target, and lets the user drag it with one
 * finger and pinch-zoom with two. onTouchEvent only records the gesture in shared fields (mode,
 * drag deltas, scale, scaleStep, focus point) and calls invalidate; onDraw then rebuilds the
 * matrix from those fields and writes back the new offset and scaled image size, which the next
 * touch uses for its edge checks. Mode 1 fits the image to the view, 4 drags, 2 and 3 zoom in and
 * out. The fit needs viewWidth and viewHeight, so a layout pass must run before the first useful
 * draw.
 */
package com.obvarex.android.busroutes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ZoomImageView extends View implements Target {

    private Bitmap bitmap;
   
    /**
     * Reset and rebuilt in every drawing branch except the default one, which reuses the last
     * matrix.
     */
    private Matrix matrix = new Matrix();
    /**
     * -1 in both coordinates marks that no drag is in progress, so the next move starts from its
     * own position.
     */
    private float lastTouchX = -1;
    private float lastTouchY = -1;
    private int viewWidth;
    private int viewHeight;
    /**
     * On-screen size of the image at the current scale, kept in step with offsetX and offsetY by
     * onDraw.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Top-left corner of the drawn image in view pixels; it is zero or negative when the image
     * overflows the view.
     */
    private float offsetX;
    private float offsetY;
    private float focusX;
    private float focusY;
    private float scale;
    /**
     * Scale that fits the whole image in the view; zooming is held between this and four times it.
     */
    private float minScale;
    private double lastSpacing;
    /**
     * Starts at 1 so the first draw fits the image.
     */
    private int mode = 1;
    private float deltaX;
    private float deltaY;
    /**
     * Ratio of the new to the previous finger spacing, used by onDraw to scale the offset around
     * the focus point.
     */
    private float scaleStep;

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        mode = 1; // a new bitmap is fitted to the view afresh, whatever was dragged or zoomed before
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            // Sizes are captured only when the layout changes; until then both stay 0.
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // At the minimum scale the parent may intercept touch events; when zoomed in the parent shall NOT intercept them.
        if(scale == minScale) {
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // capture touch spacing to indicate zoom in or zoom out
                if (event.getPointerCount() == 2) {
                    lastSpacing = getPointerSpacing(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            // MOVE event only fired when finger move, so if the user finger doesn't move, onDraw won't be called by invalidate().
                if (event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();

                    // The first move after a reset yields a zero delta instead of jumping from a
                    // stale position.
                    if (lastTouchX == -1 && lastTouchY == -1) {
                        lastTouchX = x;
                        lastTouchY = y;
                    }

                    mode = 4;
                    // A move that would pass an edge is dropped whole, not cut to the edge. With a
                    // 1000-pixel view, a 1500-pixel image at offset -400 and a 200-pixel drag
                    // left, the new offset -600 gives 1000 + 600 = 1600 > 1500, so deltaX becomes
                    // 0.
                    deltaX = x - lastTouchX;
                    deltaY = y - lastTouchY;
                    
                    if(offsetX + deltaX > 0) { // when dragging image to right, do not allow image's left boundary to go right further than screen
                        deltaX = 0;
                    } else if (viewWidth-(offsetX + deltaX) > imageWidth) { // when dragging image to left, do not allow image's right boundary to go left to much
                        deltaX = 0;
                    }
                    if(offsetY + deltaY > 0) { // when dragging image to down, do not allow image's top boundary to go down further than screen
                        deltaY = 0;
                    } else if (viewHeight-(offsetY + deltaY) > imageHeight) { // when dragging image to up, do not allow image's bottom boundary to go up too much
                        deltaY = 0;
                    }
                    invalidate();
                    lastTouchX = x;
                    lastTouchY = y;

                }else if (event.getPointerCount() == 2) {  // zooming
                    float x1 = event.getX(0);
                    float y1 = event.getY(0);
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);
                    focusX = (x1 + x2) / 2;
                    focusY = (y1 + y2) / 2;
                    double spacing = getPointerSpacing(event);
                    // Equal spacing counts as zooming out.
                    if(spacing > lastSpacing) {
                        mode = 2;
                    } else {
                        mode = 3;
                    }

                    if((mode == 2 && scale < minScale*4) ||
                        (mode == 3 && scale > minScale)) {
                            // zoom in, up to 4 times the minimum scale
                            // OR 
                            // zoom out, down to the minimum scale (whole image fits the view).
                        scaleStep = (float) (spacing / lastSpacing);
                        // For example, with minScale 0.5, scale 1.8 and spacing rising from 200 to
                        // 250, scaleStep is 1.25 and scale becomes 2.25, which is clamped to 2.0.
                        scale *= scaleStep;
                        if(scale > minScale*4) {
                            scale = minScale*4;
                        } else if (scale < minScale) {
                            scale = minScale;
                        }
                        invalidate();
                        // Spacing is advanced only when a step was applied, so at a scale limit
                        // later steps are measured from the last applied spacing.
                        lastSpacing = spacing;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the last finger ends the drag so the next touch starts fresh.
                lastTouchX = -1;
                lastTouchY = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted, so 2 means one finger remains;
                // resetting stops its next move from jumping.
                if (event.getPointerCount() == 2) {
                    lastTouchX = -1;
                    lastTouchY = -1;
                }
                break;
        }

        return true;
    }

    @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) { // nothing to draw until a bitmap is set
                return;
            }
            switch (mode) {
                case 1:
                    if(bitmap == null) break;
                    // Fitting discards any earlier drag or zoom and sets scale, minScale and the
                    // offsets anew.
                    matrix.reset();
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    // An image that fits both ways is shown at natural size and centred, so
                    // minScale is 1 and zoom tops out at four times natural size.
                    if(bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
                        float translateX = (viewWidth - bitmap.getWidth()) / 2f;
                        float translateY = (viewHeight - bitmap.getHeight()) / 2f;
                        matrix.postTranslate(translateX, translateY);
                        offsetX = translateX;
                        offsetY = translateY;
                        minScale = 1;
                        scale = 1;
                        imageWidth = bitmapWidth;
                        imageHeight = bitmapHeight;
                    } else {
                        // The side with the larger overflow in pixels is fitted. A 2160 by 1000
                        // bitmap in a 1080 by 1920 view overflows 1080 wide against -920 tall, so
                        // the ratio is 0.5, the height becomes 500 and translateY is (1920 - 500)
                        // / 2 = 710.
                        if(bitmapWidth - viewWidth > bitmapHeight - viewHeight) {
                            // Image wider than screen. so we scale image width to the screen width, and translateY it to the middle of screen.
                            float ratio = viewWidth / (bitmapWidth*1f);
                            matrix.postScale(ratio, ratio);
                            float translateY = (viewHeight - (bitmapHeight * ratio)) / 2f;
                            matrix.postTranslate(0, translateY);
                            offsetY = translateY;
                            scale = minScale = ratio;
                        } else {
                            // Image higher than screen. so we scale image height to the screen height, and translateX it to the center of screen.
                            float ratio = viewHeight / (bitmapHeight*1f);
                            matrix.postScale(ratio, ratio);
                            float translateX = (viewWidth - (bitmapWidth * ratio)) / 2f;
                            matrix.postTranslate(translateX, 0);
                            offsetX = translateX;
                            scale = minScale = ratio;
                        }
                        // These scaled sizes are what the drag edge checks compare against.
                        imageWidth = bitmapWidth * minScale;
                        imageHeight = bitmapHeight * minScale;
                    }
                    canvas.drawBitmap(bitmap, matrix, null);
                    break;
                case 4: 
                    matrix.reset();
                    // Scaling first and then translating keeps the offset in view pixels; the
                    // offset is saved here, so each delta takes effect when this branch draws.
                    float newTranslateX = offsetX + deltaX;
                    float newTranslateY = offsetY + deltaY;
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(newTranslateX, newTranslateY);
                    offsetX = newTranslateX;
                    offsetY = newTranslateY;
                    canvas.drawBitmap(bitmap, matrix, null);
                    break;
                case 2:
                case 3:
                    matrix.reset();
                    matrix.postScale(scale, scale);
                    float width = bitmap.getWidth() * scale;
                    float height = bitmap.getHeight() * scale;
                    float x = 0;
                    float y = 0;
                    // imageWidth still holds the size before this zoom step, so an image that was
                    // narrower than the view stays centred horizontally.
                    if(imageWidth < viewWidth) {
                        x = (viewWidth - width) / 2;
                    } else {
                        // With offset -200, focus 500 and scaleStep 1.25, x = -250 + 500 × (-0.25)
                        // = -375: the image point 700 pixels from the left edge scales to 875 and
                        // stays under x = 500. The clamp below then stops either edge from moving
                        // inside the view.
                        x = offsetX * scaleStep + focusX * (1 - scaleStep);  
                        /* scaleStep keeps the image under the focus point while zooming:
                        the offset is scaled proportionally around the focus point.*/

                        if (x > 0) {
                            x = 0;
                        } else if (viewWidth - x > width){
                            x = viewWidth - width;
                        }
                    }
                    if(imageHeight < viewHeight) {
                        y = (viewHeight - height) / 2;
                    } else {
                        y = offsetY * scaleStep + focusY * (1 - scaleStep);   
                        if (y > 0) {
                            y = 0;
                        } else if (viewHeight - y > height){
                            y = viewHeight - height;
                        }
                    }

                    matrix.postTranslate(x, y);
                    offsetX = x;
                    offsetY = y;
                    // Saving the zoomed size and offset here lets later drags and zooms clamp
                    // against the new bounds.
                    imageWidth = width;
                    imageHeight = height;

                    canvas.drawBitmap(bitmap, matrix, null);
                    break;
                default: 
                    canvas.drawBitmap(bitmap, matrix, null);
            }

        }

    /**
     * 计算两点之间的距离
     */
    private static double getPointerSpacing(MotionEvent event) {
        // Callers check for two pointers, since index 1 must exist; a dx of 30 and a dy of 40 give
        // 50.
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    @Override
	public final void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
		// Going through setImageBitmap means each loaded bitmap is fitted afresh.
		setImageBitmap(bm);
		
	}
	@Override
	public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
		Log.e("BusRoutes", "bitmap failed---", e);
	}
	@Override
	public final void onPrepareLoad(Drawable placeHolderDrawable) {
	}
	@Override
	public boolean equals(Object obj) {
		// Equality compares this view's bitmap hash with the other object's hashCode, so a view
		// with no bitmap equals nothing and hashes to -1.
		if (bitmap==null || obj==null) 
		{
			return false;
		} 
		return bitmap.hashCode()==obj.hashCode();
	}
	@Override
	public int hashCode() {
		if (bitmap==null) 
		{
			return -1;
		} 
		return bitmap.hashCode();
	}
}

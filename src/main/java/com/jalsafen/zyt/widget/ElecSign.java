/*
 * Captures a hand-drawn signature: touches become smoothed paths, each finished stroke is painted
 * into an off-screen bitmap, and the result can be exported whole or cropped to the touched area.
 * onMeasure records the view size. The first onDraw builds the bitmap at that size and paints the
 * center or hint text. The first touch-down then clears it and leaves only the hint. While a
 * finger is down the live path is drawn over the bitmap and is committed on release, and moves
 * also track a bounding box and whether the hint text was crossed.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.AppLog;

public class ElecSign extends View {
    
    /**
     * Number of strokes whose release point lay more than 80 px from their touch-down point on
     * either axis; callers may reset it with setStrokeCount.
     */
    private int strokeCount;
    public static boolean signFlag = false;
    private Context context;
    private Bitmap bitmap;
    private Canvas canvas;
    private Path path;
    private Paint bitmapPaint;
    private Paint strokePaint;
    /**
     * Set by any move event and reset by clear; reported by hasDrawn.
     */
    private boolean drawn = false;
    /**
     * True until the first touch-down, which clears the bitmap once, replacing the center text
     * drawn by init with the hint text.
     */
    private boolean needsInit = true;
    private float lastX, lastY;
    private float downX, downY;
    private int viewWidth, viewHeight;
    /**
     * Hint text position and size as laid out by init; textY is the baseline, so the text box
     * spans textY - textHeight to textY vertically.
     */
    private float textX, textY;
    private float textHeight, textWidth;
    private TextPaint centerPaint;
    private String centerText;
    private TextPaint hintPaint = null;
    private String hintText;
    private boolean canCrop = true;
    /**
     * Bounding box of move samples, where 0 means not yet set; clear resets all four to 0.
     */
    private float minX,maxX,minY,maxY;
    private float density;
    
    private boolean textTouched = false;
    private int centerTextSize;
    
    
    public ElecSign(Context context){
    	super(context);
    	this.context = context;
    	this.strokeCount = 0;
    	hintText = "";
    	hintPaint = new TextPaint();
    }
    
    /**
     * Reads attribute indexes 0 to 5 as center text, center color, center size, hint text, hint
     * color and hint size. A missing text becomes an empty string, and a size of 0 or less falls
     * back to 40 or 20 pixels.
     */
    public ElecSign(Context context,AttributeSet attrs) {
         super(context,attrs);
         this.context = context;
         this.strokeCount = 0;
         Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	 DisplayMetrics dm = new DisplayMetrics();
    	 display.getMetrics(dm);
    	 density = dm.density;
    	 com.jalsafen.utils.AppLog.debug("density--"+density);
    	 TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.esHintView);
         	centerText = attributes.getString(0);
         	centerText = centerText == null ? "" : centerText.toString();
         	centerPaint = new TextPaint();
         	centerPaint.setAntiAlias(true);
         	centerPaint.setColor(attributes.getColor(1, 0XFFFEFEFE));
         	centerTextSize = attributes.getDimensionPixelOffset(2, 40);
         	if(centerTextSize > 0){
         	     centerPaint.setTextSize(centerTextSize);
              } else 
         	              centerPaint.setTextSize(40);
         	hintText = attributes.getString(3);
         	hintText = hintText == null ? "" : hintText.toString();
         	hintPaint = new TextPaint();
         	hintPaint.setAntiAlias(true);
         	hintPaint.setColor(attributes.getColor(4, 0XFFFFFFFF));
         	int hintTextSize = attributes.getDimensionPixelOffset(5, 20);
         	if(hintTextSize > 0){
         	    hintPaint.setTextSize(hintTextSize);
               } else 
         	    hintPaint.setTextSize(20);
         	attributes.recycle();
    }

    /**
     * Starts a new live path at the touch point; the down point itself is not added to the
     * bounding box, only later move samples are.
     */
    private void beginStroke(float x, float y) {        
        if (needsInit) {
            needsInit = false;
            this.clear();
        }
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

	/**
	 * Needs nonzero viewWidth and viewHeight from onMeasure, since the bitmap is created at that
	 * size. The hint is centered horizontally with its baseline at half the view height. When
	 * center text is set only it is painted here, otherwise the hint is.
	 */
	private void init(Context context) {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(getResources().getColor(R.color.black));    

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(5);
        bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawARGB(0,0,0,0);
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        Rect hinBound = new Rect();
        hintPaint.getTextBounds(hintText, 0, hintText.length(), hinBound);
        textHeight = hinBound.height();
        textWidth = hinBound.width();
        textX = (float) ((viewWidth - textWidth) / 2);
        textY = (float) (viewHeight / 2);
        if(!TextUtils.isEmpty(centerText)){
            Rect bound = new Rect();
            centerPaint.getTextBounds(centerText, 0, centerText.length(), bound);
            float textx = (float)((viewWidth - bound.width()) / 2 );
            float texty = (float) (viewHeight / 2);
            canvas.drawText(centerText, textx, texty, centerPaint);
        } else if(!TextUtils.isEmpty(hintText)) {
            canvas.drawText(hintText, textX, textY, hintPaint);
        }
    }
    
    /**
     * An EXACTLY spec gives the spec size; any other mode keeps the view's current width, which is
     * 0 before the first layout.
     */
    private int measureWidth(int widthMeasureSpec) {
        int perferred = 0;

        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);

        if(specMode == MeasureSpec.EXACTLY) {
            perferred = specSize;
        } else {
            perferred = super.getWidth();
        }
        return perferred;
    }

    /**
     * Adds a quadratic segment whose control point is the last accepted point and whose end is the
     * midpoint to the new one, which rounds corners. Example: last (10,10), new (20,14): dx is 10,
     * so the curve ends at (15,12) and (20,14) becomes the last point. Moves under 4 px on both
     * axes add nothing to the path but still update the bounds and drawn.
     */
    private void extendStroke(float x, float y) {
        updateBounds(x, y);
        checkTextTouched(x,y);
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if(dx>=4 || dy>=4) {
	        this.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	        lastX = x;
	        lastY = y;
        }
        drawn = true;
    }
    /**
     * Same rule as measureWidth, applied to the height.
     */
    private int measureHeight(int heightMeasureSpec) {
        int perferred = 0;

        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if(specMode == MeasureSpec.EXACTLY) {
            perferred = specSize;
        } else {
            perferred = super.getHeight();
        }
        return perferred;
    }
    /**
     * Sets textTouched once a sample lies strictly inside the hint text box; it stays set until
     * clear.
     */
    private void checkTextTouched(float x,float y){
        if(textX <x &&  x< textX+textWidth) {
        	if(textY - textHeight < y && y < textY) {
        		textTouched = true;
        	}
        }
    }

    /**
     * Each bound takes the sample when it is still 0 or when the sample extends it; e.g. with minX
     * at 0, x = 40 gives 40, then x = 25 gives 25.
     */
    private void updateBounds(float x, float y) {
        minX = (minX == 0) ? x : (minX > x) ? x : minX;
        maxX = (maxX == 0 || maxX < x) ? x : maxX;
        minY = (minY == 0) ? y : (minY > y) ? y : minY;
        maxY = (maxY == 0 || maxY < y) ? y : maxY;
    }


    /**
     * Closes the path at the last accepted point rather than the release point, paints it into the
     * bitmap, then resets it so onDraw stops drawing it live.
     */
    private void endStroke() {
        this.path.lineTo(lastX, lastY);
        this.canvas.drawPath(this.path, strokePaint);
        this.path.reset();
        com.jalsafen.utils.AppLog.debug("("+minX+","+minY+")-("+maxX+","+maxY+")");
    }
    
    public int getStrokeCount(){
    	return strokeCount;
    }
    
    /**
     * Snapshots the view through its drawing cache, so the white fill from onDraw is included.
     * Caching is enabled and the cache background made transparent for the call, then both
     * settings are restored. Returns null when no cache can be built.
     */
    public Bitmap exportBitmap(boolean crop) {
        Bitmap bitmap = null;
        this.clearFocus();
        this.setPressed(false);
        boolean willNotCache = this.willNotCacheDrawing();
        this.setWillNotCacheDrawing(false);
        int color = this.getDrawingCacheBackgroundColor();
        this.setDrawingCacheBackgroundColor(0x00000000);
        // A cache built with a non-transparent background is discarded so it is rebuilt with the
        // transparent one.
        if(color != 0) {
            this.destroyDrawingCache();
        }
        this.buildDrawingCache();
        Bitmap cacheBmp = this.getDrawingCache();
        if(cacheBmp == null) {
            return null;
        }
        // The bounding box grows by 5 px on each side and is clipped to the view. Example: minX
        // 100, maxX 318, view width 320: lx = 95, width = 218 + 10 = 228, and 95 + 228 = 323 > 320
        // cuts the width to 225.
        if(crop && canCrop) {
        	int lx = (int)minX-5, ly = (int)minY-5;
        	if(lx <= 0) lx = 0;
        	if(lx > viewWidth) lx = viewWidth;
        	if(ly <= 0) ly = 0;
        	if(ly > viewHeight) ly = viewHeight;
        	int width = (int)(maxX-minX) + 10;
        	if(lx + width > viewWidth) {
        		width = viewWidth - lx; 
        	}
        	int height = (int)(maxY - minY) + 10;
        	if(ly + height > viewHeight) {
        		height = viewHeight -ly;
        	}
        	bitmap = Bitmap.createBitmap(cacheBmp,lx,ly,width,height);
        }else {
        	bitmap = Bitmap.createBitmap(cacheBmp);
        }
        this.destroyDrawingCache();
        this.setWillNotCacheDrawing(willNotCache);
        this.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }
    public void setStrokeCount(int count){
    	this.strokeCount = count;
    }
    
    public void setHintText(String hintText) {
        this.hintText = hintText;
    }
	public boolean hasDrawn() {
	    return drawn;
    }
    
    public boolean isTextTouched() {
    	return textTouched;
    }
    
    /**
     * Wipes the bitmap to transparent, redraws only the hint text, and resets drawn, textTouched
     * and the bounds. Requires init to have run, since it paints on the bitmap's canvas.
     */
    public void clear() {
        this.drawn = false;
        this.canCrop = true;
        this.textTouched = false;
        this.minX = this.minY = this.maxX = this.maxY = 0;
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.canvas.drawPaint(clearPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        if(!TextUtils.isEmpty(hintText)) {
        	canvas.drawText(hintText, textX, textY, hintPaint);
        } 
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// The bitmap is built lazily here because the view size is only known after onMeasure.
    	if(bitmap == null)
    		init(context);
    	// White goes down first so the transparent bitmap shows on white, then the committed
    	// strokes, then the stroke in progress.
    	canvas.drawColor(0xFFFFFFFF);
		canvas.drawBitmap(bitmap, 0, 0,this.bitmapPaint);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = measureWidth(widthMeasureSpec);
        viewHeight = measureHeight(heightMeasureSpec);            
        AppLog.debug("viewWidth:"+viewWidth);
        AppLog.debug("viewHeight:"+viewHeight);
        this.setMeasuredDimension(viewWidth, viewHeight);    
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps this view receiving the move and up events of the
        // gesture.
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:                
            	downX = x;
            	downY = y;
            	this.beginStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                this.extendStroke(x, y);                
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            	// Example: down at (50,50), up at (100,140): dy is 90 > 80, so the stroke counts;
            	// taps and short marks do not.
            	if(Math.abs(x-downX)>80 || Math.abs(y-downY)>80)
            	{
            	     strokeCount++;
            	}
            	this.endStroke();
                invalidate();
                break;
        }
        return true;
    }
}

/*
 * Draws a pill-shaped track with a slider whose width is musicTime/maxTime of the view and lets
 * the user drag the slider along it. The slider's left edge is kept as a committed pixel offset,
 * startX, plus an uncommitted drag offset, deviationX, that ACTION_UP or ACTION_CANCEL folds in.
 * Each draw converts the current edge back to a start time and notifies the listener only when
 * that time changes. Call setMaxTime before setMusicTime and setStartTime, since both clamp
 * against the current maxTime.
 */
package com.syvivel.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvivel.common.R;
import com.syvivel.common.impl.OnIntListener;
import com.syvivel.common.utils.ColorUtils;

public class DragBar extends View {
    /**
     * Total time mapped onto the full view width; zero disables drawing and dragging.
     */
    private int maxTime = 100;
    /**
     * 显示长度，按比例，只显示这么多的时间
     */
    private int musicTime = maxTime;
    private int startX;
    /**
     * Last start time reported or set, compared in callbackStartTime so the listener isn't called
     * twice for the same value.
     */
    private int startTime = 0;
    private float touchX;
    /**
     * Offset of a drag in progress, relative to startX, and zero whenever no drag is active.
     */
    private int deviationX;
    private OnIntListener onStartTimeListener;
    /**
     * 背景颜色
     */
    private int bgColor = Color.LTGRAY;
    /**
     * 被选择的颜色
     */
    private int sliderColor = ColorUtils.getColor(R.color.app_title_color);
    private int sliderStrokeColor = Color.WHITE;
    private boolean isDrag = true;

    public DragBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DragBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also guards the divisions by maxTime and width below.
        if(getWidth() == 0 || getHeight() == 0 || maxTime == 0){
            return;
        }
        //在绘制的时候才生效
        int drawX = startX + deviationX;
        Paint backPaint = new Paint();
        backPaint.setColor(bgColor);
        RectF backRectF = new RectF();
        backRectF.left  = 0;
        backRectF.top = 0;
        backRectF.right = getWidth();
        backRectF.bottom = getHeight();
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(backRectF, getHeight() / 2, getHeight() / 2, backPaint);

        Paint forePaint = new Paint();
        forePaint.setColor(sliderColor);
        RectF foreRectF = new RectF();
        foreRectF.left  = drawX;
        foreRectF.top = 0;
        // Width is multiplied before dividing to keep integer precision: musicTime 30, maxTime 100
        // and width 500 give a 150 px slider.
        foreRectF.right = drawX + musicTime * getWidth() / maxTime;
        foreRectF.bottom = getHeight();
        canvas.drawRoundRect(foreRectF, getHeight() / 2, getHeight() / 2, forePaint);

        Paint strokePaint = new Paint();
        strokePaint.setColor(sliderStrokeColor);
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);
        RectF strokeRectF = new RectF();
        strokeRectF.left  = drawX;
        strokeRectF.top = 0;
        strokeRectF.right = drawX + musicTime * getWidth() / maxTime;
        strokeRectF.bottom = getHeight();
        canvas.drawRoundRect(strokeRectF, getHeight() / 2, getHeight() / 2, strokePaint);

        // Runs on every draw, and ACTION_MOVE invalidates, so the listener follows the slider live
        // during a drag.
        callbackStartTime(drawX, getWidth());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the slider already covers the whole track there is no room to move, but events are
        // still consumed.
        if(maxTime == musicTime || maxTime == 0){
            return true;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                deviationX = (int) (event.getX() - touchX);
                if((startX + deviationX) < 0){
                    deviationX = 0 - startX;
                }
                // The right limit keeps the slider's end inside the track: width 500, maxTime 100
                // and musicTime 30 allow a left edge of at most 350 px.
                if((startX + deviationX) > getWidth() * (maxTime - musicTime) / maxTime){
                    deviationX = getWidth() * (maxTime - musicTime) / maxTime - startX;
                }
                invalidate();
                break;
            // A cancelled drag is committed the same way as a release, including the clamp, and
            // not rolled back.
            case MotionEvent.ACTION_CANCEL:
                deviationX = (int) (event.getX() - touchX);
                startX += deviationX;
                if(startX < 0){
                    startX = 0;
                }
                if(startX > getWidth() * (maxTime - musicTime) / maxTime){
                    startX = getWidth() * (maxTime - musicTime) / maxTime;
                }
                deviationX = 0;
                touchX = 0;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                deviationX = (int) (event.getX() - touchX);
                startX += deviationX;
                if(startX < 0){
                    startX = 0;
                }
                if(startX > getWidth() * (maxTime - musicTime) / maxTime){
                    startX = getWidth() * (maxTime - musicTime) / maxTime;
                }
                deviationX = 0;
                touchX = 0;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 获取开始时间
     * @param startX 当前开始X位置
     * @param width 组件宽度
     */
    private void callbackStartTime(int startX, int width){
        // Integer division floors: startX 175 px on a 500 px view with maxTime 100 gives 35.
        int startTime = startX * maxTime / width;
        if(startTime != this.startTime){
            this.startTime = startTime;
            if(onStartTimeListener != null){
                onStartTimeListener.callback(startTime);
            }
        }
    }

    /**
     * startX and musicTime are not recomputed here, so the slider keeps its pixel position under
     * the new scale.
     */
    public void setMaxTime(int time){
        this.maxTime = time;
        invalidate();
    }

    public void setMusicTime(int time) {
        // Capped at maxTime so the slider is never wider than the track.
        this.musicTime = time > maxTime ? maxTime : time;
        invalidate();
    }

    /**
     * Clamps so that start plus musicTime doesn't exceed maxTime: maxTime 100, musicTime 30 and a
     * request of 90 give 70, which is startX 350 px at width 500. Before layout the width is 0, so
     * startX becomes 0. Storing startTime here keeps the next draw from reporting the same value
     * back to the listener.
     */
    public void setStartTime(int startTime){
        if(startTime > (maxTime - musicTime)){
            startTime = maxTime - musicTime;
        }
        if(maxTime != 0){
            startX = getWidth() * startTime / maxTime;
        }
        this.startTime = startTime;
        invalidate();
    }

    public void setOnStartTimeListener(OnIntListener onStartTimeListener) {
        this.onStartTimeListener = onStartTimeListener;
    }
}

/*
 * Draws a scrollable, zoomable 24-hour time ruler whose window of MAX_STEP_NUM divisions, each
 * mStepSec seconds wide, starts at mStartSec, with mCurPos at the time under the red center
 * marker. drawDegreeOnCanvas paints everything into the offscreen mBufferBitmap and calls
 * drawScale for the DatePeriodBean record periods, the ticks and the labels; onDraw only copies
 * that bitmap. onTouch sends multi-pointer events to a ScaleGestureDetector that changes mStepSec,
 * and all other events to a GestureDetector whose scroll moves mStartSec. When the finger lifts,
 * the listener gets the date and the center time, and SetCurPos pushes the window forward unless a
 * scroll is under way.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import object.p2pipcam.bean.DatePeriodBean;

public class TimeAxisView extends View implements View.OnTouchListener
{

    private final String TAG = "TimeAxisView";
    private Paint paint;
    private Path path;
    private Paint keduPaint;
    private ArrayList<Rect> mAreaList = new ArrayList<>();
    private int mArea[];
    private boolean isEditable = false;
    private Paint bgPaint;
    private Bitmap bgbm;
    private int mXSize;
    private int mYSize;
    private Canvas cacheCanvas;
    private Paint cachePaint;
    private Bitmap cacheBitmap;
    private Bitmap mSnapshot;
    private Bitmap mBufferBitmap;
    private Canvas mBufferCanvas;
    /**
     * Seconds since midnight of the time under the center marker. init replaces the noon default
     * with the current local time, and scrolling and zooming keep it equal to mStartSec plus
     * MAX_STEP_NUM/2 divisions.
     */
    private int mCurPos = 12*60*60;
    /**
     * Seconds per division. With 20 divisions the default 360 spans 7200 s, two hours, across the
     * width; zooming keeps it between 5 and 3600.
     */
    private int mStepSec = 60 * 6;
    /**
     * Number of divisions across the view. Each is getWidth()/MAX_STEP_NUM pixels, for example 54
     * px on a 1080 px wide view.
     */
    private static final int MAX_STEP_NUM = 20;
    /**
     * init replaces this with today's date. drawScale paints its three period lists.
     */
    private DatePeriodBean mDatePeriodBean = new DatePeriodBean(2020, 2, 16);
    /**
     * Seconds since midnight at the left edge. Scrolling lets it fall to -10*mStepSec, so 0:00 can
     * reach the center marker, and rise to 86400 - 10*mStepSec, so 24:00 can.
     */
    private int mStartSec;
    /**
     * Set by onScroll and cleared on the next ACTION_DOWN or ACTION_UP. While it is set, SetCurPos
     * ignores updates, so they do not move the axis under the finger.
     */
    private boolean mScrolling = false;
    /**
     * Tick lengths in pixels. drawScale resets them on each draw: longLen to a quarter of the
     * height and shortLen to half of that.
     */
    private int shortLen = 20;
    private int longLen = 40;
    private int mYear;
    private int mMonth;


    public TimeAxisView( Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TimeAxisView( Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeAxisView( Context context) {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        keduPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        keduPaint.setStrokeWidth(3.0f);
        keduPaint.setColor(Color.parseColor("#969696"));
        keduPaint.setStyle(Paint.Style.STROKE);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStrokeWidth(3.0f);
        bgPaint.setColor(Color.parseColor("#ffffffff"));
        bgPaint.setStyle(Paint.Style.STROKE);
        mGestureDetector = new GestureDetector(context, mOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, mSimpleOnScaleGestureListener);

        // These three values only feed the log line; the axis takes local time from Calendar
        // below.
        long msec = System.currentTimeMillis();
        long sec = msec / 1000;
        long datesecOffset = sec%86400;
        Log.d(TAG, "msec:"+msec+" nowsec:"+sec+" datesecOffset:"+datesecOffset);

        Calendar cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        Log.d(TAG, "time:"+String.format("%d:%02d:%02d", h,m,s));

        // Calendar.MONTH is zero-based, so 1 is added to store January as 1.
        mDatePeriodBean = new DatePeriodBean(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        // Local time of day in seconds; 14:05:30 gives 14*3600+5*60+30 = 50730.
        mCurPos = cal.get(Calendar.HOUR_OF_DAY)*60*60+cal.get(Calendar.MINUTE)*60+cal.get(Calendar.SECOND);
        // At startup the window is kept within 0..86400. With the default 360 s step the half span
        // is 3600 s, so before 1:00 or after 23:00 mCurPos moves to the time at the center marker.
        if(mCurPos >= mStepSec*MAX_STEP_NUM/2)
        {
            // At 23:30, 86400-84600 = 1800 is under 3600, so the window is pinned to end at 24:00:
            // mStartSec becomes 79200 and the center 82800.
            if((86400-mCurPos) >= (mStepSec*MAX_STEP_NUM/2))
                mStartSec = mCurPos - (mStepSec*MAX_STEP_NUM/2);
            else
                mStartSec  = 86400-mStepSec*MAX_STEP_NUM;
        }
        else
            mStartSec = 0;
        // At 14:05:30, mStartSec is 50730-3600 = 47130 and mCurPos stays 50730.
        mCurPos = mStartSec + mStepSec*MAX_STEP_NUM/2;
    }

    /**
     * Swaps the bean without repainting; call RedrawAllPeriod afterwards to show its periods.
     */
    public void SetDatePeriodBean(DatePeriodBean bean)
    {
        mDatePeriodBean = bean;
    }

    /**
     * Before the first onDraw, mBufferCanvas is null and drawDegreeOnCanvas does nothing; the
     * first onDraw then paints the current state.
     */
    public void RedrawAllPeriod(){
        drawDegreeOnCanvas(mBufferCanvas);
        invalidate();
    }

    public int GetCurPeriodDate(){
        return mDatePeriodBean.GetDateNum();
    }

    /**
     * Repaints the buffer but does not invalidate, so the period reaches the screen at the next
     * invalidate, such as RedrawAllPeriod, a scroll or a zoom.
     */
    public void AddCommonRecordTimePeriod(int startSec , int endSec){
        mDatePeriodBean.AddCommonRecordTimePeriod(startSec, endSec);
        drawDegreeOnCanvas(mBufferCanvas);
    }

    /**
     * Same pattern as AddCommonRecordTimePeriod, through the bean's sound-alarm method.
     */
    public void AddSoundAlarmRecordTimePeriod(int startSec , int endSec){
        mDatePeriodBean.AddSoundAlarmRecordTimePeriod(startSec, endSec);
        drawDegreeOnCanvas(mBufferCanvas);
    }

    public void AddMoveAlarmRecordTimePeriod(int startSec , int endSec){
        mDatePeriodBean.AddMoveAlarmRecordTimePeriod(startSec, endSec);
        drawDegreeOnCanvas(mBufferCanvas);
    }

    /**
     * onScaleBegin sets it, and it is cleared after the first zoom step, so one pinch changes
     * mStepSec by one step at most, however far the fingers move.
     */
    private boolean mScaleValid = false;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * While null, the end of a touch is not reported.
     */
    private OnTimeAxisViewListener mOnTimeAxisViewListener = null;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A new touch clears a scroll flag left from the last gesture.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mScrolling = false;
        }

        int p = event.getPointerCount();
        Log.e(TAG, "pointcnt:"+p+" -------------------------------------");

        // With two or more pointers, the event goes only to the scale detector, so pinch moves
        // never scroll the axis.
        if(p > 1) {
            return mScaleGestureDetector.onTouchEvent(event);
        }

        // The listener returns true from onDown, so ACTION_DOWN is consumed and the rest of the
        // gesture keeps arriving here.
        boolean consume = mGestureDetector.onTouchEvent(event);

        // Runs on every single-pointer ACTION_UP, taps included. mCurPos 45296 is reported as 12,
        // 34 and 56.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            mScrolling = false;
            if(mOnTimeAxisViewListener!=null) {
                mOnTimeAxisViewListener.OnTimeAxisChanged(
                        mDatePeriodBean.year,
                        mDatePeriodBean.month,
                        mDatePeriodBean.day,
                        mCurPos/(60*60),
                        (mCurPos%(60*60))/60,
                        mCurPos%60
                );
            }
        }
        return consume;
    }

    /**
     * Only onScroll changes state; the other callbacks log and return true or call the base class.
     * onFling moves nothing, so the axis has no fling momentum.
     */
    private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "onSingleTapUp x:"+e.getX()+" y:"+e.getY());

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TAG, "onLongPress");
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TAG, "onScroll distanceX:"+distanceX+" distanceY:"+distanceY);

            mScrolling = true;
            // Pixels per division. distanceX divided by it gives divisions, and times mStepSec
            // gives seconds.
            int width = getWidth()/MAX_STEP_NUM;
            // distanceX is the previous x minus the current x, so dragging left moves to later
            // times. With 54 px and 360 s per division, a 27 px drag adds 180 s; the compound
            // assignment truncates to int.
            mStartSec += (distanceX/width)*mStepSec;
            if(mStartSec < (-10*mStepSec)) {
                mStartSec = (-10*mStepSec);
            }
            // For mStepSec 360 this is 82800.
            int max = 86400-MAX_STEP_NUM*mStepSec/2;
            if(mStartSec > max) {
                mStartSec = max;
            }
            // mBufferCanvas is null before the first onDraw, which then paints the new position.
            if(mBufferCanvas != null) {
                drawDegreeOnCanvas(mBufferCanvas);
                TimeAxisView.this.invalidate();
            }
            // Keeps mCurPos at the center time, so ACTION_UP reports where the marker now points.
            mCurPos=mStartSec+MAX_STEP_NUM*mStepSec/2;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(TAG, "onFling velocityX:"+velocityX+" velocityY:"+velocityY);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d(TAG, "onShowPress");
            super.onShowPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "onDown");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "onDoubleTap");
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.d(TAG, "onDoubleTapEvent");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TAG, "onSingleTapConfirmed");
            return true;
        }
    };

    //比例放大
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener(){
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Above 1 when the fingers spread and below 1 when they pinch. Only the horizontal
            // span affects zoom.
            float xScale = detector.getCurrentSpanX()/detector.getPreviousSpanX();
            float yScale = detector.getCurrentSpanY()/detector.getPreviousSpanY();
            Log.e(TAG, "xFactor = " + xScale + ",yFactor = " + yScale);
            Log.e(TAG, "scaleFactor = " + detector.getScaleFactor());
            Log.e(TAG, "mStepSec:"+mStepSec+" mScaleValid:"+mScaleValid);
            if(mScaleValid && xScale != 1) {
                mScaleValid = false;
                // The step depends on the current scale: 360 gives 300, 120 gives 60 and 40 gives
                // 30, so zoom is coarse when wide and fine when close.
                int step = 30;
                if(mStepSec > 30*60){
                    step=30*60;
                } else if(mStepSec > 10*60){
                    step=10*60;
                } else if(mStepSec > 5*60){
                    step=5*60;
                } else if(mStepSec > 60){
                    step=60;
                } else if(mStepSec > 30){
                    step=30;
                } else if(mStepSec > 10){
                    step=10;
                } else {
                    step=5;
                }

                // This is the time under the center marker, saved before mStepSec changes so the
                // zoom keeps that time centered.
                int centeroffset = mStartSec+10*mStepSec;

                // Spreading zooms in with shorter divisions: 360 - 300 = 60.
                if(xScale > 1) {
                    Log.e(TAG, "----> decrease:"+step);
                    mStepSec-=step;
                } else {
                    Log.e(TAG, "----> increase:"+step);
                    mStepSec+=step;
                    // Zooming out rounds down to a multiple of step: 360 + 300 = 660, and 660 -
                    // 660 % 300 = 600.
                    mStepSec -= (mStepSec%step);
                }

                if(mStartSec < 0) {
                    mStartSec = 0;
                }

                if(mStepSec < 0) {
                    mStepSec = -mStepSec;
                }
                // Zooming in from 5 gives 0, which is raised back to 5; the next check caps the
                // value at 3600.
                if(mStepSec < 5) {
                    mStepSec = 5;
                }
                if(mStepSec > 60*60) {
                    mStepSec = 60*60;
                }
                // Puts the saved center time back at the center at the new scale. A center of
                // 43200 with mStepSec 60 gives mStartSec 42600. mCurPos is not touched, since the
                // center time stays the same.
                mStartSec=centeroffset-10*mStepSec;
                Log.e(TAG, "---> mStepSec:"+mStepSec+" mScaleValid:"+mScaleValid);
                if(mBufferCanvas!= null) {
                    drawDegreeOnCanvas(mBufferCanvas);
                    invalidate();
                }
            }
            // The base class returns false, so the detector does not treat the move as handled and
            // keeps accumulating span changes.
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.e(TAG, "onScaleBegin -------------------------------");
            mScaleValid = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.e(TAG, "onScaleEnd -------------------------------");
            mScaleValid = false;
            super.onScaleEnd(detector);
        }
    };

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the next draw makes the buffer again at the new size
        mBufferBitmap = null;
    }

    private void drawScale( Canvas canvas , int start)
    {
        int width = getWidth()/MAX_STEP_NUM;
        // t is the first multiple of mStepSec after start, and scaleoffset is its x position.
        // Start 39700 with step 360 and width 54 gives t 39960 at x 39. For a negative start,
        // Java's remainder is negative too and the pair still matches: start -3700 gives t -3240
        // at x 69.
        int t = mStepSec+start-start%mStepSec;
        float offset = (float)mStepSec-start%mStepSec;
        offset /= mStepSec;
        offset *= width;
        int scaleoffset = (int)offset;

        longLen = getHeight()/4;
        shortLen = longLen/2;

        Log.d(TAG, "mStepSec:"+mStepSec+" startSec:"+start);

        // Ticks whose time is a multiple of longLenDuration are long and labeled. With mStepSec
        // 360 this is 1800, so every fifth tick, on each half hour, gets a label.
        int longLenDuration = 60;

        if(mStepSec >= 3600) {
            longLenDuration = 3600*6;
        } else if(mStepSec >= 40*60) {
            longLenDuration = 3600*2;
        } else if(mStepSec >= 20*60) {
            longLenDuration = 3600*2;
        } else if(mStepSec >= 10*60) {
            longLenDuration = 3600*1;
        } else if(mStepSec >= 5*60) {
            longLenDuration = 30*60;
        } else if(mStepSec >= 2*60) {
            longLenDuration = 10*60;
        } else if(mStepSec >= 1*60) {
            longLenDuration = 5*60;
        } else if(mStepSec >= 30) {
            longLenDuration = 2*60;
        } else if(mStepSec >= 10) {
            longLenDuration = 1*60;
        } else {
            longLenDuration = 30;
        }
        Log.d(TAG, "longLenDuration:"+longLenDuration);

        {
            // The periods are drawn over the border and marker and under the ticks, in translucent
            // grey, teal and orange for the common, sound-alarm and move-alarm lists.
            Paint commonPaint = new Paint();
            commonPaint.setStrokeWidth(2.0f);
            commonPaint.setColor(0xaaaaaaaa);
            for(DatePeriodBean.TimePeriod period : mDatePeriodBean.mCommonTimePeriodList) {
                // Maps a time of day to x as (time - mStartSec) / span * width. 12:00 with
                // mStartSec 39600 and mStepSec 360 on 1080 px gives 3600/7200*1080 = 540, the
                // center. Parts off the bitmap are clipped.
                float startX = (float)(period.start.hour*3600+period.start.minute*60+period.start.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*getWidth() ;
                float endX = (float)(period.end.hour*3600+period.end.minute*60+period.end.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*getWidth();
                canvas.drawRect((int)startX , 1 , (int)endX , getHeight() - 1, commonPaint);
            }

            commonPaint.setColor(0xaa2ab9b7);
            for(DatePeriodBean.TimePeriod period : mDatePeriodBean.mSoundAlarmTimePeriodList) {
                float startX = (float)(period.start.hour*3600+period.start.minute*60+period.start.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*getWidth() ;
                float endX = (float)(period.end.hour*3600+period.end.minute*60+period.end.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*getWidth();
                canvas.drawRect((int)startX , 1 , (int)endX , getHeight() - 1, commonPaint);
            }

            commonPaint.setColor(0xaaff8000);
            for(DatePeriodBean.TimePeriod period : mDatePeriodBean.mMoveAlarmTimePeriodList) {
                float startX = (float)(period.start.hour*3600+period.start.minute*60+period.start.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*getWidth() ;
                float endX = (float)(period.end.hour*3600+period.end.minute*60+period.end.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*getWidth();
                canvas.drawRect((int)startX , 1 , (int)endX , getHeight() - 1, commonPaint);
            }
        }
        //drawLine
        // 0:00 lies one division left of the first tick: drawn when on screen, at x 1 for start 0.
        if(t == mStepSec && start <= 0) {
            // For start 0, x is 0 and is raised to 1. The label reads 00:00 because t - mStepSec
            // is 0.
            int x = Math.max(1, scaleoffset - width);
            canvas.drawLine(x, 1, x, longLen, keduPaint);
            canvas.drawLine(x, getHeight()-1-longLen, x, getHeight()-1, keduPaint);

            String dateStr;
            // longLenDuration is under 60 only when mStepSec is below 10, the only scale whose
            // labels show seconds.
            if(longLenDuration < 60) {
                int hour = (t-mStepSec)/3600;
                int min = (t-mStepSec)%3600/60;
                int sec = (t-mStepSec)%60;
                dateStr = String.format("%02d:%02d:%02d",hour,min,sec);
            } else {
                dateStr = String.format("%02d:%02d", (t - mStepSec) / 3600, (t - mStepSec) % 3600 / 60);
            }
            Paint dataPaint = new Paint();
            dataPaint.setStrokeWidth(2.0f);//设置空心画笔宽度
            dataPaint.setColor(Color.BLUE);//设置画笔颜色
            dataPaint.setTextSize(width);//设置文字大小
            canvas.drawText(dateStr,x, getHeight()/2+width/2, dataPaint);
        }
        for(int i=0;i<MAX_STEP_NUM;i++)
        {
            // No tick past 24:00, the end of the axis.
            if(t>86400) {//24:00:00
                break;
            }

            // Times before midnight, when start is negative, get no tick but still advance x and
            // t.
            if(t >= 0) {
                if (t % longLenDuration == 0) {
                    canvas.drawLine(scaleoffset, 1, scaleoffset, longLen, keduPaint);
                    canvas.drawLine(scaleoffset, getHeight() - 1 - longLen, scaleoffset, getHeight() - 1, keduPaint);

                    String dateStr;
                    if(longLenDuration < 60) {
                        int hour = t/3600;
                        int min = t%3600/60;
                        int sec = t%60;
                        dateStr = String.format("%d:%02d:%02d",hour,min,sec);
                    } else {
                        dateStr = String.format("%d:%02d", t / 3600, t % 3600 / 60);
                    }
                    Paint dataPaint = new Paint();
                    dataPaint.setStrokeWidth(2.0f);//设置空心画笔宽度
                    dataPaint.setColor(Color.BLUE);//设置画笔颜色
                    dataPaint.setTextSize(width);//设置文字大小
                    // A label starts one division left of its tick and is clamped to 0, so a tick
                    // near the left edge keeps its label on screen.
                    offset = scaleoffset - width;
                    if (offset < 0)
                        offset = 0;
                    canvas.drawText(dateStr, offset, getHeight() / 2 + width / 2, dataPaint);
                } else {
                    canvas.drawLine(scaleoffset, 1, scaleoffset, shortLen, keduPaint);
                    canvas.drawLine(scaleoffset, getHeight() - 1 - shortLen, scaleoffset, getHeight() - 1, keduPaint);
                }
            }
            scaleoffset += width;
            t += mStepSec;
        }
        if(t == mStepSec*MAX_STEP_NUM) {
            int x = getWidth()-1;
            canvas.drawLine(x, 1, x, longLen, keduPaint);
            canvas.drawLine(x, getHeight()-1-longLen, x, getHeight()-1, keduPaint);

            String dateStr;
            if(longLenDuration < 60) {
                int hour = (t-mStepSec)/3600;
                int min = (t-mStepSec)%3600/60;
                int sec = (t-mStepSec)%60;
                dateStr = String.format("%d:%02d:%02d",hour,min,sec);
            } else {
                dateStr = String.format("%d:%02d", (t / 3600), (t % 3600) / 60);
            }
            Paint dataPaint = new Paint();
            dataPaint.setStrokeWidth(2.0f);//设置空心画笔宽度
            dataPaint.setColor(Color.BLUE);//设置画笔颜色
            dataPaint.setTextSize(width);//设置文字大小
            canvas.drawText(dateStr, x-width-width, getHeight()/2+width/2, dataPaint);
        }
    }

    private void drawDegreeOnCanvas(Canvas canvas)
    {
        if(canvas != null) {
            // The buffer is reused between repaints, so it is cleared to transparent first;
            // otherwise old ticks would remain.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            int width = getWidth()/MAX_STEP_NUM;

            // The top and bottom border lines cover only the part of the window between 0:00 and
            // 24:00.
            if(mStartSec >= 0) {
                // x of 24:00. mStartSec 82800 with mStepSec 360 and 54 px divisions gives
                // 3600/360*54 = 540, so the border stops at the center.
                int x = (int) ((float) (86400 - mStartSec) / mStepSec * width);
                if(x >= getWidth()) {
                    canvas.drawLine(0, 1, getWidth(), 1, keduPaint);
                    canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, keduPaint);
                } else {
                    canvas.drawLine(0, 1, x, 1, keduPaint);
                    canvas.drawLine(0, getHeight() - 1, x, getHeight() - 1, keduPaint);
                }
            } else {
                // x of 0:00. mStartSec -1800 gives 1800/360*54 = 270.
                int x = (int)((float)-mStartSec/mStepSec*width);
                canvas.drawLine(x, 1, getWidth(), 1, keduPaint);
                canvas.drawLine(x, getHeight() - 1, getWidth(), getHeight() - 1, keduPaint);
            }

            Paint markerPaint = new Paint();
            markerPaint.setStrokeWidth(2.0f);
            markerPaint.setColor(Color.RED);
            // Red center marker: a triangle at the top, one at the bottom and a line between them.
            // drawScale paints periods and ticks over it afterwards.
            int centerx = getWidth()/2;
            Path markerPath = new Path();
            markerPath.moveTo((centerx-15), 1);
            markerPath.lineTo((centerx+15), 1);
            markerPath.lineTo(centerx, 15);
            // 绘制闭合
            markerPath.setFillType(Path.FillType.WINDING);
            markerPath.close();
            canvas.drawPath(markerPath, markerPaint);
            canvas.drawLine(centerx, 1, centerx, getHeight()-1, markerPaint);

            markerPath.reset();
            markerPath.moveTo((centerx-15), getHeight()-1);
            markerPath.lineTo((centerx+15), getHeight()-1);
            markerPath.lineTo(centerx, getHeight() - 15);
            // 绘制闭合
            markerPath.setFillType(Path.FillType.WINDING);
            markerPath.close();
            canvas.drawPath(markerPath, markerPaint);

            drawScale(canvas, mStartSec);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        {
            // The buffer is created at the size of the first draw, and again after each size change.
            if( mBufferBitmap == null ) {
                mBufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mBufferCanvas = new Canvas(mBufferBitmap);
                drawDegreeOnCanvas(mBufferCanvas);
            }

            if(mBufferBitmap == null) {
                return;
            }
            // This only copies the buffer, so a change shows only after drawDegreeOnCanvas has
            // repainted the buffer.
            canvas.drawBitmap(mBufferBitmap, 0, 0, null);
        }
    }

    public void setOnTimeAxisViewListener(OnTimeAxisViewListener onTimeAxisViewListener)
    {
        this.mOnTimeAxisViewListener = onTimeAxisViewListener;
    }

    /**
     * Moves the window so the center follows sec, seconds since midnight. The call is ignored
     * while scrolling, and times not later than mCurPos are ignored, so this never moves the axis
     * back.
     */
    public void SetCurPos(int sec) {
        if(mScrolling == true)
            return;

        if(sec > mCurPos) {
            int offset = sec - mCurPos;
            // The window shifts by the same amount as the center: going from 43200 to 43210 adds
            // 10 to mStartSec.
            mStartSec+=offset;
            mCurPos = sec;

            // Same upper limit as in onScroll, with 24:00 at the center.
            int max = 86400-MAX_STEP_NUM*mStepSec/2;
            if(mStartSec > max) {
                mStartSec = max;
            }
            if(mBufferCanvas != null) {
                drawDegreeOnCanvas(mBufferCanvas);
                TimeAxisView.this.invalidate();
            }
        }
    }
}

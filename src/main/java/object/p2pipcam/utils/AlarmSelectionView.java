/*
 * An ImageView that shows a background bitmap stretched over the view, a 16 x 12 grid and
 * translucent filled rectangles for marked cells, and lets the user drag out new rectangles while
 * editing is enabled. onSizeChanged stores the size and calls initPlate, which builds an
 * off-screen cache bitmap and paints, picks the background and calls initArea to turn a flat cell
 * array into pixel rectangles in mAreaList. Touch events add snapped rectangles to that list, and
 * getArea turns the list back into cell flags. onDraw repaints everything into the cache bitmap
 * and then copies it to the screen.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorsavik.p2pclient.R;

import java.util.ArrayList;

public class AlarmSelectionView extends ImageView implements View.OnTouchListener
{
    private final String TAG = "AlarmSelectionView";
	private boolean isEditable = false;
	int mPosX = 0;
	int mPosY = 0;
	int mCurPosX;
	int mCurPosY;

	int mLastCurPosX;
	int mLastCurPosY;
	Point defaultStartPoint = new Point(10, 10);
	Point defaultEndPoint = new Point(20, 40);

	private Path path;
	private Paint paint;
	private Bitmap cacheBitmap;
	private ArrayList<Rect> mAreaList = new ArrayList<Rect>();
	private Canvas cacheCanvas;

	private Paint cachePaint;
    /**
     * Row-major cell flags, one per grid cell, where cell (i, j) is at index j * mXSize + i and 1
     * means marked.
     */
    private int[] mArea;

	private Bitmap bgbm;
	private Bitmap mSnapshot;

	private int mXSize;
	private int mYSize;

	int width;
	int height;
	/**
	 * Pixel width and height of one cell, set by initArea from the view size; they stay 0 until
	 * the first layout.
	 */
	int stepX;
	int stepY;

	Point originPoint = new Point();
	Paint bmpPaint = new Paint();

	public AlarmSelectionView(Context context)
	{
		super(context);
	}

    public AlarmSelectionView(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public AlarmSelectionView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
    }

	/**
	 * Builds rectangles from the cell flags and appends them to mAreaList without clearing it, so
	 * callers clear the list first when they rebuild it. A null area keeps the array already held.
	 */
	public void initArea(int xSize, int ySize, int[] area)
	{
		mXSize = xSize;
		mYSize = ySize;

		if (area != null)
		{
			mArea = area;
		}

		// Integer division drops the remainder, so a 650-pixel-wide view gives 40-pixel cells and
		// leaves a 10-pixel margin on the right.
		stepX = width / mXSize;
		stepY = height / mYSize;

		Log.d(TAG, "mArea  area == " + area);
		String areaText = "";
		for (int i = 0; i < mArea.length; i++)
		{
			areaText += " " + mArea[i];
		}
		Log.d(TAG, areaText);

		if (mArea == null || stepX == 0 || stepY == 0)
		{
			return;
		}

		for (int j = 0; j < mYSize; j++)
		{
			for (int i = 0; i < mXSize; i++)
			{
				if (mArea[j * mXSize + i] == 1)
				{

					Rect rect = new Rect();
					rect.left = i * stepX;
					rect.right = (i + 1) * stepX;
					rect.top = j * stepY;
					rect.bottom = (j + 1) * stepY;

					mAreaList.add(rect);

					Log.d(TAG, "i:" + i + " j:" + j);
				}
			}
		}

	}

	/**
	 * Needs width and height to be set already, because the cache bitmap and the cell size are
	 * derived from them.
	 */
	public void initPlate()
	{
		cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		cacheCanvas = new Canvas();
		cachePaint = new Paint();
		path = new Path();
		cacheCanvas.setBitmap(cacheBitmap);

		paint = new Paint(Paint.DITHER_FLAG);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setDither(true);

		cachePaint.setColor(0x8801A112);

		if (mSnapshot != null)
		{
			bgbm = mSnapshot;
		} else
		{
			bgbm = getBitmapFromResources(getContext(),
					R.drawable.new_header_icon);
		}
		// 16 x 12 grid; an existing area is kept when already set
		initArea(16, 12, mArea == null ? new int[16 * 12] : null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int nAction = event.getAction();

		if (!isEditable)
		{
			return true;
		}

		switch (nAction)
		{
			case MotionEvent.ACTION_DOWN:
				mPosX = (int) event.getX();
				// Snaps the press to the top-left corner of its cell plus one pixel, e.g. x = 95
				// with 40-pixel cells gives 81, so later division by stepX still lands in cell 2.
				mPosX = mPosX / stepX;
				mPosX = mPosX * stepX + 1;
				mPosY = (int) event.getY();
				mPosY = mPosY / stepY;
				mPosY = mPosY * stepY + 1;

				return true;
			case MotionEvent.ACTION_MOVE:
				mCurPosX = (int) event.getX();
				mCurPosY = (int) event.getY();
				break;

			case MotionEvent.ACTION_UP:

				mCurPosX = (int) event.getX();
				mCurPosY = (int) event.getY();
				Rect rect = new Rect();
				rect.top = mPosY;
				rect.left = mPosX;
				// Rounds the release point to the nearest grid line: x = 150 gives (150 + 20) / 40
				// = 4, so 160.
				mCurPosY = (mCurPosY + stepY / 2) / stepY;
				mCurPosY = mCurPosY * stepY;
				mCurPosX = (mCurPosX + stepX / 2) / stepX;
				mCurPosX = mCurPosX * stepX;

				rect.bottom = mCurPosY;
				rect.right = mCurPosX;
				mAreaList.add(rect);
				break;

			default:
				break;
		}

		invalidate();
		return true;
	}

	/**
	 * Call after layout, since the image shown by the ImageView is scaled to the current view
	 * size; the unscaled bitmap becomes the background for the cache drawing.
	 */
	public void setImg(Bitmap bm)
	{

		mSnapshot = bm;
		bgbm = bm;
		bm = Bitmap.createScaledBitmap(bm, getWidth(), getHeight(), true);
		setImageBitmap(bm);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (stepX > 0 && stepY > 0)
		{
			// The cells marked at the old size are laid out again at the new one.
			getArea(mArea);
			mAreaList.clear();
		}
		// The new size is stored before initPlate, which reads it.
		height = h;
		width = w;
		initPlate();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (canvas != null)
		{
			// The whole scene is repainted into the cache on every frame, so mAreaList must hold
			// every rectangle that should stay visible.
			drawElement(cacheCanvas);

			canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
			canvas.save();
			canvas.restore();
		}
	}

	public void drawGrid(Canvas canvas)
	{
		int i;
		for (i = 0; i < 16; i++)
		{
			canvas.drawLine((i) * stepX, 0, (i) * stepX, height, paint);
		}

		for (i = 0; i < 12; i++)
		{

			canvas.drawLine(0, (i) * stepY, width, (i) * stepY, paint);

		}
	}

	public static Bitmap getBitmapFromResources(Context context, int id)
	{
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	public void drawElement(Canvas canvas)
	{
		Matrix matrix = new Matrix();
		matrix.postScale((float) canvas.getWidth() / bgbm.getWidth(), (float)canvas.getHeight()/bgbm.getHeight());
		canvas.drawBitmap(bgbm, matrix, null);

		for (Rect r : mAreaList)
		{
			Log.d(TAG, "left:"+r.left+" top:"+r.top+" right:"+r.right+" bottom:"+r.bottom);
			
			canvas.drawRect(r, cachePaint);
		}

		// Also draws the drag in progress; after release this rectangle stays drawn until
		// clearArea resets the four coordinates to 0.
		if (mPosX != 0 || mPosY != 0 || mCurPosX != 0 || mCurPosY != 0)
		{
			canvas.drawRect(mPosX, mPosY, mCurPosX, mCurPosY, cachePaint);
		}

		drawGrid(canvas);
	}

	public void clearArea()
	{
		mCurPosY = 0;
		mCurPosX = 0;
		mPosY = 0;
		mPosX = 0;
		mAreaList.clear();
		invalidate();
	}

	public void enableEditArea(boolean editable)
	{
		isEditable = editable;
	}

	/**
	 * Writes into the caller's array, first zeroing it and then setting 1 for each cell that a
	 * rectangle covers.
	 */
	public void getArea(int[] area)
	{
		if (area == null)
		{
			return;
		}

		for (int i = 0; i < area.length; i++)
		{
			area[i] = 0;
		}

		for (Rect r : mAreaList)
		{

			int begX;
			int endX;

			int begY;
			int endY;

			// Rectangles dragged up or left have their edges swapped here, so each is filled the
			// same way.
			if (r.left < r.right)
			{
				begX = r.left;
				endX = r.right;
			} else
			{
				begX = r.right;
				endX = r.left;
			}

			if (r.top < r.bottom)
			{

				begY = r.top;
				endY = r.bottom;
			} else
			{
				begY = r.bottom;
				endY = r.top;
			}

			// A drag past the view's edge or into the margin beyond the last full cell is cut
			// to the 16 x 12 grid.
			begX = Math.max(begX / stepX, 0);
			begY = Math.max(begY / stepY, 0);

			endX = Math.min(endX / stepX, 16);
			endY = Math.min(endY / stepY, 12);
			// With 40-pixel cells, a rectangle from 81 to 160 fills cells 2 and 3, since the end
			// bound is exclusive.
			for (int j = begY; j < endY; j++)
			{
				for (int i = begX; i < endX; i++)
				{
					area[j * 16 + i] = 1;
				}
			}
		}
	}
}

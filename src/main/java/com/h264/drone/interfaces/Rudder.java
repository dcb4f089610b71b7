/*
 * Draws two on-screen joysticks on a transparent surface placed on top of its window, and turns
 * touches on them into control values for an OnRudderListener. A background thread, started when
 * the surface is created and joined when it is destroyed, redraws the knob bitmaps at p_left and
 * p_right about every 30 ms. onTouchEvent hit-tests fingers against a rectangular zone around each
 * stick and keeps a pointer index per stick as fingers go down and up. dealLeft and dealRight move
 * the knobs, which the draw thread then picks up, and report scaled values. The listener must be
 * set before the first touch in a zone, since dealLeft, and dealRight outside sensor mode, call it
 * directly.
 */
package com.h264.drone.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.h264.drone.app.Applications;
import com.h264.drone.main.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Rudder extends GLSurfaceView implements Drawable.Callback {

	public interface OnRudderListener {

		void OnLeftRudder(int rotateVal, int powerVal);// 左摇杆事件监听

		void OnRightRudder(int posture, int updown);// 右摇杆事件监听
	}

	private Util util = null;//工具类
	private SurfaceHolder mHolder = null;
	private Paint mPaint = null;
	private MyRenderer renderer = null;// OpenGL 绘制器

	private int screenWidth = 0;// 屏幕宽度
	private int screenHeight = 0;// 屏幕高度

	private Bitmap bLeft = null; // 左摇杆图片
	private Bitmap bRight = null;// 右摇杆图片

	private Point p_left = new Point(); // 左摇杆中心点
	private Point p_right = new Point();// 右摇杆中心点
	private Point p_left_default = new Point();// 左摇杆默认中心点坐标
	private Point p_right_default = new Point();// 右摇杆默认中心点坐标
	private volatile boolean isStop = false; // 是否停止线程
	private Thread mThread = null; // 线程
	private int bWidth = 0; //摇杆图片宽度的一半(半径)

	private String Tag = "Rudder";
	private int l_left = 0;// 左摇杆中心点活动范围的半径
	private int l_right = 0;// 右摇杆中心点活动范围的半径

	// 左右摇杆的id
	private int _id_left = -1;
	/**
	 * Pointer index driving the right stick, or -1 when no finger holds it; _id_left above works
	 * the same way, and onTouchEvent renumbers both as fingers come and go.
	 */
	private int _id_right = -1;
	// 左右摇杆的可活动范围
	private int p_left_up = 0;
	private int p_left_bottom = 0;
	private int p_left_left = 0;
	private int p_left_right = 0;
	private int p_right_up = 0;
	private int p_right_bottom = 0;
	private int p_right_left = 0;
	private int p_right_right = 0;
	// 左右摇杆输出的最大值
	private int LeftMaxPower = 255;// 左摇杆 power 默认最大值 上升下降要用的
	private int LeftMaxRotate = 64;// 左摇杆 Rotate 默认最大值 左右旋转
	private int RightMaxRight = 64;// 右摇杆 最大值 左右移动值
	private int RightMaxUP = 64;// 右摇杆 最大值 前后移动值
	private int p_left_start_y = 0;// 左摇杆起始位置的y值
	private int p_left_start_x = 0;// 左摇杆起始位置的x值
	private int p_right_start_x = 0;// 右摇杆起始位置的x值
	private int p_right_start_y = 0;// 右摇杆起始位置的y值

	private OnRudderListener onRudderListener = null;

	public void setOnRudderListener(OnRudderListener onRudderListener) {
		this.onRudderListener = onRudderListener;
	}

	public Rudder(Context contex, AttributeSet attrs) {
		super(contex, attrs);

		DisplayMetrics dmMetrics = getResources().getDisplayMetrics();
		screenWidth = dmMetrics.widthPixels;
		screenHeight = dmMetrics.heightPixels;
		util = new Util();
		mHolder = getHolder();
		mHolder.addCallback(this);
		mPaint = new Paint();
		mPaint.setColor(Color.BLUE);
		mPaint.setAntiAlias(true);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setZOrderOnTop(true);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.trimcon);
		// Scales the knob image to one sixteenth of the screen width; for example a 1920 px screen
		// and a 100 px image give 1920/1600 = 1.2, a 120 px knob with bWidth 60.
		float f_round = (screenWidth / ((float) bitmap.getWidth() * 16));
		Log.e(Tag, "f_found is " + f_round);
		Matrix matrix = new Matrix();
		matrix.setScale(f_round, f_round);

		// 左右摇杆共用同一张缩放后的图片
		bRight = bLeft = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		bWidth = bLeft.getWidth() / 2;
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		renderer = new MyRenderer();
		setRenderer(renderer);
		System.gc();
		initPosition();
	}

	private void initPosition() {
		// Positions come from a 960x640 design grid scaled to the screen. For example at 1920x1080
		// the left center is (410, 675), the radius l is 230 and, with bWidth 60, the left knob
		// starts at y 675+230-60 = 845, low in its circle, while the right knob starts at its
		// center (1510, 675).
		p_left.x = p_left_default.x = screenWidth * 205 / 960;
		p_left.y = screenHeight * 400 / 640 + screenWidth * 115 / 960 - bWidth;
		p_left_default.y = screenHeight * 400 / 640;

		p_right.x = p_right_default.x = screenWidth * 755 / 960;
		p_right.y = p_right_default.y = screenHeight * 400 / 640;

		l_right = l_left = screenWidth * 115 / 960;

		// Left and bottom edges of each circle, handed together with the 2*l span to util.GetLR
		// and util.GetUpDown.
		p_left_start_x = p_left_default.x - l_left;
		p_left_start_y = p_left_default.y + l_left;

		p_right_start_x = p_right_default.x - l_right;
		p_right_start_y = p_right_default.y + l_right;

		// Touch zones are rectangles wider than the circles; the left one reaches 250/960 of the
		// width above its center, the right one 125/960. At 1920x1080 the left zone spans x
		// 40..780 and y 115..965.
		p_left_up = p_left_default.y - screenWidth * 250 / 960 - bWidth;
		p_left_bottom = p_left_default.y + bWidth * 2 / 3 + screenWidth * 125 / 960;
		p_left_left = p_left_default.x - screenWidth * 125 / 960 - bWidth * 2;
		p_left_right = p_left_default.x + screenWidth * 125 / 960 + bWidth * 2;

		p_right_up = p_right_default.y - screenWidth * 125 / 960 - bWidth;
		p_right_bottom = p_right_default.y + bWidth * 2 / 3 + screenWidth * 125
				/ 960;
		p_right_left = p_right_default.x - screenWidth * 125 / 960 - bWidth * 2;
		p_right_right = p_right_default.x + screenWidth * 125 / 960 + bWidth
				* 2;

	}

	public void startRudder() {
		isStop = false;
		// A new draw thread is made only if none is alive, so a repeated surface creation does not
		// start a second one.
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					while (!isStop) {
						Canvas canvas = mHolder.lockCanvas();
						// Locking fails while the surface is not ready; the loop waits 5 ms and
						// tries again.
						if (canvas == null) {
							try {
								Thread.sleep(5);
								continue;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Clears the whole frame to transparent so knobs drawn at earlier
						// positions do not remain.
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						canvas.drawBitmap(bLeft,
								p_left.x - bWidth, p_left.y - bWidth, mPaint);
						
						// The right knob is drawn only when isSensor is 0.
						if (Applications.isSensor == 0) {
							canvas.drawBitmap(bRight,
									p_right.x - bWidth, p_right.y - bWidth,
									mPaint);
						}

						if (mHolder != null) {
							mHolder.unlockCanvasAndPost(canvas);
						}

						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			mThread.start();
		}
	}

	public void stopRudder() {
		isStop = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRudder();
		// The draw thread must be done with the surface before it goes.
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startRudder();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = event.getPointerCount();
		// Index of the pointer that went down or up, taken from the action's index bits.
		int pos = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int action = event.getAction();
		int X = 0;
		int Y = 0;

		// The switch is on the raw action, which carries the pointer index, so only the first two
		// pointers' down and up events match a case; a third finger's go unhandled.
		switch (action) {
		// The first finger claims whichever stick's zone it lands in; a touch outside both zones
		// is not tracked.
		case MotionEvent.ACTION_DOWN:
			X = (int) event.getX(pos);
			Y = (int) event.getY(pos);
			if (X >= p_left_left && X <= p_left_right && Y >= p_left_up
					&& Y <= p_left_bottom) {
				_id_left = pos;
				dealLeft(X, Y);
			} else if (X >= p_right_left && X <= p_right_right
					&& Y >= p_right_up && Y <= p_right_bottom) {
				_id_right = pos;
				dealRight(X, Y);
			}
			break;
		// new finger down
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			// The fingers from the new one's index on move up one index.
			if (_id_left >= pos)
				_id_left++;
			if (_id_right >= pos)
				_id_right++;
			X = (int) event.getX(pos);
			Y = (int) event.getY(pos);
			if (X >= p_left_left && X <= p_left_right && Y >= p_left_up
					&& Y <= p_left_bottom) {
				_id_left = pos;
				dealLeft(X, Y);
			} else if (X >= p_right_left && X <= p_right_right
					&& Y >= p_right_up && Y <= p_right_bottom) {
				_id_right = pos;
				dealRight(X, Y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Each pointer inside a zone takes that stick over, and a stick's current pointer
			// keeps driving it even after leaving the zone.
			for (int i = 0; i < count; i++) {
				X = (int) event.getX(i);
				Y = (int) event.getY(i);
				if (X >= p_left_left && X <= p_left_right && Y >= p_left_up
						&& Y <= p_left_bottom) {
					_id_left = i;
				} else if (X >= p_right_left && X <= p_right_right
						&& Y >= p_right_up && Y <= p_right_bottom) {
					_id_right = i;
				}
				if (_id_left == i) {
					dealLeft(X, Y);
				} else if (_id_right == i) {
					dealRight(X, Y);
				}

			}
			break;
		// finger leave
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (_id_left == pos) {
				_id_left = -1;
				// Releasing the left stick recenters it only horizontally and keeps its height, so
				// the power value stays; the right stick returns fully to its center.
				dealLeft(p_left_default.x, p_left.y);
			} else if (_id_right == pos) {
				_id_right = -1;
				dealRight(p_right_default.x, p_right_default.y);
			}
			// The fingers after the one that left move down one index.
			if (_id_left > pos)
				_id_left--;
			if (_id_right > pos)
				_id_right--;
			break;
		// final finger leave.
		case MotionEvent.ACTION_UP:
			// Last finger up: the stick it held is released as above, and both ids are cleared.
			if (_id_left == pos)
				dealLeft(p_left_default.x, p_left.y);
			if (_id_right == pos)
				dealRight(p_right_default.x, p_right_default.y);
			_id_left = -1;
			_id_right = -1;
			break;
		}

		return true;
	}

	/**
	 * Description  ：左摇杆的位置调整
	 *                       
	 * @param x
	 * @param y
	 */
	private void dealLeft(int x, int y) {

		// Inside the radius the knob follows the touch; beyond it the position comes from
		// util.getPoint with the touch, the center and l_left.
		if (util.Length(x, y, p_left_default.x, p_left_default.y) >= l_left) {
			p_left = util.getPoint(x, y, p_left_default.x, p_left_default.y,
					l_left);
		} else {
			p_left.x = x;
			p_left.y = y;
		}
		// Rotation comes from util.GetLR over the 2*l_left span starting at p_left_start_x with
		// LeftMaxRotate, and power from util.GetUpDown with LeftMaxPower; only rotation is capped
		// at 63.
		int LeftRight = util.GetLR(p_left.x, l_left * 2, p_left_start_x,
				LeftMaxRotate);
		int DownUp = util.GetUpDown(p_left.y, l_left * 2, p_left_start_y,
				LeftMaxPower);
		if (LeftRight >= 63) {
			LeftRight = 63;
		}
		onRudderListener.OnLeftRudder(LeftRight, DownUp);

	}
	/**
	 * Description  ：右摇杆的位置调整
	 *                       
	 * @param x
	 * @param y
	 */
	private void dealRight(int x, int y) {
		
		// In sensor mode the right knob stays at its center and no right-stick event is sent.
		if (Applications.isSensor == 1) {
			p_right.x = p_right_default.x;
			p_right.y = p_right_default.y;
		} else {
			if (util.Length(x, y, p_right_default.x, p_right_default.y) >= l_right) {
				p_right = util.getPoint(x, y, p_right_default.x,
						p_right_default.y, l_right);
			} else {
				p_right.x = x;
				p_right.y = y;
			}
			int TurnRight = util.GetLR(p_right.x, l_right * 2, p_right_start_x,
					RightMaxRight);
			int TurnForward = util.GetUpDown(p_right.y, l_right * 2,
					p_right_start_y, RightMaxUP);
			if (TurnRight >= 63) {
				TurnRight = 63;
			}
			if (TurnForward >= 63) {
				TurnForward = 63;
			}
			onRudderListener.OnRightRudder(TurnRight, TurnForward);
		}
	}

	public class MyRenderer implements GLSurfaceView.Renderer {
		/**
		 * onDrawFrame draws nothing; the visible knobs come from the canvas thread in startRudder.
		 */
		@Override
		public void onDrawFrame(GL10 gl) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);

		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		}
	}

}

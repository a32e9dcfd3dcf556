package com.ralretix.ivesda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Coloured surface of a device tile. The alarm, disabled and lost states are set one after another
 * and kept apart, and the tile is drawn from all three.
 */
public class SquareView extends View {

	private boolean mAlarm = false;
	private boolean mDisabled = false;
	private boolean mLost = false;
	private final Paint mPaint = new Paint();

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNormalColor() {
		mAlarm = false;
		invalidate();
	}

	public void setAlarmColor() {
		mAlarm = true;
		invalidate();
	}

	public void setDisableColor() {
		mDisabled = true;
		invalidate();
	}

	public void setEnableColor() {
		mDisabled = false;
		invalidate();
	}

	public void setLost(boolean lost) {
		mLost = lost;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Alarm or normal fills the tile.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getResources().getColor(mAlarm ? R.color.ui_smoke_fire : R.color.ui_smoke_none));
		canvas.drawRect(0, 0, w, h, mPaint);
		// Isolated or standby: a thick grey frame.
		if (mDisabled) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Math.max(4, w / 10));
			mPaint.setColor(Color.GRAY);
			canvas.drawRect(0, 0, w, h, mPaint);
		}
		// Lost: the tile is greyed out.
		if (mLost) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xB0303030);
			canvas.drawRect(0, 0, w, h, mPaint);
		}
		super.onDraw(canvas);
	}
}

/*
 * Linear layout that paints the insetForeground drawable over the window inset strips at its four
 * edges, drawn after the children. It reads the same styleable as the frame version, so the same
 * XML attribute works here. fitSystemWindows saves the insets, enables drawing when the drawable
 * exists and schedules a redraw; draw paints top, bottom, left and right strips from them.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	
	private Drawable statusBarBackground;
	private Rect insets;
	/**
	 * Shared by all four strips, so draw makes no new objects.
	 */
	private Rect tempRect = new Rect();
	
	private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
		        R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (typedArray == null) {
			return;
		}
		
		statusBarBackground = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		
		typedArray.recycle();
		
		// No drawing until insets arrive through fitSystemWindows.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// Children first, then the strips on top of them.
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		if (insets != null && statusBarBackground != null) {
			int saveCount = canvas.save();
			// Counters the scroll offset so the strips stay in place on screen.
			canvas.translate(getScrollX(), getScrollY());
			
			tempRect.set(0, 0, width, insets.top);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);
			
			tempRect.set(0, height - insets.bottom, width, height);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);
			
			// Left strip: insets.left wide, running from insets.top down to height minus
			// insets.bottom, between the top and bottom strips.
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);
			
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);
			
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stores a copy rather than the passed object.
		this.insets = new Rect(insets);
		
		setWillNotDraw(statusBarBackground == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		
		// true consumes the insets, so child views don't get them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (statusBarBackground != null) {
			// Gives the drawable this view for invalidation while attached; it is cleared again on
			// detach.
			statusBarBackground.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (statusBarBackground != null) {
			statusBarBackground.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(ScrimInsetsLinearLayout.OnInsetsCallback onInsetsCallback) {
		this.insetsCallback = onInsetsCallback;
	}
	
	public interface OnInsetsCallback {
	}
}

/*
 * Draws a single drawable strip behind its children, but only after showBackground has set its
 * vertical offset and height. hideBackground turns the drawing off again.
 */
package com.torsanor.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torsanor.R;

public class BackgroundContainer extends FrameLayout {
	public boolean visible = false;
	public int height;
	public Drawable backgroundDrawable;
	public boolean needsBounds = false;
	public int offsetY;

	public BackgroundContainer(Context context) {
		super(context);
		init();
	}

	private void init() {
		Resources res = this.getContext().getResources();
		backgroundDrawable = res.getDrawable(R.drawable.banner_delete_blue2);
	}

	public BackgroundContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BackgroundContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void hideBackground() {
		// Lets the framework skip onDraw entirely while the strip is hidden.
		this.setWillNotDraw(true);
		visible = false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (visible) {
			if (needsBounds) {
				// The bounds span the view's current width and the height given to showBackground.
				backgroundDrawable.setBounds(0, 0, getWidth(), height);
			}
			// save and restore keep the translation from affecting the children, which are drawn
			// after onDraw.
			canvas.save();
			canvas.translate(0, offsetY);
			backgroundDrawable.draw(canvas);
			canvas.restore();
		}
	}

	public void showBackground(int y, int h) {
		// A ViewGroup does not draw itself by default, so onDraw would never run unless this flag
		// is cleared.
		this.setWillNotDraw(false);
		offsetY = y;
		height = h;
		visible = true;
		needsBounds = true;
	}
}

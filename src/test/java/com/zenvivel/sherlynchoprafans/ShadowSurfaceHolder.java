package com.zenvivel.sherlynchoprafans;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's surface: a locked canvas draws into a bitmap of the surface frame's size, and each
 * posted canvas is kept as a frame. An empty frame has no surface, as on a device.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowSurfaceHolder {
	/**
	 * Static so tests can read it; each test must clear it first.
	 */
	public static final List<Bitmap> frames = new ArrayList<Bitmap>();
	private Bitmap locked;

	@RealObject
	private SurfaceHolder holder;

	@Implementation
	protected Canvas lockCanvas() {
		Rect frame = holder.getSurfaceFrame();
		if (frame.isEmpty()) {
			// No canvas, as on a device without a surface, so the engine has to cope with null.
			return null;
		}
		locked = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
		return new Canvas(locked);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		// The bitmap from the last lockCanvas is kept, not the canvas passed in.
		frames.add(locked);
	}
}

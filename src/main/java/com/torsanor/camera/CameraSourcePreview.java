/*
 * Shows a camera preview in a view group that holds its own SurfaceView, and starts the camera
 * source only once a start has been requested and the surface exists. Three paths lead to
 * startIfReady: start() sets the request flag, the surface callback sets the availability flag,
 * and every layout pass retries. onLayout sizes each child to cover the whole view at the
 * preview's aspect ratio, cropping evenly on the side that overflows. An optional overlay gets the
 * preview size, turned to match the screen, on each successful start.
 */
package com.torsanor.camera;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.RequiresPermission;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Preview the camera image in the screen.
 */
public class CameraSourcePreview extends ViewGroup
{
	private static final String TAG = "CameraSourcePreview";

	private final Context mContext;
	private final SurfaceView mSurfaceView;
	/**
	 * Cleared only after the camera source starts without throwing, so a failed start is retried
	 * on the next layout or surface creation.
	 */
	private boolean mStartRequested;
	private boolean mSurfaceAvailable;

	private CameraSource mCameraSource;

	/**
	 * Stays null unless the two-argument start() supplies it; while null, startIfReady skips the
	 * overlay setup.
	 */
	private GraphicOverlay mOverlay;

	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public CameraSourcePreview( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mContext = context;
		mStartRequested = false;
		mSurfaceAvailable = false;

		mSurfaceView = new SurfaceView( context );
		mSurfaceView.getHolder().addCallback( new SurfaceCallback() );
		addView( mSurfaceView );
	}

	/**
	 * Returns whether the device is in portrait orientation.
	 */
	private boolean isPortraitMode()
	{
		int orientation = mContext.getResources().getConfiguration().orientation;

		// Orientations other than landscape and portrait fall through to false, so they are laid
		// out as landscape.
		if( orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			return false;
		}

		if( orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			return true;
		}

		Log.d( TAG, "isPortraitMode returning false by default" );
		return false;
	}

	/**
	 * Starts the camera source once a start was requested and the surface is available.
	 */
	@RequiresPermission( Manifest.permission.CAMERA )
	private void startIfReady() throws IOException, SecurityException
	{
		// Whichever of start() and surface creation happens second triggers the start.
		if( mStartRequested && mSurfaceAvailable )
		{
			mCameraSource.start( mSurfaceView.getHolder() );

			//TODO: verse o q se fa co overlay
			if( mOverlay != null )
			{
				Size size = mCameraSource.getPreviewSize();
				// A 640x480 preview gives min 480 and max 640, so portrait sends 480 by 640 and
				// landscape sends 640 by 480.
				int min = Math.min( size.getWidth(), size.getHeight() );
				int max = Math.max( size.getWidth(), size.getHeight() );

				if( isPortraitMode() )
				{
					// Swap width and height sizes when in portrait, since it will be rotated by
					// 90 degrees
					mOverlay.setCameraInfo( min, max, mCameraSource.getCameraFacing() );
				}
				else
				{
					mOverlay.setCameraInfo( max, min, mCameraSource.getCameraFacing() );
				}

				mOverlay.clear();
			}

			// Reached only when the start did not throw, so later layout passes do not restart the
			// camera.
			mStartRequested = false;
		}
	}

	/**
	 * Destroying the surface only clears the flag and does not stop the camera source; its private
	 * constructor means only the preview creates it.
	 */
	public class SurfaceCallback implements SurfaceHolder.Callback
	{
		private SurfaceCallback()
		{
		}

		@Override
		public void surfaceCreated( SurfaceHolder surface )
		{
			mSurfaceAvailable = true;

			try
			{
				startIfReady();
			} catch( SecurityException se )
			{
				Log.e( TAG, "Do not have permission to start the camera", se );
			} catch( IOException e )
			{
				Log.e( TAG, "Could not start camera source.", e );
			}
		}

		@Override
		public void surfaceDestroyed( SurfaceHolder surface )
		{
			mSurfaceAvailable = false;
		}

		@Override
		public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
		{

		}
	}

	@Override
	public void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		// Fallback size used while no source is set or it reports no preview size.
		int width = 320;
		int height = 240;

		if( mCameraSource != null )
		{
			Size size = mCameraSource.getPreviewSize();

			if( size != null )
			{
				width = size.getWidth();
				height = size.getHeight();
			}
		}

		// Swap width and height sizes when not in portrait
		if( !isPortraitMode() )
		{
			int tmp = width;
			width = height;
			height = tmp;
		}

		final int layoutWidth = right - left;
		final int layoutHeight = bottom - top;

		// After the optional swap, height pairs with the layout width; in landscape a 640x480
		// preview in a 1920x1080 view gives width 480, height 640, widthRatio 3.0 and heightRatio
		// 2.25.
		float widthRatio = layoutWidth / (float) height;
		float heightRatio = layoutHeight / (float) width;

		int childWidth = layoutWidth;
		int childHeight = layoutHeight;
		int childXOffset = 0;
		int childYOffset = 0;

		// Fills the whole view, centering the child and cropping the overflowing side.
		if( widthRatio > heightRatio )
		{
			// In that example childHeight is 480 * 3.0 = 1440 and childYOffset is (1440 - 1080) /
			// 2 = 180, so 180 pixels are cropped at top and bottom.
			childHeight = (int) ((float) width * widthRatio);
			childYOffset = (childHeight - layoutHeight) / 2;
		}
		else
		{
			childWidth = (int) ((float) height * heightRatio);
			childXOffset = (childWidth - layoutWidth) / 2;
		}

		for( int i = 0; i < getChildCount(); ++i )
		{
			// Negative left and top offsets push the overflow outside the view evenly; every child
			// gets the same rectangle.
			getChildAt( i ).layout( childXOffset * -1, childYOffset * -1, childWidth - childXOffset, childHeight - childYOffset );
		}

		try
		{
			startIfReady();
		} catch( SecurityException se )
		{
			Log.e( TAG, "Do not have permission to start the camera", se );
		} catch( IOException e )
		{
			Log.e( TAG, "Could not start camera source.", e );
		}
	}

	/**
	 * Releases the camera source.
	 */
	public void release()
	{
		if( mCameraSource != null )
		{
			// Dropping the reference makes layout fall back to 320 by 240 until start() is given a
			// source again.
			mCameraSource.release();
			mCameraSource = null;
		}
	}

	public void stop()
	{
		if( mCameraSource != null )
		{
			mCameraSource.stop();
		}
	}

	/**
	 * Starts the camera source.
	 */
	@RequiresPermission( Manifest.permission.CAMERA )
	public void start( CameraSource cameraSource ) throws IOException, SecurityException
	{
		// A null source stops the current one, then the reference becomes null and no start is
		// requested.
		if( cameraSource == null )
		{
			stop();
		}

		mCameraSource = cameraSource;

		if( mCameraSource != null )
		{
			mStartRequested = true;
			// Starts at once if the surface exists; exceptions from the camera source reach the
			// caller here.
			startIfReady();
		}
	}

	/**
	 * Starts the camera source preview and handles the camera overlay.
	 */
	@RequiresPermission( Manifest.permission.CAMERA )
	public void start( CameraSource cameraSource, GraphicOverlay overlay ) throws IOException, SecurityException
	{
		mOverlay = overlay;
		start( cameraSource );
	}
}

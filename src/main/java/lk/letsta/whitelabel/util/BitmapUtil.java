/*
 * Loads an image from a file or takes a given bitmap, straightens it by its recorded orientation,
 * and can scale it and write it back as JPEG. Both constructors rotate at once. The file form
 * reads the EXIF orientation tag, while the bitmap form asks the content provider for the Uri's
 * orientation column. scale and saveToFile then act on the current bitmap, and a successful save
 * makes the new path the one getFilename and getMimeType use.
 */
package lk.letsta.whitelabel.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;

import java.io.FileOutputStream;

public class BitmapUtil {

	private static final String TAG = "BitmapUtil";
	private Bitmap mBitmap;
	private String mFile = null;
	/**
	 * Length in pixels that scale gives the longer side; change it with setTarget before calling
	 * scale.
	 */
	private int mTarget = 1024;
	private Uri uri = null;
	private Context context;

	public BitmapUtil(Bitmap bitmap, Uri uri, Context context) {
		this.mBitmap = bitmap;
		this.uri = uri;
		this.context =context;
		rotateIfNeeded();
	}

	public BitmapUtil(String filename) {
		this.mFile = filename;

		mBitmap = BitmapFactory.decodeFile(mFile);
		rotateIfNeeded();
	}
	
	//rotation fix: rotate the image if it is a camera image and rotated.
	private void rotateIfNeeded() {
		try
		{
			int degrees = 0;
			if(mFile != null)
			{
				ExifInterface exif = new ExifInterface(mFile);
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				degrees = exifToDegrees(exifOrientation);
			}

			if( uri != null )
			{
				// The provider's value is already in degrees, so no EXIF mapping is needed; it
				// takes over from any EXIF result.
				degrees = getOrientation() ;
			}


			if ( degrees != 0 ) {
				int w = mBitmap.getWidth();
				int h = mBitmap.getHeight();

				Matrix mtx = new Matrix();
				mtx.preRotate(degrees);

				// The rotation matrix yields a new bitmap whose width and height swap for 90 or
				// 270 degrees; filter true smooths the result.
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, mtx, true);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			// Any failure, out of memory included, leaves the bitmap unrotated rather than
			// stopping construction.
			Crashlytics.logException(e);
		}
	}

	/**
	 * Get the orientation of the selected image when using public used intent
	 */
	private int getOrientation() {

		Cursor cursor = context.getContentResolver().query(
				uri,
				new String[] {
						MediaStore.Images.ImageColumns.ORIENTATION

				},
				null,
				null,
				null);
		try {
			// Zero rows, or more than one, means no single orientation is known, so no rotation is
			// applied.
			if (cursor.getCount() != 1) {
				return 0;
			}


			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}

		return 0;
	}

	public String getMimeType() {
		return getMimeType(mFile);
	}

	public static String getMimeType(String file) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(file);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	public void scale() {
		int width;
		int height;
		// For a 3000 by 4000 portrait photo and target 1024, height becomes 1024, the ratio is
		// 0.75 and width is 768. A landscape or square image instead gets width 1024. Images
		// smaller than the target are enlarged the same way.
		if (mBitmap.getHeight() > mBitmap.getWidth()) {
			height = mTarget;
			float ratio = (float) mBitmap.getWidth() / mBitmap.getHeight(); // width / height
			width = (int) (mTarget * ratio);
		} else {
			width = mTarget;
			float ratio = (float) mBitmap.getHeight() / mBitmap.getWidth(); // height / width
			height = (int) (mTarget * ratio);
		}
		
		mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
	}

	public boolean saveToFile(String filename) {
		try {
			FileOutputStream out = new FileOutputStream(filename);
			try {
				// JPEG at quality 90. A false result from compress returns early and leaves mFile
				// unchanged, while the finally block still closes the stream.
				if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return false;
			} finally {
				out.close();
			}
			mFile = filename;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void setTarget(int target) {
		this.mTarget = target;
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return this.mBitmap;
	}

	public String getFilename() {
		return this.mFile;
	}
}

/*
 * Lets native code pick an image from the device gallery and save it as a JPEG at a given path,
 * reporting the outcome through the native OnImageSaved callback on the GL thread. show stores the
 * activity and target path in the single shared instance, then launches a picker. The host
 * activity must forward its onActivityResult here. That method resolves the picked image to a file
 * path, decodes it downscaled to about the screen size, rotates it by its EXIF orientation and
 * writes it out. Result codes are 0 for success, -1 for failures, -2 for a null activity and -3
 * for a null path.
 */
package com.brilano.tortanix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class ZenImagePicker {
	
	private static final int OPEN_IMAGE_RESULT = 9365690;
	private static final String IMAGE_TYPE = "image/*";
	
	private Activity mActivity = null;
	private String mImagePath = null;
	/**
	 * Single shared instance, created on the first getInstance call; it carries mActivity and
	 * mImagePath from show to the later result callback.
	 */
	private static ZenImagePicker instance = null;
	
	private ZenImagePicker() {}
	
	public static ZenImagePicker getInstance() {
		if (instance == null) {
			instance = new ZenImagePicker();
		}
		return instance;
	}
	
	public void show(Activity activity, String imagePath) {
		// Validation failures send their result before any state is changed, so fields from an
		// earlier call stay as they were.
		if (activity == null) {
			sendResult(-2, "TortaNix, Internal error, activity not initialized.");
			return;
		}

		if (imagePath == null) {
			sendResult(-3, "Invalid parameter: imagePath");
			return;
		}
		
		mActivity = activity;
		mImagePath = imagePath;
		
        openPhotos();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with no data intent, return without sending any
		// callback to native code.
		if (requestCode != OPEN_IMAGE_RESULT || data == null) {
			return;
		}
		
    	try {
			String path = getPhotoPathByLocalUri(data);
			Bitmap bitmap = compressImageFromPath(path);
			bitmap = autoFixOrientation(bitmap, path);
			saveMyBitmap(bitmap);
			sendResult(0, "success");
		} catch (Exception e) {
			e.printStackTrace();
			sendResult(-1, e.toString());
		}
	}
	
	private void sendResult(final int resultCode, final String info) {
		// The native callback is posted to the GL thread rather than called on the UI thread where
		// the results arrive.
		TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                OnImageSaved(resultCode, info);
            }
        });
	}
	
	private void saveMyBitmap(Bitmap bitmap) throws Exception{
		// Any existing file at the path is overwritten; the JPEG quality is 80 on a 0–100 scale.
		FileOutputStream out = new FileOutputStream(new File(mImagePath));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); 
	    out.flush();
	    out.close();
	}
	
    private void openPhotos() {
        // The media-store pick is tried first, and the GET_CONTENT chooser only if no activity
        // handles it; both use the same request code, so onActivityResult handles either.
        if (!openPhotosNormal() && !openPhotosBrowser()) {
        	sendResult(-1, "Photos Browser Not Found!");
        }
    }
    
    private boolean openPhotosNormal() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
        try {
            safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(mActivity, intent, OPEN_IMAGE_RESULT);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
    
    /**
     * 
     * @return True, if has external photos browser
     */
    private boolean openPhotosBrowser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(IMAGE_TYPE);
        Intent wrapperIntent = Intent.createChooser(intent, null);
        try {
        	safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(mActivity, wrapperIntent, OPEN_IMAGE_RESULT);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
    
    private String getPhotoPathByLocalUri(Intent data) throws Exception{     
    	String result = null; 
    	String[] proj = { MediaStore.Images.Media.DATA };     
    	// The DATA column gives a file path. If the resolver returns no cursor, the URI's own path
    	// is used instead.
    	Cursor cursor = mActivity.getContentResolver().query(data.getData(), proj, null, null, null); 
    	if(cursor ==null ){ 
    		Uri uri = data.getData();     
    		if(uri == null) 
    			throw new Exception("Failed to get uri data");
    		String path = uri.getPath();     
    		if(path.length() <= 0)
    			throw new Exception("Failed to get photo path from external photo browsers");
    		result = path; 
        }else{
        	cursor.moveToFirst();     
            int column_index = cursor.getColumnIndex(proj[0]);     
            if(column_index <0) {
                throw new Exception("Invalid index, failed to get picture path.");
            }
            result = cursor.getString(column_index);  
            cursor.close();
        } 
    	return result; 
    } 
    
    private Bitmap compressImageFromPath(String srcImagePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // This first decode only fills outWidth and outHeight, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcImagePath, opts);
        
        DisplayMetrics dm = new DisplayMetrics();
        android.view.WindowManager manager = mActivity.getWindowManager();
        manager.getDefaultDisplay().getMetrics(dm);
        manager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        
        int srcWidth = opts.outWidth;
        int srcHeight = opts.outHeight;
        // Each scale is how many times the image exceeds 1.5 screens. For a 1080x1920 screen and a
        // 4000x3000 image, widthScale is (int)(4000/1620) = 2 and heightScale is (int)(3000/2880)
        // = 1, so inSampleSize becomes 2. If either scale is 0, the sample size stays 1.
        int widthScale = (int) (srcWidth/(screenWidth * 1.5));
        int heightScale = (int) (srcHeight/(screenHeight * 1.5));
        
        if (heightScale > widthScale && widthScale >= 1) {
            opts.inSampleSize = heightScale;
        } else if (widthScale >= heightScale && heightScale >= 1) {
            opts.inSampleSize = widthScale;
        } else {
            opts.inSampleSize = 1;
        }
        
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(srcImagePath,opts);
    }
    
    private Bitmap autoFixOrientation(Bitmap bitmap, String path) throws Exception {
    	ExifInterface exif = new ExifInterface(path);
    	String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
    	// Images without an orientation tag are kept unrotated
    	int orientation = orientationValue == null ? 0 : Integer.parseInt(orientationValue); 
    	
    	int rotate = 0;
    	// Orientation values other than the three plain rotations, such as mirrored ones, leave
    	// rotate at 0. A non-numeric tag makes parseInt throw, which onActivityResult reports as
    	// -1.
    	switch (orientation) {
    	case ExifInterface.ORIENTATION_ROTATE_90:
    		rotate = 90;
    		break;
    	case ExifInterface.ORIENTATION_ROTATE_180:
    		rotate = 180;
    		break;
    	case ExifInterface.ORIENTATION_ROTATE_270:
    		rotate = 270; 
    		break;
    	}
    	
    	Matrix m = new Matrix();
		m.preRotate(rotate); 
		// A new bitmap is always created, even when rotate is 0, and it is filtered when rotated.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),m, true);   	
    }
    
    private static native void OnImageSaved(int ret, String info);

    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent,
            int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent returns without starting anything, so the open methods still report
        // success.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}

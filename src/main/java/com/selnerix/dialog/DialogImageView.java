/*
 * Opens a dialog that shows a bitmap in a CustomImageView, either passed in directly or loaded
 * from a file and turned upright by its EXIF orientation. openImage(File) decodes the file, reads
 * the orientation tag and passes the result of rotateBitmap to openImage(Bitmap). That method
 * stores the bitmap in myBitmap and recycles it on dismiss. setInputEnalbed affects a dialog only
 * if called before openImage, because the flag is copied into the view when the dialog is built.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.CustomImageView;

import java.io.File;

public class DialogImageView {
	/**
	 * This field is static. The dismiss listener recycles whatever bitmap it holds at dismiss
	 * time, so a bitmap passed to openImage must not be drawn after the dialog closes.
	 */
	static Bitmap myBitmap;
	private boolean inputEnalbed=true;
	
	public void openImage(Bitmap bitmap)
	{
		 try 
		 {
			 Dialog dialog=Tools.getDefaultDialog();
			 dialog.setContentView(R.layout.dialog_imageview);
			 myBitmap = bitmap;

			 CustomImageView imageView = (CustomImageView)dialog.findViewById(R.id.customImageVIew1);
			 imageView.setInputEnabled(inputEnalbed);
			 imageView.setBitmap(myBitmap);
			 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					try
					{
						myBitmap.recycle();
					}
					catch (Exception ex) 
					{
						Tools.handleException(ex);
					}					
				}
			 });

			 dialog.show();
		 }
		 catch (Exception ex) 
		 {						
			Tools.handleException(ex);			
		 }
	}
	
	public void setInputEnalbed(boolean newValue)
	{
		inputEnalbed=newValue;
	}
	
	public void openImage(File file)
	{
		 try 
		 {
			// A missing file opens nothing and shows no message.
			if (file.exists()) 
			{
				Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);				
				openImage(rotateBitmap(rotation, myBitmap));
			}				
		} 
		catch (OutOfMemoryError ex)
		{
			Tools.showToast(MainActivity.mainActivity.getString(R.string.notavailable),Toast.LENGTH_LONG);
		}
		catch (Exception ex) 
		{
			Tools.handleException(ex);
		}
	}
	
	/**
	 * Returns bmp unchanged for NORMAL, for an unknown tag, or when the copy runs out of memory.
	 * Otherwise it returns a new bitmap and recycles the input, so callers must use only the
	 * return value.
	 */
	public static  Bitmap rotateBitmap(int rotation, Bitmap bmp)
	{				
		if (rotation==ExifInterface.ORIENTATION_NORMAL) return bmp;
		try
		{
			//Rotate Images
			Matrix matrix = new Matrix();					        
	    	switch(rotation)
	    	{case ExifInterface.ORIENTATION_ROTATE_90:
	    		matrix.setRotate(90);
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_180:
	    		matrix.setRotate(180);
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_270:
	    		// A turn of -90 equals a 270° clockwise turn.
	    		matrix.setRotate(-90);
	    		break;
	    	case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	    		matrix.setScale(-1, 1);
	    		break;
	    	case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	    		// A 180° turn followed by a horizontal mirror gives a top-to-bottom mirror.
	    		matrix.setRotate(180);
	    		matrix.postScale(-1, 1);
	    		break;
	    	case ExifInterface.ORIENTATION_TRANSPOSE:
	    		matrix.setRotate(90);
	    		matrix.postScale(-1, 1);
	    		break;
	    	case ExifInterface.ORIENTATION_TRANSVERSE:	    		
	    		matrix.setRotate(-90);
	    		matrix.postScale(-1, 1);
	    		break;
	    	default:
	    		return bmp;
	    	}				        
	        try
	        {
		        Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0,0,bmp.getWidth(), bmp.getHeight(), matrix, true);
		        bmp.recycle();
		        bmp=rotatedBmp;					               
	        }
	        catch (OutOfMemoryError e) {}				        
	    }
		catch (Exception ex) 		
		{
        	Tools.handleException(ex);
        }
		return bmp;
	}
}

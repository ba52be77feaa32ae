/*
 * Shows a dialog that displays one QR code at a time from a list of header and content pairs, and
 * lets the user swipe sideways over the image to move between them. openDialog keeps only items
 * with non-empty content, builds the views and draws item 0. current holds the index on screen;
 * switchQRCode steps and clamps it, and setQRCode stores it. The bitmap size is taken from the
 * image view's size each time an item is drawn.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.QRCode;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DialogQRCode {

	TabHost tabHost;
	float lastX = 0;
	float lastY = 0;
	TextView tvHeader=null;
	ImageView ivQRCode=null;
	int current = -1;
	Dialog dialog = null;
	ArrayList<QRCodeItem> items = new ArrayList<QRCodeItem>();

	public static class QRCodeItem
	{
		String QrCode="";
		String Header="";
		public QRCodeItem( String pHeader, String pQrCode)
		{
			QrCode = pQrCode;
			Header = pHeader;
		}		
	}

	
    public void openDialog(QRCodeItem... qrCodeItems)
    {
    	try {
    		items.clear();
			for(QRCodeItem qrcodeItem:qrCodeItems)
    		{
				if(Tools.isEmpty(qrcodeItem.QrCode))continue;
    			items.add(qrcodeItem);
    		}

            dialog = Tools.getDefaultDialog();     	  
    	    dialog.setContentView(R.layout.dialog_qrcode);
   	  
    	    tvHeader = (TextView)dialog.findViewById(R.id.tvQRHeader);
    	    ivQRCode = (ImageView)dialog.findViewById(R.id.ivQRCode);
    	    // ACTION_DOWN stores the start point and ACTION_UP compares against it. A mostly
    	    // vertical swipe is dropped, a rightward one shows the previous item and a leftward
    	    // one the next, and equal x values change nothing.
    	    ivQRCode.setOnTouchListener(new View.OnTouchListener() {
    	    

				@Override
				public boolean onTouch(View v, MotionEvent touchevent) {

		    	    switch (touchevent.getAction()) {
		    	    // when user first touches the screen we get x and y coordinate
		    	    case MotionEvent.ACTION_DOWN:
		    	    {
		    	        lastX = touchevent.getX();
		    	        lastY = touchevent.getY();
		    	        break;
		    	    }
		    	    case MotionEvent.ACTION_UP: 
		    	    {
		    	        float currentX = touchevent.getX();
		    	        float currentY = touchevent.getY();       	            
		    	        float absx =Math.abs(currentX-lastX);
		    	        float absy=Math.abs(currentY-lastY);

		    	        // ignore gestures that are more vertical than horizontal
		    	        if(absy>absx)
		    	            return true;
		    	        
		    	        if(lastX<currentX) 
		    	        	switchQRCode(false);
		    	        if(lastX>currentX)
		    	        	switchQRCode(true);  

		    	        	
		    	        break;
		    	      }
		    	    }

	            	return true;
				}
			});
		  
    	    dialog.show();
      		    
    	    // Item 0 is drawn right away and again 100 ms later on the UI thread. By then the view
    	    // has normally been laid out, so getQRCodeSize reads its real size instead of the 200
    	    // floor.
    	    final Timer timer = new Timer();
    	    timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					MainActivity.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setQRCode(0);
						}
					});	
				}
		    }, 100);  
    	    setQRCode(0);
            	     
         } catch (Exception e) {
 			Tools.handleException(e);
 		} 	   	    	    
    }
    
	private void switchQRCode(boolean next)
	{
		
		int newQR = current+(next?1:-1);		
		// Clamped to the list bounds: with three items and current 2, moving next gives 3, which
		// becomes 2, so the same code is drawn again.
		newQR = Math.max(newQR, 0) ;
		newQR = Math.min(newQR, items.size()-1) ;
		
		setQRCode(newQR);
				
		if (newQR==current) return;	      	  	    
	}
	
	private void setQRCode(int newQR)
	{
		tvHeader.setText(items.get(newQR).Header);
		ivQRCode.setImageBitmap(QRCode.generateBitmap(items.get(newQR).QrCode, getQRCodeSize()));
		current = newQR;
	}
	
	public int getQRCodeSize()
	{
		int w = ivQRCode.getWidth();
		int h = ivQRCode.getHeight();
		// The square side comes from the smaller view edge, kept between 200 and 1000: a 720x1280
		// view gives 720, and a 0x0 view gives 200.
		w=Math.min(w,h);
		w=Math.min(w,1000);
		w=Math.max(w,200);
		return w;
	}


}

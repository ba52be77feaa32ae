/*
 * Draws a horizontal bar split into coloured segments, one per item, whose widths follow each
 * item's share of the summed values. setItems and onSizeChanged both run calcPercent, which turns
 * the values into width fractions and widens segments too narrow for their label. onDraw then
 * paints the segments from left to right using those fractions.
 */
package com.selnerix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MultiProgressBar extends View {
	
	MultiProgressBarItem[] _items = null;

	float HEIGHT_DIP = 28;
	float ROUNDING_DIP = HEIGHT_DIP/4f;
	int height; 
	int iconHeight = 0;
	int iconWidth = 0;
	int textColor = Color.BLACK;
	boolean mShowText; //soll dauerhaft der Text angezeigt werden
	Paint textPaint;
	int textpadding = 5;
	int roundingPxl = 0;
	float textHeight;
	/**
	 * Width fraction for each item, parallel to _items. calcPercent fills it and onDraw reads it,
	 * so it must be recomputed whenever the items or the width change.
	 */
	double[] values = {};
	

	public boolean isShowText() {
		return mShowText;
	}

	public void setShowText(boolean showText) {
		this.mShowText = showText;		
		invalidate();
		requestLayout();
	}

	private int dipToPxl(float dip){ return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics()); }

	public MultiProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		height = dipToPxl(HEIGHT_DIP);
		roundingPxl = dipToPxl(ROUNDING_DIP);
		// Integer division runs before the float multiply: a height of 28 px gives 28/3 = 9, so
		// the text is 18 px.
		textHeight = height/3*2f;
		//paint
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);
		if(textHeight == 0) textHeight = textPaint.getTextSize();
		else textPaint.setTextSize(textHeight);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}
	
	/**
	 * setzt die Darstellung. Die Breite ensteht aus der Summe der Werte
	 * @param items
	 */
	public void setItems(MultiProgressBarItem[] items){
		_items = items;		
		invalidate();
		requestLayout();
		calcPercent();
	}

	
	private void calcPercent(){
		if(_items == null) return;
		//relative Mindestbreite fuer den Text
		double[] rel = new double[_items.length];
		for(int i=0;i<_items.length;i++) {
			Rect bounds = new Rect();
			String txt = _items[i].AlwaysVisibleText;
			textPaint.getTextBounds(txt, 0, txt.length(), bounds);
			// Fraction of the view width that the label, icon, padding and 3 extra pixels need. It
			// depends on getWidth, which is why onSizeChanged recomputes it.
			rel[i] = (double)(bounds.right-bounds.left+iconWidth+textpadding+3) / (double)getWidth();
		}
		
		double max = 0;
		for(MultiProgressBarItem it : _items) max+=it.Value;
		
		values = new double[_items.length];
		for(int i=0;i<_items.length;i++) values[i] = _items[i].Value/max;
		
		for(int i=0;i<_items.length;i++){
			//zu kurze bar
			if(values[i] <= 0.001) continue;
			// Example: shares 0.95 and 0.05, both needing 0.1. Item 1 lacks 0.05, and only item 0
			// has surplus (0.85), so percentFor is 0.05. Item 0 gives up 0.85*0.05/0.85 = 0.05,
			// ending at 0.9 and 0.1.
			if(values[i] < rel[i]){
				//breite die addiert werden muss
				double toNotSubstr = 0;
				toNotSubstr += rel[i] - values[i];
				//ueberbreite die substr werden kann
				double toSubstr = 0;
				for(int k=0;k<_items.length;k++) toSubstr += Math.max(0, values[k] - rel[k]);
				// When no item has surplus width, the items after this one keep their plain
				// shares.
				if(toSubstr <= 0) return;
				
				double percentFor = Math.min(toNotSubstr, toSubstr); 
				
				for(int k=0;k<_items.length;k++) {
					double tsubs = Math.max(0, values[k] - rel[k]); //diesen anteil muss ich abziehen
					if(tsubs <= 0) continue; //das nicht, weil es bereits zu schmal ist
					tsubs = (tsubs * percentFor) / toSubstr;
					values[k] -= tsubs;
					values[i] += tsubs;
				}
			}
		}
	}

	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		
		float width = getWidth();
		if(_items == null) return;
		
		float currentValue = 0;
		for(int i=0;i<_items.length;i++){
			MultiProgressBarItem item = _items[i]; 
			float myValue = (float)values[i];
			if(myValue <= 0.001) continue;
			float xPos = 0+width*currentValue;
			
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(item.Color);
			// Each segment is painted from its start to the right edge, so the next segment covers
			// its tail. This square strip hides the left rounded corners so that joins look flat.
			if(i>0) canvas.drawRoundRect(new RectF(xPos, 0, xPos+roundingPxl, getHeight()), 0, 0, paint);
			canvas.drawRoundRect(new RectF(xPos, 0, width, getHeight()), roundingPxl, roundingPxl, paint);
			
			// Icon 0 means no icon. Otherwise a square icon of bar height is drawn, and the text
			// moves right by its width.
			if(item.Icon != 0) {
				Drawable d = getResources().getDrawable(item.Icon, null);
				d.setBounds((int)xPos,0,(int)xPos+iconWidth,iconHeight);
				d.draw(canvas);
				xPos += iconWidth;
			}
						
				
			if(item.getText().length() > 0) {
				Rect textBounds = new Rect();
		        float textHeight = textPaint.descent() - textPaint.ascent();
		        float textOffset = (height - textHeight) / 2 - textPaint.ascent();
				canvas.drawText(item.getText(),xPos+textpadding,textOffset,textPaint);
			}
			currentValue += myValue;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Icons are square with the bar height. calcPercent runs again because the minimum
		// fractions depend on the new width.
		iconHeight = iconWidth = height;
		
		calcPercent();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//Try for a width based on our minimum
		int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		int w = resolveSizeAndState(minw, widthMeasureSpec, 1);
		
		// The height requested is the fixed dip-based height, and the width is just padding plus
		// the suggested minimum.
		int h = resolveSizeAndState(height, heightMeasureSpec, 0);		

		setMeasuredDimension(w, h);
	}
	
	
	/**
	 * Eines der Items in der Bar
	 *
	 */
	public static class MultiProgressBarItem{
		public int Color = 0;
		public String AlwaysVisibleText = "";
		public String Description = "";
		public double Value = 0;
		public int Icon = 0;
		public MultiProgressBarItem(int color, String alwaysVisibleText, String description, double value){
			        Color = color;
			   AlwaysVisibleText = alwaysVisibleText;
			         Description = description;
			               Value = value;
		}
		public String getText(){ return this.AlwaysVisibleText + " " + this.Description; }
	}
}

/*
 * Builds a list of text items with optional colour, bold and icon, and shows them in an
 * AlertDialog. Items are added one by one, with an explicit id or one from getUnusedId, and each
 * id is also kept in ids. The dialog's adapter reads the items list when it draws rows, and a tap
 * hands the picked ListItem to the listener set by setOnItemSelectedListener before the dialog
 * closes.
 */
package com.selnerix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.ArrayList;

public class DropDown
{
	private ArrayList<Integer> ids;
	private int lastid=-1;
	private ArrayList<ListItem> items;
	AlertDialog.Builder builder = null;
	private DropDownListener ddlisten;

	public int textSize=24;
	public int padding=20;
	public int width=500;
		
	private ArrayList<Object> objects;

	public DropDown() {
		
		// The builder is made once, so a MainActivity instance must exist before a DropDown is
		// created.
		builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.mainActivity, R.style.AppBaseTheme));
		
		ids = new ArrayList<Integer>();
		items = new ArrayList<ListItem>();
		builder.setTitle("");

		builder.setAdapter(new CustomListViewAdapter(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					// A listener has to be set before a row is tapped; the dismiss comes only
					// after the listener call.
					ddlisten.onDropDownSelected(items.get(which));
					dialog.dismiss();
				}
				catch(Exception ee){Tools.handleException(ee);}	
			}
		});
	}

	/**
	 * The first call, with no ids yet, returns 0; after that the scan starts at lastid and takes
	 * the first id not in the list, e.g. ids {0,1} and lastid 0 give 1 on the next call. Ids below
	 * lastid are never revisited.
	 */
	private int getUnusedId()
	{
		if(ids.size()>0)
		{
			for(int i=lastid;i<10000;i++){
				if(!ids.contains(i)) {
					lastid = i; 
					break; 
				}	
			}
		}
		else
		{
			lastid=0;
		}
		
		return lastid;
	}
	
	public void addItems(String... items)
	{
		for(String item : items) 
		{
			addItem(item);
		}
	}

    public void addItem(String name)
	{
		addItem(name,getUnusedId());
	}
    
	/**
	 * The id is recorded without a duplicate check, so explicit ids can repeat or clash with
	 * generated ones.
	 */
	public void addItem(String name,int id)
	{
		addItem(name,id,new ListItemOptions());
	}
    
	public void addItem(String name,int id,ListItemOptions opts)
	{
		items.add(new ListItem(name, id, opts));
		ids.add(id);
	}
	
	public void addItem(ListItem li)
	{
		items.add(li);
		ids.add(li.id);

	}

	
	public int getLength()
	{
		return items.size();
	}

	public ListItem getItem(int ind)
	{
		// Indices past the end give null; a negative one still throws from the list.
		if(items.size()<=ind)
			return null;
			
		return items.get(ind);
	}


	AlertDialog dialog = null;
	
	public void showDialog(){
		showDialog(null,0,0);	
	}
	
	public void showDialog(View view,int x,int y)
	{
		// Each call creates a new dialog from the same builder, which shows the items as they are
		// at that moment.
		dialog = builder.create();

		dialog.show();
	}

	public static interface DropDownListener {
		void onDropDownSelected(ListItem item);
	}

	public void setOnItemSelectedListener(DropDownListener ddls) {
		ddlisten=ddls;
	}


	class CustomListViewAdapter extends BaseAdapter {

		@Override
		public int getCount()
		{
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try
			{

				// A new row is inflated only when no recycled view is passed in; recycled rows
				// keep the layout listener they already have.
				if (view == null) {

					LayoutInflater inflater = (LayoutInflater)MainActivity.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.choicelistitem, parent, false);

					view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							@Override
							public void onLayoutChange(View v, int left, int top, int right,
													   int bottom, int oldLeft, int oldTop, int oldRight,
													   int oldBottom) {
								try
								{
									// The row layout's root must be a LinearLayout, or this cast
									// fails in the handler on every layout change.
									LinearLayout ll =(LinearLayout)v;
									int count = ll.getChildCount();
									for(int i=0;i<count;i++)
									{
										ll.getChildAt(i).requestLayout();
									}
								}
								catch(Exception e)
								{
									Tools.handleException(e);
								}
							}
						});

				}


				// the view must be NOT null at this point

				TextView textview = (TextView) view.findViewById(androidx.media.R.id.text); // this id must match with TextView id in your xml file
				ListItem li = items.get(position);
				textview.setText(li.text);
				// Colour is only set when given, so a reused row keeps the colour it had before.
				if(li.opts.color!=null)
					textview.setTextColor(li.opts.color);

				if(li.opts.bold!=null && li.opts.bold)
					textview.setTypeface(null,Typeface.BOLD);
				else
					textview.setTypeface(null,Typeface.NORMAL);
					
				DynamicImageView im = (DynamicImageView)view.findViewById(androidx.media.R.id.icon);
				// An icon of null or 0 hides the image view with GONE, so it takes no space in the
				// row.
				if(li.opts.icon!=null&&li.opts.icon!=0)
				{
					im.setVisibility(View.VISIBLE);
					im.setImageResource(li.opts.icon);
				}	
				else
					im.setVisibility(View.GONE);

			}
			catch(Exception e)
			{
				Tools.handleException(e);
			}
			
			return view;
		}


	}
	
	public static class ListItem{
				
		public String text = "";
		public int id = -1;
		public ListItemOptions opts =new ListItemOptions();
		public Object Ob;
		public ListItem(String text,int id)
		{
			this(text,id,(ListItemOptions)null);
		}
		public ListItem(String text,int id,ListItemOptions opts)
		{
			this(text,id,null,opts);
		}
		public ListItem(String text,int id,Object ob)
		{
			this(text,id,ob,null);
		}
		public ListItem(String text,int id,Object ob,ListItemOptions opts)
		{
			this.text=text;
			this.id=id;
			// A null opts keeps the default options object, so opts is never null after
			// construction.
			if(opts!=null)
				this.opts=opts;
			this.Ob=ob;
		}

	}

	/**
	 * Null fields mean the row keeps its default style for that feature.
	 */
	public static class ListItemOptions {
		public Integer color = null;
		public Boolean bold = null;
		public Integer icon = null;
	}
}

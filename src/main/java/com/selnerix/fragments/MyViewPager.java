/*
 * Runs a ViewPager that pages endlessly through the shared fragment list in MainActivity.da.frags.
 * The adapter reports a fixed 10000 positions and maps each position to a list index by taking it
 * modulo the fragment count, so the pager can keep moving in either direction. Callers select
 * pages by fragment id, and setCurrentItem finds the nearest position showing that id, re-centring
 * when the position drifts near either end. MyFragmentList changes the list, notifies the adapter
 * and then calls setFixed so the same fragment stays on screen. While delticket mode runs on a
 * live connection, swiping is blocked and only the current page gets a title.
 */
package com.selnerix.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.ArrayList;

public class MyViewPager extends ViewPager  {


	/**
	 * True only while setCurrentItem(int, boolean) hands a move to the base class; the finally
	 * block clears it even when that call throws.
	 */
	public boolean disableOnPageChange=false;
	public MyViewPager(Context context)
	{
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	
	public int getCurrentFragment()
	{
		// Reduces the raw pager position modulo the fragment count to a list index and returns the
		// id stored there, not the index; the count must be above zero or the modulo throws.
		return getFrags().get(this.getCurrentItem()%getCount()).id;
	}
	
	public int getCount()
	{
		return MainActivity.da.frags.size();
	}

	public MyFragmentList getFrags()
	{
		return MainActivity.da.frags;
	}
	
		

	/**
	 * Binds a fragment id to a caption string resource and a fragment object; the adapter only
	 * uses that object's class to build new instances.
	 */
	public static class MyFragment 
	{
		public Object fragment=null;
	    public int ResIdCaption=0;
	    public int id=0;
	       
	    public MyFragment(int _id,int resIdCaption,Object _fragment) { 
	        this.id=_id;
	        this.ResIdCaption=resIdCaption;
	        this.fragment=_fragment;
	    }
	    
	    
	}
	
	
	public static class MyFragmentList
	{
		ArrayList<MyFragment> frags=new ArrayList<MyFragment>();
		/**
		 * Position count reported by the adapter, so the pager cycles through the list about 10000
		 * divided by the list size times.
		 */
		private static final int ITEMS_MAX_VALUES=10000;
		
		public int size()
		{
			return frags.size();
		}
		
		public MyFragment getById(int id)
		{
			for(int i=0;i<frags.size();i++)
			{
				if(frags.get(i).id==id)
					return frags.get(i);
			}
			return null;
		}
		
		/**
		 * Linear search that returns -1 when no fragment has the id.
		 */
		public int getIndex(int id)
		{
			for(int i=0;i<frags.size();i++)
			{
				if(frags.get(i).id==id)
					return i;
			}
			return -1;
		}
		
		public MyFragment get(int index)
		{
			return frags.get(index);
		}
		
		/**
		 * Duplicate ids are ignored, so the first fragment added with an id stays in place.
		 */
		public void add(MyFragment newfrag)
		{
			for(MyFragment frag:frags )
			{
				if(frag.id==newfrag.id)
					return;
			}
			// Read before the list grows so the shown fragment's id can be located again
			// afterwards.
			int curfrag=-1;
			if(MainActivity.mViewPager!=null)
				curfrag=MainActivity.mViewPager.getCurrentFragment();
			
			frags.add(newfrag);
			if(MainActivity.mSectionsPagerAdapter!=null)
			{
				MainActivity.mSectionsPagerAdapter.notifyDataSetChanged(); 
				// Jumps without animation to a position whose remainder equals the old fragment's
				// new index; with 3 fragments and the old one at index 1 this gives 1+300=301, and
				// 301%3 is 1.
				MainActivity.mViewPager.setFixed(getIndex(curfrag)+frags.size()*100);
			}
			
			
		}
		
		public void delete(int id)
		{
			
			int curfrag=-1;
			if(MainActivity.mViewPager!=null)
				curfrag=MainActivity.mViewPager.getCurrentFragment();
			
			
			for(int i=0;i<frags.size();i++)
			{
				if(frags.get(i).id==id)
				{
					frags.remove(i);
					if(MainActivity.mSectionsPagerAdapter!=null)
					{
						MainActivity.mSectionsPagerAdapter.notifyDataSetChanged();
						//the deleted fragment was shown, fall back to fragment id 102
						if(curfrag==id)
							curfrag=102;
						// Same re-centring as in add, using the id that was shown, or the fallback
						// id when the shown fragment was the one removed.
						MainActivity.mViewPager.setFixed(getIndex(curfrag)+frags.size()*100);
					}
					break;
				}
			}
		}

		public int getMaxItems()
		{
			return ITEMS_MAX_VALUES;
		}
		
	}
	
	
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public static MyFragment getFrag(int index)
		{
			return MainActivity.da.frags.get(index);
		}
		public static int getFragCount()
		{
			return MainActivity.da.frags.size();
		}
		
		@Override
		public Fragment getItem(int orgposition) {

			// Maps the large adapter position back into the list, so positions 2, 5 and 8 all give
			// index 2 when three fragments exist.
			int position=orgposition%getFragCount();
			
			
			Class c=getFrag(position).fragment.getClass();
			try {
				// Builds a fresh instance through the public no-argument constructor of the stored
				// object's class; on failure the error goes to Tools.handleException and null is
				// returned.
				return (Fragment) c.getConstructor().newInstance();
			} catch (Exception e) {
				Tools.handleException(e);
				
			}
			return null;
			
		}

		/**
		 * Reports the fixed maximum, not the list size.
		 */
		@Override
		public int getCount() {
			return MainActivity.da.frags.getMaxItems();
		}

		
		
		@Override
		public CharSequence getPageTitle(int orgposition) {
			
			try {
				
				
				int position=orgposition%getFragCount();
				// Here curfrag is a list index, not a fragment id as in MyFragmentList.
				int curfrag=MainActivity.mViewPager.getCurrentItem()%getFragCount();
				if(curfrag==position)
				{
					//vehicle number and, unless locked, driver number
					return MainActivity.mainActivity.getString(R.string.vehicle)+":"+MainActivity.da.mainSettings.prof.vehno+(MainActivity.mViewPager.isDelticketLocked()?"":" "+MainActivity.mainActivity.getString(R.string.driver)+":"+MainActivity.da.curDriverno);
				}
				
				// Under the delticket lock only the current page keeps a title.
				if(MainActivity.mViewPager.isDelticketLocked())
					return "";
				
				String caption=MainActivity.mainActivity.getString(getFrag(position).ResIdCaption);
				
				
				// A page with a lower index than the current one counts as lying on one side; the
				// checks below flip this across the wrap, so with three fragments and page 0
				// current, page 2 is treated like a lower index.
				boolean right=(curfrag>position);
				if(curfrag==0 && position==getFragCount()-1)
					right=!right;
				else if(curfrag==getFragCount()-1 && position==0)
					right=!right;
				
				// Arrow direction follows layout direction: in a right-to-left layout the two
				// arrow forms swap.
				if((right && !Tools.isRTL()) || !right && Tools.isRTL())
					return "<- "+caption;
				return caption+" ->";
			} catch (Exception e){Tools.handleException(e);}
			return "";
			
			
			
		}
		
	}

	/**
	 * Takes a fragment id, not a position, and scrolls smoothly.
	 */
	@Override
	public void setCurrentItem(int id)
	{
		try {
			setCurrentItem(id, true);
		} catch (Exception e){Tools.handleException(e);}
	}

	/**
	 * Takes a raw adapter position and bypasses the id lookup and the wrap logic.
	 */
	public void setFixed(int i)
	{
		super.setCurrentItem(i,false);
	}
	
	@Override
	public void setCurrentItem(int id, boolean smoothScroll)
	{
		try {
			
			// Unknown ids leave the pager where it is.
			if(getFrags().getById(id)==null)
				return;
			
			int position=getFrags().getIndex(id);
			
			// Signed distance from the current list index to the target index.
			int stepsBack=super.getCurrentItem()%getCount()-position;
			
			int newpos=super.getCurrentItem();
			
			
			// Near either end, the base moves to the middle of the range, on a position of the same
			// index, so later swipes have room both ways.
			if(!isPointerMid())
			{
				stepsBack=stepsBack>0?stepsBack-getCount():getCount()+stepsBack;
				newpos=MainActivity.da.frags.getMaxItems()/2/getCount()*getCount()+super.getCurrentItem()%getCount();
			}
			
			// Takes the shorter way round the cycle: with 3 fragments at position 5001 (index 0)
			// and target index 2, stepsBack is -2, becomes 1, and the pager moves to 5000, whose
			// index is 2.
			if(Math.abs(stepsBack)>getCount()/2)
			{
				//which direction
				stepsBack=stepsBack>0?stepsBack-getCount():getCount()+stepsBack;
			}
			
			
			disableOnPageChange=true;
			super.setCurrentItem(newpos-stepsBack,smoothScroll);
		} catch (Exception e){Tools.handleException(e);}
		finally {
			disableOnPageChange=false;
		}
	}

	
	
	//return true if the current index is more than one cycle away from both ends
	private boolean isPointerMid() 
	{
		int selFrag=super.getCurrentItem();
		
		// Positions up to the count, or from the maximum minus the count upward, count as near an
		// end.
		return (selFrag>getCount() && selFrag<(MainActivity.da.frags.getMaxItems()-getCount()));
	}

	/**
	 * Re-centres on the shown fragment without animation when the position is near an end,
	 * returning false in that case and true otherwise.
	 */
	public boolean checkPointerMid()
	{
		if(!isPointerMid())
		{
			setCurrentItem(getCurrentFragment(), false);
			return false;
		}
		return true;
	}

	/**
	 * The lock holds while the profile's delTicketMode flag is set and the connection state is
	 * connected.
	 */
	public boolean isDelticketLocked()
	{
		//don't allow change frag during delticket is running
		return (MainActivity.da.mainSettings.prof.delTicketMode && MainActivity.da.conState==Constant.ConnectionState.connected);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning false here and in the two overrides below drops swipe gestures, so only code
		// can change the page while locked.
		if(isDelticketLocked())
			return false;
		
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(isDelticketLocked())
			return false;
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean canScrollHorizontally (int direction)
	{
		if(isDelticketLocked())
			return false;

		return super.canScrollHorizontally(direction);
	}
	

}

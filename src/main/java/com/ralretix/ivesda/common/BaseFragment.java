/*
 * Helpers that let a fragment add, replace and remove fragments, either in its own child manager
 * or in the host activity's manager. Each method builds and commits one transaction, and prints
 * and swallows any exception, so failures never reach the caller.
 */
package com.ralretix.ivesda.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

public class BaseFragment extends Fragment
{
 
    /**
     * Replaces whatever is in the container in the child manager and pushes the change on the back
     * stack under the name trans; a null trans becomes the name "null".
     */
    public void addChildFragment(int RidContatiner,Fragment cFragment,String trans){
	
		try{
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(RidContatiner, cFragment).addToBackStack(""+trans);
    	    fragmentTransaction.commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	  public void toast(String sMessage)
	    {
	        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
	    }
    /**
     * Adds to the child manager with no back-stack entry, so Back does not undo it.
     */
    public void addChildFragment(int RidContatiner,Fragment cFragment){
	
		try{
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(RidContatiner, cFragment);
    	    fragmentTransaction.commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * executePendingTransactions runs before this removal is committed, so it only flushes work
	 * queued earlier. commit then queues the removal; it throws once the activity has saved state,
	 * and that exception is caught here.
	 */
	public void popMe(Fragment cFragment){
		try{
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.remove(cFragment);
	        fragmentManager.executePendingTransactions();
	        fragmentTransaction.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Uses the activity's manager, so the container id must be in the activity's layout, not this
	 * fragment's.
	 */
	public void addChildFragment(int RidContatiner,Fragment cFragment, boolean isInBack){
		try{
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	    fragmentTransaction.add(RidContatiner, cFragment);
    	    if(isInBack)
    	    	fragmentTransaction.addToBackStack(null); 	
    	    
    	    fragmentTransaction.commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void popMeChild(Fragment cFragment){
		try{
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.remove(cFragment);
	        fragmentManager.executePendingTransactions();
	        fragmentTransaction.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

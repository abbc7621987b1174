package pt.taltero.lib.helper;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Show;

/**
 * Calls onResumeFragment() on whichever fragment is current when the back stack changes. The
 * activity is held weakly, so this helper does not keep it alive.
 */
public class ResumableFragmentHelper {

	private static final String TAG = "ResumableFragmentHelper";
	private boolean logWithShow = false;

	WeakReference<FragmentActivity> fragActivityRef;
	ArrayList<String> fragmentsInBackStack;

	/**
	 * 
	 * @param fragmentsInBackStack Arraylist with the tags for <b>ALL</b> of the fragments in the backstack
	 */
	public ResumableFragmentHelper(FragmentActivity context, ArrayList<String> fragmentsInBackStack) {
		super();
		this.fragActivityRef = new WeakReference<FragmentActivity>(context);
		// The list is kept by reference, so later changes the caller makes to it are seen here.
		// Its order decides which visible fragment wins.
		this.fragmentsInBackStack = fragmentsInBackStack;
	}

	/**
	 * Add a listener for when the backstack changes.
	 * Will call onResumeFragment() for the fragment on the top of the 
	 * backstack, if it is implementing ResumableFragment.
	 * <br>
	 * Will try to find the visible fragment if the backstack is empty.
	 */
	public void addOnBackStackChangedListener(){
		FragmentManager fm = fragActivityRef.get().getSupportFragmentManager();
		FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				log("onBackStackChanged() chamado!");
				resumeFragment();
			}
		};
		// Each call registers another listener, so calling this twice resumes the top fragment
		// twice per back stack change.
		fm.addOnBackStackChangedListener(backStackListener);
	}

	/**
	 * Forces the fragment on the top of the stack to resume, and will
	 * call onResumeFragment() on the same.
	 * <br>
	 * Will try to find the visible fragment if the backstack is empty.
	 */
	public void forceOnResumeFragment() {
		resumeFragment();
	}

	/**
	 * Will call onResumeFragment() on the fragment that is on the top of the backstack
	 * <br>
	 * Will try to find the visible fragment if the backstack is empty.
	 */
	private void resumeFragment() {
		Fragment fragment = getFragmentOnTopOfStack();
		if(fragment == null){
			loge("resumeFragment() - ERROR, getFragmentOnTopOfStack() returned a null fragment.");
			return;
		}

		// A fragment that does not implement ResumableFragment is only logged, not rethrown.
		try {
			((ResumableFragment) fragment).onResumeFragment();
		} catch (ClassCastException e) {
			loge("resumeFragment() - ERROR, the fragment on the top of the stack is not implementing ResumableFragment.");
		}
	}


	/**
	 * Will get the fragment that is on the top of the backstack.
	 * If there are no fragments on the backstack,
	 * it will try to find a visible fragment
	 * 
	 * @return A Fragment, if found, or null
	 */
	private Fragment getFragmentOnTopOfStack() {
		FragmentManager fm = fragActivityRef.get().getSupportFragmentManager();

		// With an empty back stack, the fallback scans the known tags in fragmentsInBackStack.
		if(fm.getBackStackEntryCount() == 0){
			log("getFragmentOnTopOfStack() - Backstack is empty, I'm going to check for a visible fragment");
			return getVisibleFragment();
		}
		int topOfBackstack = fm.getBackStackEntryCount()-1;
		// The back stack entry name is used as the fragment tag. Transactions must therefore pass
		// the same string to addToBackStack() and as the fragment tag, or this lookup returns
		// null.
		String tag = fm.getBackStackEntryAt(topOfBackstack).getName();
		log("The fragment on top of the stack is: "+tag);
		Fragment fragment = fm.findFragmentByTag(tag);

		return fragment;
	}

	/**
	 * Get the first visible fragment in the activity.
	 * This method checks the fragments by looking into fragmentsInBackStack.
	 * It must be initialized in the ResumableFragmentHelper constructor.
	 * 
	 * @return - Fragment that is visible, or null if none is visible.
	 */
	private Fragment getVisibleFragment(){
		FragmentManager fm = fragActivityRef.get().getSupportFragmentManager();

		Fragment fragment;
		String tag;
		// The first tag whose fragment exists and is visible is returned. Tags with no matching
		// fragment are skipped.
		for(int i = 0; i < fragmentsInBackStack.size(); i++){
			tag = fragmentsInBackStack.get(i);
			fragment = fm.findFragmentByTag(tag);
			if(isFragmentVisible(fragment)){
				log("getVisibleFragment() - Visible fragment is: "+tag);
				return fragment;
			}
		}
		loge("getVisibleFragment() - No fragment is visible, will return null");
		return null;
	}

	/**
	 * Check if fragment is null and if is visible.
	 * 
	 * @param fragment - Fragment to be checked
	 * @return If is not null and isVisible returns true, returns false otherwise
	 */
	private static boolean isFragmentVisible(Fragment fragment){
		if(fragment == null){
			return false;
		}
		return fragment.isVisible();
	}


	public boolean isLogWithShow() {
		return logWithShow;
	}

	public void setLogWithShow(boolean logWithShow) {
		this.logWithShow = logWithShow;
	}

	/**
	 * logWithShow switches output from android.util.Log to Show. The level (info or error) is
	 * kept.
	 */
	private void log(String message){
		if(!logWithShow){
			Log.i(TAG, message);
		} else {
			Show.i(TAG, message);
		}
	}

	private void loge(String message){
		if(!logWithShow){
			Log.e(TAG, message);
		} else {
			Show.e(TAG, message);
		}
	}
}

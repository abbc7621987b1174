package pt.taltero.lib.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * 
 * 
 * Add/Replace fragments from the Activit that contains them by calling these
 * funtions on that Activity.
 * 
 */
public class UtilFragment {
	private static final String TAG = "UtilFragment";

	/**
	 * Add a new fragment inside a container FrameLayout, and add it to the back
	 * stack.
	 * 
	 * @param activity
	 *            The activity to which the container FrameLayout is in.
	 * @param fragment
	 *            The new fragment to be added.
	 * @param containerId
	 *            The Activity's FrameLayout id.
	 */
	public static void addFragment(FragmentActivity activity,
			Fragment fragment, int containerId) {
		// An empty tag means neither the fragment nor its back stack entry gets a name.
		addFragmentInternal(activity, fragment, containerId, "");
	}

	/**
	 * Add a new fragment inside a container FrameLayout, and add it to the back
	 * stack.
	 * 
	 * @param activity
	 *            The activity to which the container FrameLayout is in.
	 * @param fragment
	 *            The new fragment to be added.
	 * @param containerId
	 *            The Activity's FrameLayout id.
	 * @param fragmentTag
	 *            The tag to be set to this same fragment, and associated with
	 *            the backStack.
	 */
	public static void addFragment(FragmentActivity activity,
			Fragment fragment, int containerId, String fragmentTag) {
		addFragmentInternal(activity, fragment, containerId, fragmentTag);
	}

	/**
	 * Replace a fragment inside a container FrameLayout, and clears the
	 * backStack.
	 */
	public static void replaceFragment(FragmentActivity activity,
			Fragment fragment, int containerId) {
		replaceFragmentInternal(activity, fragment, containerId, "", true);
	}

	/**
	 * Replace a fragment inside a container FrameLayout, and clears the
	 * backStack.
	 */
	public static void replaceFragment(FragmentActivity activity,
			Fragment fragment, int containerId, String fragmentTag) {
		replaceFragmentInternal(activity, fragment, containerId, fragmentTag,
				true);
	}

	/**
	 * Replace a fragment inside a container FrameLayout, and add it to the back
	 * stack. It doesnt clear the backstack.
	 */
	public static void replaceFragmentAddToBackstack(FragmentActivity activity,
			Fragment fragment, int containerId, String fragmentTag,
			boolean animate) {
		// The entering fragment slides in from the left and the leaving one out to the right.
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (animate) {
			// Only enter and exit animations are set, so popping this entry is not animated.
			transaction.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
		transaction.replace(containerId, fragment, fragmentTag);
		// The back stack entry is named after the fragment tag, so it can later be popped by that
		// name.
		transaction.addToBackStack(fragmentTag);
		// commit() throws if the activity has already saved its state.
		transaction.commit();
	}

	/**
	 * Calls replaceFragmentAddToBackstack() with animate=false.
	 * 
	 * @see UtilFragment#replaceFragmentAddToBackstack(FragmentActivity,
	 *      Fragment, int, String, boolean)
	 */
	public static void replaceFragmentAddToBackstack(FragmentActivity activity,
			Fragment fragment, int containerId, String fragmentTag) {
		replaceFragmentAddToBackstack(activity, fragment, containerId,
				fragmentTag, false);
	}

	/**
	 * Pops all entries off the back stack.
	 */
	public static void clearBackStack(FragmentActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, not run
		// at once.
		fragmentManager.popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);

	}

	private static void replaceFragmentInternal(FragmentActivity activity,
			Fragment fragment, int containerId, String fragmentTag,
			boolean clearBackStack) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (clearBackStack) {
			// The pop is queued before this transaction is committed, so it runs first and does
			// not remove the new fragment.
			fragmentManager.popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// fragmentTag must not be null. "" means replace without a tag.
		if (fragmentTag.equals("")) {
			transaction.replace(containerId, fragment);
		} else {
			transaction.replace(containerId, fragment, fragmentTag);
		}
		transaction.commit();
	}

	/**
	 * @param fragmentTag
	 *            If == "", use null.
	 */
	private static void addFragmentInternal(FragmentActivity activity,
			Fragment fragment, int containerId, String fragmentTag) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// "" is mapped to no tag and an unnamed back stack entry.
		if (fragmentTag.equals("")) {
			transaction.add(containerId, fragment);
			transaction.addToBackStack(null);
		} else {
			transaction.add(containerId, fragment, fragmentTag);
			transaction.addToBackStack(fragmentTag);
		}
		transaction.commit();
	}

}

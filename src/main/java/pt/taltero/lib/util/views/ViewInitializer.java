package pt.taltero.lib.util.views;

import android.view.View;

/**
 * Finds views under one root view; get() returns the type the caller assigns to.
 */
public class ViewInitializer {

	private View root;

	public ViewInitializer(View root) {
		this.root = root;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T get(int id) {
		return (T) root.findViewById(id);
	}
}

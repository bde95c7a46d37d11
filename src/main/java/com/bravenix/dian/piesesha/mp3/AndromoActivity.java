package com.bravenix.dian.piesesha.mp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lays the screen out through setContentView() and makes the
 * toolbar with id toolbar the action bar; the screens fill in the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent screen of this app to go up to.
	 */
	static class ParentChecker {
		/**
		 * True when the parent list names a screen other than this one. The style names the look
		 * of the Up arrow; it does not change the answer.
		 */
		boolean isReachable(AndromoActivity activity, String style) {
			String ownClassName = activity.getClass().getName();
			for (String className : activity.getParentClassNamesArray()) {
				if (!ownClassName.equals(activity.getPackageName() + '.' + className)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No colour swatch is taken from an image in this app: -1 stands for none.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleId) {
		// With the toolbar as the action bar, the title goes to the toolbar.
		setTitle(titleId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its items; true shows the menu. The
	 * flag is the screen's own and changes nothing here.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Inflates the screen's layout. */
	protected abstract void setContentView();

	/** Called once the screen is built with the toolbar and status bar colours, -1 for none. */
	protected abstract void onToolbarSwatchReady(int swatchColor, int statusBarSwatchColor);

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** The class names, within the package, of the screens that can be this one's parent. */
	public abstract String[] getParentClassNamesArray();
}

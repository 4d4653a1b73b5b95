/*
 * A View subclass whose constructor only passes the context up to View and adds nothing.
 */
package com.abc.abc;

import android.content.Context;
import android.view.View;

// the view the activity makes of itself at start
public class WindowView extends View {

	public WindowView(Context context) {
		super(context);
	}
}

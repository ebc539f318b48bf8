package se.ixdazo.android.app;

import android.app.Dialog;
import android.content.Context;

public final class DialogUtils
{
	/**
	 * A dialog in the given style that shows the given layout.
	 */
	public static Dialog createDialogWithStyleAndLayout(Context context, int style, int layout)
	{
		Dialog dialog = new Dialog(context, style);
		dialog.setContentView(layout);
		return dialog;
	}

	private DialogUtils()
	{
	}
}

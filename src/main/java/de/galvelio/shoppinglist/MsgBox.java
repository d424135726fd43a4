/*
 * Shows modal alert dialogs with AlertDialog.Builder: ask offers two buttons that run the given
 * callbacks, and msg shows a message whose single OK button only closes the dialog.
 */
package de.galvelio.shoppinglist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MsgBox {

	/**
	 * A yes/no question; onNo may be null.
	 */
	public static void ask(Context context, String message, String yesText, String noText, final Runnable onYes,
			final Runnable onNo) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// onYes is run without a null check, so callers must always pass one.
						onYes.run();
					}
				}).setNegativeButton(noText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (onNo != null)
							onNo.run();
					}
				}).show();
	}

	public static void msg(Context context, String message) {
		// A null listener on the OK button leaves the dialog to close itself when pressed.
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}

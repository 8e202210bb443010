/*
 * Builder setters record the message and, for each button, its text, background and listener.
 * create then builds an untitled dialog from layout mydialog and applies them, both buttons going
 * through setButton and differing only in view id and DialogInterface constant. Setters return the
 * builder, so calls chain in any order, but only values set before create reach the dialog, and
 * each create makes a new dialog.
 */
package com.velretro.customcontrols;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velretro.virtualorienteering.R;

/**
 * Message dialog in the app's own look (layout mydialog): a message and up to two buttons, each
 * with its own text, background and listener. A button that was not set is not shown.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private Drawable positiveButtonBackground;
		private Drawable negativeButtonBackground;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, Drawable background, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonBackground = background;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, Drawable background, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonBackground = background;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public MyDialog create() {
			MyDialog dialog = new MyDialog(context);
			// The no-title feature has to be requested before setContentView, since Android
			// rejects window features once content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.mydialog);
			((TextView) dialog.findViewById(R.id.txtMessage)).setText(message);
			// Passing null text to setPositiveButton or setNegativeButton hides that button just
			// as leaving it unset does.
			setButton(dialog, R.id.positiveButton, positiveButtonText, positiveButtonBackground,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, R.id.negativeButton, negativeButtonText, negativeButtonBackground,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * A click hands the listener the dialog and the button's DialogInterface id; the
		 * listener decides whether to dismiss.
		 */
		private void setButton(final MyDialog dialog, int viewId, String text, Drawable background,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(viewId);
			if (text == null) {
				// GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// A null background keeps the one the layout gives the button.
			if (background != null)
				button.setBackgroundDrawable(background);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With a null listener a click does nothing and the dialog stays open, since
					// nothing else here dismisses it.
					if (listener != null)
						listener.onClick(dialog, which);
				}
			});
		}
	}
}

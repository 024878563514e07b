/*
 * Builds and shows custom pop-up dialogs from app layouts, with one button, a confirm button, two
 * decision buttons, or no button. The public entry methods skip the work when the context is null
 * and otherwise route to one shared builder, passing a type code and button labels. Each show
 * replaces the shared dialog field, so release() and the built-in dismiss handler act only on the
 * most recently shown dialog.
 */
package com.galrarel.achiever974.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrarel.achiever974.R;

public class AlertBoxUtil {

	/**
	 * Null until a show method runs, so release() needs a prior show; each new dialog overwrites
	 * the previous reference.
	 */
	public Dialog dialog;
	private final int MESSAGE_ALERT = 1;
	private final int CONFIRM_ALERT = 2;
	private final int DECISION_ALERT = 3;

	public void release() {
		dialog.dismiss();
	}

	public void messageAlert(Context context, String title, String msg) {
		if (context != null)
			showAlertDialog(MESSAGE_ALERT, context, title, msg, null, null, "Ok");
	}

	public void confirmationAlert(Context context, String title, String msg, OnClickListener onButtonClickListener) {
		if (context != null)
			showAlertDialog(CONFIRM_ALERT, context, title, msg, onButtonClickListener, null, "Ok");
	}

	public void decisionAlert(Context context, String title, String msg, OnClickListener onButtonClickListener, OnClickListener onButtonClickListener1,
			String... buttonText) {
		if (context != null)
			showAlertDialog(DECISION_ALERT, context, title, msg, onButtonClickListener, onButtonClickListener1, buttonText);
	}

	/**
	 * A null title falls back to the app name, and an empty title hides the title row. The type
	 * code picks which buttons are wired; any other code shows only title and message.
	 */
	public void showAlertDialog(final int tpye, Context context, String title, String message, OnClickListener onButtonClickListener,
			OnClickListener onButtonClickListener1, String... buttonText) {

		if (title == null) {
			title = context.getResources().getString(R.string.app_name);
		}
		if (message == null) {
			message = "";
		}
		dialog = new Dialog(context);
		dialog.setCanceledOnTouchOutside(false);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.custom_alert_popup);
		TextView titleTextView = (TextView) dialog.findViewById(R.id.textView_title);
		final ImageView line = (ImageView) dialog.findViewById(R.id.imageView_line);
		final ImageView imageView_line3 = (ImageView) dialog.findViewById(R.id.imageView_line3);

		titleTextView.setText(title);
		if (title.equals("")) {
			titleTextView.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}

		TextView messageTextView = (TextView) dialog.findViewById(R.id.textView_message);
		messageTextView.setText(message);
		final Button ok;
		switch (tpye) {
		case MESSAGE_ALERT:

			ok = (Button) dialog.findViewById(R.id.button_positive);
			// Takes the last label; with the single "Ok" from messageAlert, last and first are the
			// same.
			ok.setText(buttonText[buttonText.length - 1]);
			// Only this type dismisses on its own; the other types leave closing to the caller's
			// listeners.
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case CONFIRM_ALERT:
			ok = (Button) dialog.findViewById(R.id.button_positive);
			ok.setText(buttonText[0]);
			// The caller's listener replaces any dismissal, so it must close the dialog itself,
			// for example through release().
			ok.setOnClickListener(onButtonClickListener);
			break;
		case DECISION_ALERT:
			ok = (Button) dialog.findViewById(R.id.button_positive);
			ok.setText(buttonText[0]);
			ok.setOnClickListener(onButtonClickListener);
			// The negative button and its divider are made visible only for decisions, so the
			// layout is expected to keep them hidden otherwise.
			final Button no = (Button) dialog.findViewById(R.id.button_negative);
			no.setVisibility(View.VISIBLE);
			imageView_line3.setVisibility(View.VISIBLE);
			// Uses the last label, so decisionAlert(..., "Yes", "No") gives "Yes"/"No", while a
			// single label puts the same text on both buttons.
			no.setText(buttonText[buttonText.length - 1]);
			no.setOnClickListener(onButtonClickListener1);

			break;
		default:

			break;
		}

		dialog.show();

	}

	public void showAlertDialogWithoutButton(Context context, String title, String message) {
		if (title == null) {
			title = context.getResources().getString(R.string.app_name);
		}
		if (message == null) {
			message = "";
		}

		dialog = new Dialog(context);
		// Touching outside closes this dialog, since it has no button to close it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.custom_alert_popup_without_button);
		TextView titleTextView = (TextView) dialog.findViewById(R.id.textView_title);
		final ImageView line = (ImageView) dialog.findViewById(R.id.imageView_line);

		titleTextView.setText(title);
		if (title.equals("")) {
			titleTextView.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}

		TextView messageTextView = (TextView) dialog.findViewById(R.id.textView_message);
		messageTextView.setText(message);
		dialog.show();
	}

}

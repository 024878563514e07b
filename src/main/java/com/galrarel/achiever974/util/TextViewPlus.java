/*
 * Provides a TextView that applies a font file from the app's assets, named by the customFont XML
 * attribute. The XML-inflating constructors read that attribute and load the font, while the
 * code-only constructor leaves the default typeface. Loading can also be triggered directly
 * through the public setCustomFont method.
 */
package com.galrarel.achiever974.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.galrarel.achiever974.R;

/**
 * {@link TextView} that applies a custom font loaded from the app's assets.
 */
public class TextViewPlus extends TextView {

	private static final String TAG = "TextView";

	public TextViewPlus(final Context context) {
		super(context);
	}

	public TextViewPlus(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewPlus(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(final Context ctx, final AttributeSet attrs) {

		final TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		final String customFont = ta.getString(R.styleable.TextViewPlus_customFont);
		setCustomFont(ctx, customFont);
		// Recycled after the string is copied out, since the typed array is a shared resource that
		// must be returned.
		ta.recycle();
	}

	/**
	 * Any exception while loading, such as an absent attribute or a missing asset, is logged and
	 * returns false, leaving the current typeface unchanged.
	 */
	public boolean setCustomFont(final Context ctx, final String asset) {

		Typeface typeface = null;

		try {
			typeface = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (final Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(typeface);

		return true;
	}
}

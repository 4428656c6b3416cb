/*
 * Applies the application's custom font, read from an asset path stored in a string resource, to a
 * TextView or a Paint. Each call loads a new Typeface. Any exception is logged at info level and
 * the target keeps its current typeface.
 */
package com.elsalia.ncspdc.utilities;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.elsalia.ncspdc.R;

public class TextUtility
{
	private static final String TAG = "TextUtility";

	public static void setTextViewTypeFace(TextView textView, Context context)
	{
		try
		{
			// Create the Typeface from Font File
		Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(),
				context.getResources().getString(R.string.application_typeface));
		textView.setTypeface(customFontTypeface);
		}
		catch (Exception e)
		{
			// Only the message is logged; the exception is not rethrown.
			Log.i(TAG, "setTextViewTypeFace " + e.getMessage());
		}
	}

	public static void setPaintTypeFace(Paint textPaint, Context context)
	{
		try
		{
			// Create the Typeface from Font File
		Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(),
				context.getResources().getString(R.string.application_typeface));
		textPaint.setTypeface(customFontTypeface);
		}
		catch (Exception e)
		{
			Log.i(TAG, "setPaintTypeFace " + e.getMessage());
		}
	}
}

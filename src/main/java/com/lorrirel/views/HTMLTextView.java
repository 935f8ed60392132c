/*
 * A TextView that shows its text as parsed HTML. It converts the text it was built with, such as
 * text set by a layout attribute, and any string passed to setHTMLText.
 */
package com.lorrirel.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HTMLTextView extends TextView {
	
	public static final String TAG = "HTMLTextView";

	public HTMLTextView(Context context) {
		super(context);
		init(context);
	}
	
	public HTMLTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public HTMLTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		
		String htmlText = getText().toString();
		// Any markup in the starting text is dropped by toString, and only its plain characters
		// are parsed.
		setText(Html.fromHtml(htmlText));
	}
	
	public void setHTMLText(String html) {
		setText(Html.fromHtml(html));
	}
	
}

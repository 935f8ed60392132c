package com.lorrirel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SearchView;

public class MySearchView extends SearchView{
	public MySearchView(Context context) {
		super(context,null);
	}

	public MySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back is consumed before the input method sees it. All other keys take the
		// default pre-IME handling.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyPreIme(keyCode, event);
	}
}

/*
 * Turns text committed by the input method into one GameView input event per Unicode code point.
 */
package com.tencent.tmgp.qjctx;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class MInputConnection  extends BaseInputConnection
{
	private	GameView mView;
	
	public MInputConnection(View targetview, Boolean fullEditor) {
		super(targetview, fullEditor);
		mView = (GameView) targetview;
	}


	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) 
	{	
		String str  = text.toString();
		
		
		// Counts code points rather than chars, so a surrogate pair yields one event instead of
		// two.
		int charLen = str.codePointCount(0, str.length());
	
		
		for(int i = 0; i < charLen; i++)
		{	
			// offsetByCodePoints maps code point index i to its char index.
			int  unicode = str.codePointAt(str.offsetByCodePoints(0, i));
		    mView.OnInputEvent(6, 0, unicode);
		   
		}

		return true;
	}

}

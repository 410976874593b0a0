/*
 * Extends WebView so it can report the page's selected text. Every constructor runs addJS, which,
 * outside the layout editor, enables JavaScript and registers a bridge under the name JSInterface.
 * getSelectedText runs a script that reads the selection and calls JSInterface.getText. getText
 * forwards the text to the WebViewTextSelection receiver set through SetWebViewTextSelection. That
 * receiver must be set before the script runs, because getText calls it directly.
 */
package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView that can report the currently selected text through a JavaScript interface.
 */

public class MyWebView extends WebView {
	private Context context;
	private WebAppInterface jsInterface;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJS(context);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addJS(context);
    }
    public MyWebView(Context context) {
        super(context);
        addJS(context);
    }

    /**
     * This delegates to the bridge, which exists only if addJS ran outside edit mode.
     */
    public void SetWebViewTextSelection(WebViewTextSelection activity) {
		jsInterface.SetWebViewTextSelection(activity);
	}

    /**
     * Each constructor calls this after super, so getSettings is already available.
     */
    void addJS(Context context) {
        if(!isInEditMode()) {

            this.context = context;

            jsInterface = new WebAppInterface(context);
            getSettings().setJavaScriptEnabled(true);
            addJavascriptInterface(jsInterface, "JSInterface");
        }
    }

	/**
	 * The script tries window.getSelection, then document.getSelection, then the older
	 * document.selection range. If none exists, txt stays undefined and is still passed to
	 * getText.
	 */
	String js = "(function getSelectedText() {" +
			"var txt;" +
			"if (window.getSelection) {" +
			"txt = window.getSelection().toString();" +
			"} else if (window.document.getSelection) {" +
			"txt = window.document.getSelection().toString();" +
			"} else if (window.document.selection) {" +
			"txt = window.document.selection.createRange().text;" +
			"}" +
			"JSInterface.getText(txt);" +
			"})()";

	public class WebAppInterface
	{
		Context mContext;
		WebViewTextSelection activity;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		public void SetWebViewTextSelection(WebViewTextSelection activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void getText(String text)
		{
			activity.SetWebViewTextSelection(text);
		}
	}
	public void getSelectedText() {
		// From KitKat on, evaluateJavascript runs the script without a navigation; older versions
		// load it as a javascript: URL. The callback is null because the text comes back through
		// getText.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript("javascript:" + js, null);
		}
		else {
			loadUrl("javascript:" + js);
		}

	}

}

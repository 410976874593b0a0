/*
 * Declares a single callback that hands an implementer one String result.
 */
package com.galvino.android.muzigridplayer;

interface WebViewTextSelection {
	public void SetWebViewTextSelection(String result);
}

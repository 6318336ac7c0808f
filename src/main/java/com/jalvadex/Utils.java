package com.jalvadex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import belnomex.app.R;

public class Utils {

	/**
	 * The API server's base URL (the string resource api_base_url) joined with an endpoint's path
	 * resource. The callers pass null for formatArgs, which is not read.
	 */
	public static String getCompleteApiUrl(Context ctx, int pathResId, Object[] formatArgs) {
		return ctx.getString(R.string.api_base_url) + ctx.getString(pathResId);
	}

	public static void copyToClipboard(Context ctx, String text) {
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}

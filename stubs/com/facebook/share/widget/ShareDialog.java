/**
 * Stand-in for the Facebook SDK's ShareDialog. There is no Facebook app or login here: show() hands the link (after
 * the quote, if any) to Android's share chooser, an ACTION_SEND text intent.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    public static void show(Activity activity, ShareLinkContent content) {
        String link = content.getContentUrl() == null ? "" : content.getContentUrl().toString();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, content.getQuote() == null ? link : content.getQuote() + "\n" + link);
        activity.startActivity(Intent.createChooser(send, "Share"));
    }
}

/*
 * Builds a plain-text ACTION_SEND intent and opens it in a chooser, started from the activity that
 * MainActivity holds statically.
 */
package com.ralrorel.scandeal.helpers;

import android.content.Intent;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.activities.MainActivity;

public class SocialHellper {

    /**
     * Offers the text to any app that can send it (mail, messengers, ...).
     */
    public static void Share(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // MainActivity.activity must already be set, because the chooser is started from it and
        // takes its title from sale_share.
        MainActivity.activity.startActivity(Intent.createChooser(intent, MainActivity.activity.getString(R.string.sale_share)));
    }
}

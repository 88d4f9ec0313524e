// Stand-in for the VK SDK's activity hooks: the stand-in sign-in opens no screen, so nothing
// reports back through them.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    public static void onCreate(Activity activity) {
    }

    /**
     * Does nothing here; the SDK's version passes a sign-in result on.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

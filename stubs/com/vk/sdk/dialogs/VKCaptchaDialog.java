// Stand-in for the VK SDK's captcha dialog: the stand-in asks no server, so no captcha comes.
package com.vk.sdk.dialogs;

import android.util.Log;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    public VKCaptchaDialog(VKError captchaError) {
    }

    /**
     * Logs only; the SDK's version shows a dialog with the captcha picture.
     */
    public void show() {
        Log.i("VKCaptchaDialog", "no captcha in the stand-in");
    }
}

// Stand-in for the VK SDK's image attachment: the picture to show in the share dialog.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {

    public final Bitmap imageData;

    /**
     * The parameters are dropped here; the SDK keeps them for the upload.
     */
    public VKUploadImage(Bitmap imageData, VKImageParameters parameters) {
        this.imageData = imageData;
    }
}

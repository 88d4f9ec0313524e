// Stand-in for the VK SDK's image attachment: the picture and its format.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {

    public final Bitmap imageData;
    public final VKImageParameters parameters;

    public VKUploadImage(Bitmap imageData, VKImageParameters parameters) {
        this.imageData = imageData;
        this.parameters = parameters;
    }
}

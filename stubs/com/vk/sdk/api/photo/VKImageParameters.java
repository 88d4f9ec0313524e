// Stand-in for the VK SDK's image upload format: the stand-in uploads nothing, so it holds none.
package com.vk.sdk.api.photo;

public class VKImageParameters {

    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}

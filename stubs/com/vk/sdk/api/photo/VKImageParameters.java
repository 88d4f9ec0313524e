// Stand-in for the VK SDK's image upload format.
package com.vk.sdk.api.photo;

public class VKImageParameters {

    public final String fileType;

    private VKImageParameters(String fileType) {
        this.fileType = fileType;
    }

    public static VKImageParameters pngImage() {
        return new VKImageParameters("png");
    }
}

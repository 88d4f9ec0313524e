// Stand-in for the VK SDK's sign-in: no network; authorize() opens a session in this process at
// once and tells the listener given to initialize().
package com.vk.sdk;

public class VKSdk {

    private static VKSdkListener listener;
    private static VKAccessToken token;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    /** True while a session is open. */
    public static boolean wakeUpSession() {
        return token != null;
    }

    /**
     * Sets a token and calls the listener before returning; the SDK instead opens a sign-in screen
     * and reports back later.
     */
    public static void authorize(String... scope) {
        token = new VKAccessToken();
        listener.onReceiveNewToken(token);
    }
}

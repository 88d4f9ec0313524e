// Stand-in for the VK SDK's access token: the mark of a session opened by the stand-in sign-in.
package com.vk.sdk;

public class VKAccessToken {
}

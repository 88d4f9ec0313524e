// Stand-in for the VK SDK's error: the stand-in asks no server, so none is ever made.
package com.vk.sdk.api;

public class VKError {
}

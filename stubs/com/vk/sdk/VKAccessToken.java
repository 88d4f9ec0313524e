// Stand-in for the VK SDK's access token: a local session with the scope it was asked for.
package com.vk.sdk;

import java.util.UUID;

public class VKAccessToken {

    public final String accessToken = UUID.randomUUID().toString();
    public final String[] scope;

    VKAccessToken(String[] scope) {
        this.scope = scope;
    }
}

/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.SendMessageToWX (the old WeChat Android
 * open SDK), written from this project's calls: the request to send a message.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        public WXMediaMessage message;
        /** 0: a chat session */
        public int scene;
    }
}

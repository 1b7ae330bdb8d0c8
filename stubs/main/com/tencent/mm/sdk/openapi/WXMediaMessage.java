/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage (the old WeChat Android
 * open SDK), written from this project's calls: a message and its content. The project sends text
 * only.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public WXTextObject mediaObject;
    public String description;
}

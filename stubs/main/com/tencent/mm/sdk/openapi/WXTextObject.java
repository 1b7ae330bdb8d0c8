/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXTextObject (the old WeChat Android
 * open SDK), written from this project's calls: the text content of a message.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
    public String text;
}

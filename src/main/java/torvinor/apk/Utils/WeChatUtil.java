/*
 * Wraps the WeChat SDK. The constructor creates the API object with BP01System's context and
 * registers the app ID; after that, ShareText sends plain text and IsExistedWeChat reports whether
 * the app is installed.
 */
package torvinor.apk.Utils;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import torvinor.apk.BP01System;

public class WeChatUtil {

    final private String LOG_TAG    = "[WeChatUtil]";

    final private String APP_ID = "YOUR_WECHAT_APP_ID";
    final private int WECHAT_API_VERSION  = 0x21020001;

    private IWXAPI mWeChatSDK;

    public WeChatUtil() {
        mWeChatSDK = WXAPIFactory.createWXAPI(BP01System.GetInstance(), APP_ID, true);
        mWeChatSDK.registerApp(APP_ID);
    }

    public void ShareText(String TextContent) {
        WXTextObject wx_text = new WXTextObject();

        wx_text.text = TextContent;

        WXMediaMessage wx_msg = new WXMediaMessage();
        wx_msg.mediaObject = wx_text;
        wx_msg.description = TextContent;

        SendMessageToWX.Req wx_req = new SendMessageToWX.Req();
        wx_req.message = wx_msg;
        // 0: send to a chat session
        wx_req.scene = 0;
        // The request is handed to the SDK, and its return value is discarded rather than passed
        // back to the caller.
        mWeChatSDK.sendReq(wx_req);
    }

    public boolean IsExistedWeChat() {
        return mWeChatSDK.isWXAppInstalled();
    }
}

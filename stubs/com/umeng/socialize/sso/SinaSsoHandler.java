// 替身：代替友盟社会化分享 SDK 的新浪 SSO 处理器 SinaSsoHandler（不是真正的 SDK）。行为同 UMSsoHandler：什么也不做。
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
}

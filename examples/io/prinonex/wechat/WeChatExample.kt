/*
 * Walks WeChat sign-in through GnjWeChatModule as JS calls it, printing each result: isInstalled
 * and an authorize with state s1 before WeChat is installed, then isInstalled again and two
 * authorizes after installing, one approved and one cancelled.
 */
package io.prinonex.wechat

import com.tencent.mm.opensdk.modelbase.BaseResp
import expo.modules.kotlin.JsRuntime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.wechat.WeChatApp

/** WeChat sign-in as the app's JavaScript asks for it, answered by the stand-in WeChat app. */
@RunWith(RobolectricTestRunner::class)
class WeChatExample {
  @Test
  fun signIn() {
    val app = RuntimeEnvironment.getApplication()
    val js = JsRuntime(GnjWeChatModule(), app)
    val wechat = WeChatApp(app)
    println("isConfigured -> ${js.call("isConfigured")}")
    println("isInstalled -> ${js.callAsync("isInstalled").await()}")
    println("authorize(s1) -> ${js.callAsync("authorize", "s1").await()}")

    wechat.install()
    println("WeChat installed; isInstalled -> ${js.callAsync("isInstalled").await()}")
    // The promise is taken before WeChatApp answers, because the answer settles an authorize that
    // is already waiting.
    val approved = js.callAsync("authorize", "s2")
    wechat.answer(BaseResp.ErrCode.ERR_OK)
    println("authorize(s2), approved in WeChat -> ${approved.await()}")
    val cancelled = js.callAsync("authorize", "s3")
    wechat.answer(BaseResp.ErrCode.ERR_USER_CANCEL)
    println("authorize(s3), cancelled in WeChat -> ${cancelled.await()}")
  }
}

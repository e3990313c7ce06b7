/*
 * Tests GnjWeChatModule's configuration check, install check and authorize flow through JsRuntime,
 * with WeChatApp controlling whether WeChat is installed and how it answers. WeChatAuth is a
 * Kotlin object whose appId, api and pending fields persist for the whole process, so they are
 * nulled by reflection before each test, and again within a test that changes the manifest.
 */
package io.prinonex.wechat

import android.app.Application
import com.tencent.mm.opensdk.modelbase.BaseResp
import expo.modules.kotlin.JsRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.wechat.WeChatApp

@RunWith(RobolectricTestRunner::class)
class GnjWeChatModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val js = JsRuntime(GnjWeChatModule(), app)
  private val wechat = WeChatApp(app)

  /** WeChatAuth keeps its state for the whole process: each test starts from none. */
  @Before
  fun freshWeChatAuth() {
    for (name in listOf("appId", "api", "pending")) {
      // Each named field is made accessible and set to null; a name that is not declared throws
      // NoSuchFieldException.
      WeChatAuth::class.java.getDeclaredField(name).apply { isAccessible = true }.set(WeChatAuth, null)
    }
  }

  @Test
  fun isConfiguredReadsTheManifestsAppId() {
    assertEquals(true, js.call("isConfigured"))
    // Cleared again so the app id is read anew instead of the one kept in appId.
    freshWeChatAuth()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData!!
      .putString(WeChatAuth.APP_ID_KEY, "  ")
    assertEquals(false, js.call("isConfigured"))
    assertEquals("ERR_WECHAT_NOT_CONFIGURED", js.callAsync("authorize", "s").await().code)
  }

  @Test
  fun isInstalledFollowsThePackage() {
    assertEquals(false, js.callAsync("isInstalled").await().value)
    assertEquals("ERR_WECHAT_NOT_INSTALLED", js.callAsync("authorize", "s").await().code)
    wechat.install()
    assertEquals(true, js.callAsync("isInstalled").await().value)
  }

  @Test
  fun authorizeResolvesWithTheCodeAfterWeChatsApproval() {
    wechat.install()
    val promise = js.callAsync("authorize", "s2")
    assertFalse(promise.isSettled)
    // The default answer approves; the returned activity is expected to have finished after
    // handing over the reply, and the code to be 24 characters long.
    val entry = wechat.answer()!!
    val result = promise.await().value as Map<*, *>
    assertEquals("s2", result["state"])
    assertEquals(24, (result["code"] as String).length)
    assertEquals(true, entry.isFinishing)
  }

  @Test
  fun cancelAndDenialMapToTheirErrors() {
    wechat.install()
    val cancelled = js.callAsync("authorize", "a")
    wechat.answer(BaseResp.ErrCode.ERR_USER_CANCEL)
    assertEquals("ERR_WECHAT_CANCELLED", cancelled.await().code)
    val denied = js.callAsync("authorize", "b")
    wechat.answer(BaseResp.ErrCode.ERR_AUTH_DENIED)
    assertEquals("ERR_WECHAT_DENIED", denied.await().code)
    val failed = js.callAsync("authorize", "c")
    wechat.answer(BaseResp.ErrCode.ERR_SENT_FAILED)
    assertEquals("ERR_WECHAT_FAILED", failed.await().code)
  }

  @Test
  fun aReplyForAnotherStateIsIgnoredAndANewAuthorizeReplacesTheWaitingOne() {
    wechat.install()
    val first = js.callAsync("authorize", "a")
    // A reply for another state leaves the waiting promise unsettled.
    wechat.answer(state = "other")
    assertFalse(first.isSettled)
    val second = js.callAsync("authorize", "b")
    // Starting a second authorize rejects the waiting first one as cancelled.
    assertEquals("ERR_WECHAT_CANCELLED", first.await().code)
    wechat.answer()
    assertEquals("b", (second.await().value as Map<*, *>)["state"])
  }
}

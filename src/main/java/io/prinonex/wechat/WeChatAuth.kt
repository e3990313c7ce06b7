/*
 * Keeps one lazily built WeChat SDK handle and at most one pending sign-in promise. authorize
 * stores the promise with its state and sends an auth request. WeChat's reply returns through the
 * entry activity to handleIntent, where the SDK dispatches to onResp, which maps the error code to
 * settle. settle acts only when the reply's state matches the stored one, so stale replies are
 * dropped.
 */
package io.prinonex.wechat

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise

/**
 * Process-wide WeChat sign-in state: the SDK handle, and the single pending
 * authorization waiting for WeChat's response.
 */
object WeChatAuth : IWXAPIEventHandler {
  const val APP_ID_KEY = "io.prinonex.wechat.APP_ID"

  private var appId: String? = null
  private var api: IWXAPI? = null
  private var pending: Promise? = null
  private var pendingState: String = ""

  /**
   * Read once from the host app's manifest meta-data; empty when missing or
   * unreadable.
   */
  @Synchronized
  fun appId(context: Context): String {
    // An empty result is cached too, so a missing key is not looked up again on later calls.
    appId?.let { return it }
    val resolved = try {
      val info = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
      )
      // Surrounding whitespace is stripped, and absent meta-data or a missing key yields an empty
      // id.
      info.metaData?.getString(APP_ID_KEY)?.trim().orEmpty()
    } catch (exception: Exception) {
      ""
    }
    appId = resolved
    return resolved
  }

  @Synchronized
  fun api(context: Context): IWXAPI? {
    api?.let { return it }
    // With an empty id no handle is built; callers treat null as not configured.
    val id = appId(context).ifEmpty { return null }
    val created = WXAPIFactory.createWXAPI(context.applicationContext, id, true)
    created.registerApp(id)
    api = created
    return created
  }

  fun isInstalled(context: Context): Boolean = api(context)?.isWXAppInstalled == true

  /**
   * Start a WeChat sign-in; the promise settles when WeChat's response for
   * the same `state` arrives.
   */
  @Synchronized
  fun authorize(context: Context, state: String, promise: Promise) {
    val wxApi = api(context)
    if (wxApi == null) {
      promise.reject("ERR_WECHAT_NOT_CONFIGURED", "WeChat sign-in is not set up in this build", null)
      return
    }
    if (!wxApi.isWXAppInstalled) {
      promise.reject("ERR_WECHAT_NOT_INSTALLED", "WeChat is not installed", null)
      return
    }

    // One flow at a time: a previous request still waiting is cancelled.
    pending?.reject("ERR_WECHAT_CANCELLED", "Replaced by a new WeChat sign-in", null)
    pending = promise
    pendingState = state

    val request = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      this.state = state
    }
    // A send failure rejects the promise just stored, because pendingState was set to this same
    // state.
    if (!wxApi.sendReq(request)) {
      settle(state, null, "ERR_WECHAT_FAILED", "WeChat could not be opened")
    }
  }

  fun handleIntent(context: Context, intent: Intent?): Boolean {
    val wxApi = api(context) ?: return false
    return try {
      // The SDK dispatches recognised WeChat data to onReq or onResp; an exception here reports
      // the intent as unhandled.
      wxApi.handleIntent(intent, this)
    } catch (exception: Exception) {
      false
    }
  }

  override fun onReq(request: BaseReq?) {}

  override fun onResp(response: BaseResp?) {
    val auth = response as? SendAuth.Resp ?: return
    // A null state becomes empty, which matches only a pending request that was started with an
    // empty state.
    val value = auth.state.orEmpty()
    when (auth.errCode) {
      BaseResp.ErrCode.ERR_OK -> settle(value, auth.code, null, null)
      BaseResp.ErrCode.ERR_USER_CANCEL -> settle(value, null, "ERR_WECHAT_CANCELLED", "WeChat sign-in was cancelled")
      BaseResp.ErrCode.ERR_AUTH_DENIED -> settle(value, null, "ERR_WECHAT_DENIED", "WeChat sign-in was not allowed")
      else -> settle(value, null, "ERR_WECHAT_FAILED", "WeChat error " + auth.errCode)
    }
  }

  @Synchronized
  private fun settle(state: String, code: String?, errorCode: String?, message: String?) {
    val promise = pending ?: return
    // A mismatch leaves the pending promise in place: a late reply for state "a" after "b"
    // replaced it changes nothing.
    if (state != pendingState) return
    // Cleared before settling, so each promise is completed at most once.
    pending = null
    pendingState = ""
    if (errorCode != null) {
      promise.reject(errorCode, message, null)
    } else if (code.isNullOrEmpty()) {
      promise.reject("ERR_WECHAT_FAILED", "WeChat returned no code", null)
    } else {
      // Resolve with the code and the state it belongs to.
      promise.resolve(mapOf("code" to code, "state" to state))
    }
  }
}

/*
 * Exposes WeChat sign-in to JavaScript as the GnjWeChat module: a synchronous configuration check,
 * an async install check, and authorize, which hands its promise to WeChatAuth to settle later
 * instead of returning a value.
 */
package io.prinonex.wechat

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GnjWeChatModule : Module() {
  // The application context is enough: the authorization happens in the
  // WeChat app itself and its result returns to `GnjWeChatEntryActivity`.
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    Name("GnjWeChat")

    // Configured only means the manifest app id is non-empty; no SDK handle is created here.
    Function("isConfigured") { WeChatAuth.appId(context).isNotEmpty() }

    AsyncFunction("isInstalled") { WeChatAuth.isInstalled(context) }

    AsyncFunction("authorize") { state: String, promise: Promise ->
      WeChatAuth.authorize(context, state, promise)
    }
  }
}

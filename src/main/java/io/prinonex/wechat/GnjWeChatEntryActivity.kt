/*
 * Both callbacks pass the arriving intent to WeChatAuth.handleIntent with the application context,
 * which outlives this short-lived activity.
 */
package io.prinonex.wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the intents WeChat sends back after an authorization request and
 * forwards them to [WeChatAuth], then closes right away.
 */
class GnjWeChatEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WeChatAuth.handleIntent(applicationContext, intent)
    finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Updates getIntent so later reads see this delivery rather than the launching one.
    setIntent(intent)
    WeChatAuth.handleIntent(applicationContext, intent)
    finish()
  }
}

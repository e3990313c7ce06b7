// Stand-in for the Expo JavaScript runtime's part, and no more: it creates a module as Expo does
// (with the application context and the current activity), calls its declared functions by name
// as JS would, hands the events it sends to listeners, and destroys it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JsRuntime(val module: Module, context: Context, activity: Activity? = null) {
  private val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()
  private val definition by lazy { module.definition() }

  init {
    module.appContext = AppContext(context, activity)
    module.eventListener = { name, body -> listeners.forEach { it(name, body.orEmpty()) } }
  }

  val name: String get() = definition.name

  fun addListener(listener: (String, Map<String, Any?>) -> Unit) {
    listeners += listener
  }

  /** A synchronous function: its value, or its exception thrown as JS would see it. */
  fun call(function: String, vararg args: Any?): Any? =
    (definition.functions[function] ?: error("$name has no function $function"))(args.toList())

  /** An async function: the promise that it settles. */
  fun callAsync(function: String, vararg args: Any?): JsPromise {
    val body = definition.asyncFunctions[function] ?: error("$name has no async function $function")
    val promise = JsPromise()
    try {
      body(args.toList(), promise)
    } catch (e: Throwable) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
    return promise
  }

  fun destroy() {
    definition.onDestroy?.invoke()
  }
}

/** A JS promise: settled once, by a value or by a coded error. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  val isSettled: Boolean get() = settled.count == 0L

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    settled.countDown()
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    this.code = code
    this.message = message
    settled.countDown()
  }

  fun await(millis: Long = 5000): JsPromise = apply { settled.await(millis, TimeUnit.MILLISECONDS) }

  override fun toString() = when {
    !isSettled -> "pending"
    code != null -> "rejected $code: $message"
    else -> "resolved $value"
  }
}

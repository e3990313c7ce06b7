// Stand-in for expo-modules-core's Module (the real package builds only inside React Native's
// Gradle and NDK build): the base of a native module, its context and its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  internal var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventListener?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

// Stand-in for expo-modules-core's Promise (the real package builds only inside React Native's
// Gradle and NDK build): the handle an async function settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

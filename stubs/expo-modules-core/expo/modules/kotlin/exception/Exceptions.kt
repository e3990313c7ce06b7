// Stand-in for expo-modules-core's Exceptions: only the ones the modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : Exception("The React context has been lost")
}

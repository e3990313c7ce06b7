// Stand-in for expo-modules-core's AppContext: the host's application context and its current
// activity, as the JS host hands them to a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity?)

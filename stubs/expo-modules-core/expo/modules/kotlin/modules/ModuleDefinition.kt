// Stand-in for expo-modules-core's module definition DSL: keeps the name and the
// functions a module declares, so that the JS host stand-in can call them by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  internal val functions: Map<String, (List<Any?>) -> Any?>,
  internal val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  internal val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  internal val functions = HashMap<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  // Any event may be sent; the names are not kept.
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // Low priority, so that a lambda without parameters takes the overload above, as it does in Expo.
  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  fun <P0, R> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    asyncFunctions[name] = { _, promise -> promise.resolve(body()) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, functions.toMap(), asyncFunctions.toMap(), onDestroy)
}

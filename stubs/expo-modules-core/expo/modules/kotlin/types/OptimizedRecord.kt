// Stand-in for expo-modules-core's OptimizedRecord mark.
package expo.modules.kotlin.types

annotation class OptimizedRecord

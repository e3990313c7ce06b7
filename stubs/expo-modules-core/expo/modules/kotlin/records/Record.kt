// Stand-in for expo-modules-core's records: a record type and the mark on its fields.
package expo.modules.kotlin.records

interface Record

annotation class Field

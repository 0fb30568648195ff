// Stand-in for React Native's Arguments and WritableMap: the map handed to JavaScript with an event.
package com.facebook.react.bridge

interface WritableMap {
  fun putString(key: String, value: String?)
}

class JavaOnlyMap : WritableMap {
  private val values = HashMap<String, Any?>()

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun toString(): String = values.toString()
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}

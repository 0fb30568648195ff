// Stand-in for React Native's Promise: how a native method answers JavaScript. PromiseImpl settles
// a future once; a rejection carries the code that JavaScript would see.
package com.facebook.react.bridge

import java.util.concurrent.CompletableFuture

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

class PromiseRejection(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class PromiseImpl : Promise {
  val future = CompletableFuture<Any?>()

  override fun resolve(value: Any?) {
    future.complete(value)
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    future.completeExceptionally(PromiseRejection(code, message, throwable))
  }
}

/*
 * Adapts a Kotlin one-argument function into an OkHttp interceptor. The chain is passed to the
 * function and its result is cast to a Response.
 */
package com.melvinia.beacon.internal.utilities;

import kotlin.jvm.functions.Function1;

import okhttp3.Interceptor;
import okhttp3.Response;

final class FunctionInterceptor implements Interceptor {
  private final Function1 function;

  FunctionInterceptor(Function1 function) {
    this.function = function;
  }

  @Override
  public final Response intercept(Chain chain) {
    // A ClassCastException is thrown if the function returns anything other than a Response.
    return (Response) function.invoke(chain);
  }
}

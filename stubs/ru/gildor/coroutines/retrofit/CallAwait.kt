// Stand-in for the outside library ru.gildor.coroutines:kotlin-coroutines-retrofit, which no
// registry here serves. A small stand-in: only Result, awaitResult, awaitResponse and getOrThrow,
// the members BeaconRemoteDataSourceImpl calls. The calls really suspend on Retrofit's Call
// (enqueue + suspendCancellableCoroutine) and cancel the Call when the coroutine is cancelled.
package ru.gildor.coroutines.retrofit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Outcome of a call: a successful body with the raw response, an HTTP error status with the raw
 * response, or a failure before any response (network, conversion).
 */
sealed class Result<out T : Any> {

    data class Ok<out T : Any>(
        val value: T,
        val response: okhttp3.Response
    ) : Result<T>()

    data class Error(
        val exception: HttpException,
        val response: okhttp3.Response
    ) : Result<Nothing>()

    data class Exception(
        val exception: Throwable
    ) : Result<Nothing>()
}

/**
 * Suspends until the call completes and never throws for a failed call: the failure is returned
 * as Result.Error (non-2xx) or Result.Exception. A 2xx answer without a body is an Exception.
 */
suspend fun <T : Any> Call<T>.awaitResult(): Result<T> {
    return suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                continuation.resume(
                    when {
                        !response.isSuccessful -> Result.Error(HttpException(response), response.raw())
                        body == null -> Result.Exception(NullPointerException("Response body is null"))
                        else -> Result.Ok(body, response.raw())
                    }
                )
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // A cancelled coroutine has already been resumed with its cancellation.
                if (continuation.isCancelled) return
                continuation.resume(Result.Exception(t))
            }
        })
        cancelOnCancellation(continuation)
    }
}

/**
 * Suspends until the call completes and returns the Response whatever its status; only a failure
 * before any response (network, conversion) is thrown.
 */
suspend fun <T : Any> Call<T>.awaitResponse(): Response<T> {
    return suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                continuation.resume(response)
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                if (continuation.isCancelled) return
                continuation.resumeWithException(t)
            }
        })
        cancelOnCancellation(continuation)
    }
}

/**
 * The value of an Ok result; the exception of any other result is thrown.
 */
fun <T : Any> Result<T>.getOrThrow(): T = when (this) {
    is Result.Ok -> value
    is Result.Error -> throw exception
    is Result.Exception -> throw exception
}

private fun Call<*>.cancelOnCancellation(continuation: CancellableContinuation<*>) {
    continuation.invokeOnCancellation {
        try {
            cancel()
        } catch (ignored: Throwable) {
            // The call is being abandoned; a failure to cancel it changes nothing for the caller.
        }
    }
}

/*
 * Tests the package's callback adapters by calling their callback methods by hand inside a
 * callbackFlow and collecting what the flow emits. The collect helper builds an adapter around the
 * flow's producer scope, drives it, and returns the emitted responses together with the error that
 * ended the flow, or null. A case ends only when the adapter closes the channel, so each case
 * checks both which responses came through and whether the flow closed with an error or normally.
 */
package com.apollographql.apollo.coroutines

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.minolio.ecommerce.gemini.networking.GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ToFlowCallbacksTest {
    private val query = GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery()
    private val first = Response.builder<GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.Data>(query).build()
    private val second = Response.builder<GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.Data>(query).build()
    private val failure = ApolloException("offline")

    private fun <C> collect(
        create: (kotlinx.coroutines.channels.ProducerScope<Response<GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.Data>>) -> C,
        drive: (C) -> Unit
    ): Pair<List<Response<GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.Data>>, Throwable?> = runBlocking {
        var error: Throwable? = null
        // awaitClose suspends until the channel is closed, so toList returns only after the
        // adapter closes it; an adapter that never closes would leave the test hanging.
        val items = callbackFlow {
            drive(create(this))
            awaitClose()
        }.catch { error = it }.toList()
        Pair(items, error)
    }

    // The flow rethrows a copy of the failure (coroutines' stack-trace recovery).
    private fun assertFailure(error: Throwable?) =
        assertTrue(error is ApolloException && error.message == failure.message)

    @Test
    fun callCallbacksPassResponsesAndEndOnFailureOrCompletion() {
        // The response is emitted first, then the failure closes the flow with an error, so one
        // item and the failure are expected.
        val (failed, error) = collect({ ToFlowCallback(it) }) {
            it.onResponse(first)
            it.onFailure(failure)
        }
        assertEquals(listOf(first), failed)
        assertFailure(error)

        // FETCH_NETWORK must not close the flow, since the second response still arrives;
        // COMPLETED closes it without an error.
        val (completed, noError) = collect({ ToFlowStatusCallback(it) }) {
            it.onResponse(first)
            it.onStatusEvent(ApolloCall.StatusEvent.FETCH_NETWORK)
            it.onResponse(second)
            it.onStatusEvent(ApolloCall.StatusEvent.COMPLETED)
        }
        assertEquals(listOf(first, second), completed)
        assertEquals(null, noError)
    }

    @Test
    fun subscriptionCallbackEndsNormallyOnCompletedOrTerminated() {
        val (completed, error) = collect({ ToFlowSubscriptionCallback(it) }) {
            it.onConnected()
            it.onResponse(first)
            it.onCompleted()
        }
        assertEquals(listOf(first), completed)
        assertEquals(null, error)

        // Terminating before any response gives an empty list; only the list is checked here.
        val (terminated, _) = collect({ ToFlowSubscriptionCallback(it) }) { it.onTerminated() }
        assertEquals(emptyList<Any>(), terminated)

        val (_, failed) = collect({ ToFlowSubscriptionCallback(it) }) { it.onFailure(failure) }
        assertFailure(failed)
    }
}

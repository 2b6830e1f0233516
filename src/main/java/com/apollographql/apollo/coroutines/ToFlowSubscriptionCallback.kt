/*
 * Feeds an Apollo subscription's responses into a producer scope's channel, ending the channel
 * with the error on failure and normally on completion or termination.
 */
package com.apollographql.apollo.coroutines

import com.apollographql.apollo.ApolloSubscriptionCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import kotlinx.coroutines.channels.ProducerScope

class ToFlowSubscriptionCallback<T>(private val scope: ProducerScope<Response<T>>) : ApolloSubscriptionCall.Callback<T> {

  override fun onResponse(response: Response<T>) {
    // catch any possible scope to be already closed.
    runCatching { scope.channel.offer(response) }
  }

  override fun onFailure(e: ApolloException) {
    scope.channel.close(e)
  }

  override fun onCompleted() {
    scope.channel.close()
  }

  /**
   * Closed without a cause, so collectors finish normally rather than fail.
   */
  override fun onTerminated() {
    scope.channel.close()
  }

  override fun onConnected() = Unit
}

/*
 * Feeds an Apollo call's responses into a coroutine producer scope, closing it with the exception
 * on failure and closing it normally when the call reports completion.
 */
package com.apollographql.apollo.coroutines

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import kotlinx.coroutines.channels.ProducerScope

class ToFlowStatusCallback<T>(private val scope: ProducerScope<Response<T>>) : ApolloCall.Callback<T>() {

  override fun onResponse(response: Response<T>) {
    // catch any possible scope to be already closed.
    runCatching { scope.offer(response) }
  }

  override fun onFailure(e: ApolloException) {
    scope.close(e)
  }

  override fun onStatusEvent(event: ApolloCall.StatusEvent) {
    // Any other status event leaves the scope open.
    if (event == ApolloCall.StatusEvent.COMPLETED) {
      scope.close()
    }
  }
}

/*
 * Adapts an Apollo call callback to a coroutine producer: each response is offered to the scope,
 * and a failure closes it with the error.
 */
package com.apollographql.apollo.coroutines

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import kotlinx.coroutines.channels.ProducerScope

class ToFlowCallback<T>(private val scope: ProducerScope<Response<T>>) : ApolloCall.Callback<T>() {

  override fun onResponse(response: Response<T>) {
    // catch any possible scope to be already closed.
    runCatching { scope.offer(response) }
  }

  override fun onFailure(e: ApolloException) {
    // Closing with e ends the stream so receivers get this exception.
    scope.close(e)
  }
}

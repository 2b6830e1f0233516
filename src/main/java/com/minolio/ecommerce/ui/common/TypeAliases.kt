/*
 * Names ExternalAPIResult with Nothing? fixed as its second type argument.
 */
package com.minolio.ecommerce.ui.common

typealias ServiceResult<T> = ExternalAPIResult<T, Nothing?>

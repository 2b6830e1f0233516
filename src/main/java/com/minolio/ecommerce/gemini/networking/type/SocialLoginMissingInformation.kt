/*
 * Carries the answers a social login's form asked for and writes them as one GraphQL input object.
 */
package com.minolio.ecommerce.gemini.networking.type

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller

/**
 * The answers to the form a social login asked for, in Apollo's generated input form. Only defined
 * inputs are written into the request.
 */
data class SocialLoginMissingInformation(
  val email: Input<String> = Input.absent(),
  val phoneNumber: Input<String> = Input.absent(),
  val fullName: Input<String> = Input.absent(),
  val referralCode: Input<String> = Input.absent(),
  val marketingConsent: Input<String> = Input.absent()
) : InputType {
  /**
   * Each field goes in only when its Input is defined; Input.absent() is not, so a field left at
   * its default is missing from the input object. A defined Input is written even when its value
   * is null. With only email set, the object holds the single key "email".
   */
  override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
    if (this@SocialLoginMissingInformation.email.defined) {
      writer.writeString("email", this@SocialLoginMissingInformation.email.value)
    }
    if (this@SocialLoginMissingInformation.phoneNumber.defined) {
      writer.writeString("phoneNumber", this@SocialLoginMissingInformation.phoneNumber.value)
    }
    if (this@SocialLoginMissingInformation.fullName.defined) {
      writer.writeString("fullName", this@SocialLoginMissingInformation.fullName.value)
    }
    if (this@SocialLoginMissingInformation.referralCode.defined) {
      writer.writeString("referralCode", this@SocialLoginMissingInformation.referralCode.value)
    }
    if (this@SocialLoginMissingInformation.marketingConsent.defined) {
      writer.writeString("marketingConsent", this@SocialLoginMissingInformation.marketingConsent.value)
    }
  }
}

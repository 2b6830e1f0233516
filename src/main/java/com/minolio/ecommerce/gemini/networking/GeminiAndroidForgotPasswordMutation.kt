/*
 * Wraps the forgottenPassword mutation for the Apollo client, with the e-mail address as its only
 * variable. composeRequestBody puts that variable and the document into a request. Each parse
 * overload reads the reply through responseFieldMapper into Data, which holds a single nullable
 * Boolean. The document and name in the companion are shared by all instances.
 */
package com.minolio.ecommerce.gemini.networking

import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Asks for the password reset details to be sent to an e-mail address; true when an account
 * has that address.
 */
data class GeminiAndroidForgotPasswordMutation(
  val email: String
) : Mutation<GeminiAndroidForgotPasswordMutation.Data, GeminiAndroidForgotPasswordMutation.Data, Operation.Variables> {
  /**
   * Transient, so serializing the operation leaves this object out; it reads email from the
   * enclosing instance each time.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // The key must be email, the $email name in QUERY_DOCUMENT, even though the server argument it
    // fills is username.
    override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
      this["email"] = this@GeminiAndroidForgotPasswordMutation.email
    }

    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
      writer.writeString("email", this@GeminiAndroidForgotPasswordMutation.email)
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
    Data(responseReader)
  }

  /**
   * ByteString input is copied into a Buffer, and the overloads without adapters use DEFAULT, so
   * all parsing lands here.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * The defaults send the whole document with persisted queries off.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
  )

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = autoPersistQueries,
      withQueryDocument = withQueryDocument,
      scalarTypeAdapters = scalarTypeAdapters
  )

  /**
   * forgottenPassword is null whenever the server returns null for the field, and a caller has to
   * tell that case apart from false.
   */
  data class Data(
    val forgottenPassword: Boolean?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeBoolean(RESPONSE_FIELDS[0], this@Data.forgottenPassword)
    }

    companion object {
      /**
       * Records input.username as fed by the email variable, matching forgottenPassword(input:
       * {username: $email}); true marks the Boolean optional.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forBoolean("forgottenPassword", "forgottenPassword", mapOf<String, Any>("input" to mapOf<String, Any>("username" to mapOf<String, Any>("kind" to "Variable", "variableName" to "email"))), true, null)
      )

      operator fun invoke(reader: ResponseReader) = Data(
          forgottenPassword = reader.readBoolean(RESPONSE_FIELDS[0])
      )
    }
  }

  companion object {
    /**
     * Used as the persisted-query id only when composeRequestBody is called with
     * autoPersistQueries set to true.
     */
    const val OPERATION_ID: String = "c54b46c90070200ee8112dca806c3e1304cbffced24d1f1ecd3db7f56ea7736d"

    /**
     * The field has no sub-selection because it returns a scalar; ${'$'} keeps Kotlin from
     * expanding $email as a template.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |mutation GeminiAndroidForgotPassword(${'$'}email: String!) {
        |  forgottenPassword(input: {username: ${'$'}email})
        |}
        """.trimMargin()
    )

    /**
     * Must stay equal to the name on the mutation line of QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GeminiAndroidForgotPassword"
    }
  }
}

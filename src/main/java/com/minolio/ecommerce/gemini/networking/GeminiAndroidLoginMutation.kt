/*
 * Wraps the login mutation for the Apollo client, with an e-mail address and a password as its
 * variables. composeRequestBody places them with the query document into a request. The parse
 * overloads send the reply through responseFieldMapper into Data and then into Login. Login
 * carries a token and an AuthenticationError, both nullable, so callers check which one the server
 * filled.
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
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Signs in with an e-mail address and password.
 */
data class GeminiAndroidLoginMutation(
  val email: String,
  val password: String
) : Mutation<GeminiAndroidLoginMutation.Data, GeminiAndroidLoginMutation.Data, Operation.Variables> {
  /**
   * Transient, so serializing the operation leaves this object out; it reads both credentials from
   * the enclosing instance.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // Both keys must match $email and $password in QUERY_DOCUMENT; the map is rebuilt on each
    // call.
    override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
      this["email"] = this@GeminiAndroidLoginMutation.email
      this["password"] = this@GeminiAndroidLoginMutation.password
    }

    // Both values are written as plain strings into the variables; the password goes in as given,
    // with no processing here.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
      writer.writeString("email", this@GeminiAndroidLoginMutation.email)
      writer.writeString("password", this@GeminiAndroidLoginMutation.password)
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data is its own wrapper type, so the parsed data is returned unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
    Data(responseReader)
  }

  /**
   * ByteString input is copied into a Buffer, and the overloads without adapters use DEFAULT, so
   * every parse ends here.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * The defaults send the whole document with persisted queries off; only the three-argument
   * overload changes that.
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

  data class Data(
    val login: Login?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], this@Data.login?.marshaller())
    }

    companion object {
      /**
       * Mirrors login(input: {username: $email, password: $password}), where the email variable
       * fills input.username. The field is optional, so Data.login is null when the server returns
       * null.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("login", "login", mapOf<String, Any>("input" to mapOf<String, Any>("username" to mapOf<String, Any>("kind" to "Variable", "variableName" to "email"), "password" to mapOf<String, Any>("kind" to "Variable", "variableName" to "password"))), true, null)
      )

      operator fun invoke(reader: ResponseReader) = Data(
          login = reader.readObject<Login>(RESPONSE_FIELDS[0]) {
            Login(it)
          }
      )
    }
  }

  /**
   * The default for __typename applies only when a Login is built by hand; parsing always supplies
   * the server's value, asserted non-null.
   */
  data class Login(
    val __typename: String = "AuthenticationResponse",
    val token: String?,
    val error: AuthenticationError?
  ) {
    /**
     * Writes in RESPONSE_FIELDS order; error is written as rawValue, the same string the reader
     * turns back into the enum.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], token)
      writer.writeString(RESPONSE_FIELDS[2], error?.rawValue)
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("token", "token", null, true, null),
          ResponseField.forEnum("error", "error", null, true, null)
      )

      /**
       * A null error string skips safeValueOf and leaves error null, while a null __typename
       * throws through !!.
       */
      operator fun invoke(reader: ResponseReader) = Login(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          token = reader.readString(RESPONSE_FIELDS[1]),
          error = reader.readString(RESPONSE_FIELDS[2])?.let { AuthenticationError.Companion.safeValueOf(it) }
      )
    }
  }

  companion object {
    /**
     * Used as the persisted-query id only when composeRequestBody is called with
     * autoPersistQueries set to true.
     */
    const val OPERATION_ID: String = "ff5f81a447bf8f2ae52786429310100b08770edce95e1251633f22ea5342f3e5"

    /**
     * ${'$'} produces a literal $ in the raw string; trimMargin then strips the margins and minify
     * collapses the whitespace.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |mutation GeminiAndroidLogin(${'$'}email: String!, ${'$'}password: String!) {
        |  login(input: {username: ${'$'}email, password: ${'$'}password}) {
        |    __typename
        |    token
        |    error
        |  }
        |}
        """.trimMargin()
    )

    /**
     * Must equal the name on the mutation line of QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GeminiAndroidLogin"
    }
  }
}

/*
 * Wraps the register mutation for the Apollo client: six string variables, from email to
 * referralCode, go into one input object on the server. composeRequestBody sends them with the
 * query document. The parse overloads read the reply through responseFieldMapper into Data and
 * then into Register, which holds a token, an AuthenticationError and a message, all nullable. The
 * six names appear in valueMap, marshaller, the RESPONSE_FIELDS arguments and QUERY_DOCUMENT, so
 * adding or renaming a variable means changing all four together.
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
 * Creates an account with the register form's answers and signs in with it.
 */
data class GeminiAndroidRegisterMutation(
  val email: String,
  val password: String,
  val fullName: String,
  val marketingConsent: String,
  val phoneNumber: String,
  val referralCode: String
) : Mutation<GeminiAndroidRegisterMutation.Data, GeminiAndroidRegisterMutation.Data, Operation.Variables> {
  /**
   * Transient, so serializing the operation leaves this object out; it reads all six values from
   * the enclosing instance.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // Every value is a non-null String, marketingConsent included, which matches String! in the
    // document; the constructor admits no null, so every answer must be passed as some string.
    override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
      this["email"] = this@GeminiAndroidRegisterMutation.email
      this["password"] = this@GeminiAndroidRegisterMutation.password
      this["fullName"] = this@GeminiAndroidRegisterMutation.fullName
      this["marketingConsent"] = this@GeminiAndroidRegisterMutation.marketingConsent
      this["phoneNumber"] = this@GeminiAndroidRegisterMutation.phoneNumber
      this["referralCode"] = this@GeminiAndroidRegisterMutation.referralCode
    }

    // Writes the six variables as strings under the names the document declares.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
      writer.writeString("email", this@GeminiAndroidRegisterMutation.email)
      writer.writeString("password", this@GeminiAndroidRegisterMutation.password)
      writer.writeString("fullName", this@GeminiAndroidRegisterMutation.fullName)
      writer.writeString("marketingConsent", this@GeminiAndroidRegisterMutation.marketingConsent)
      writer.writeString("phoneNumber", this@GeminiAndroidRegisterMutation.phoneNumber)
      writer.writeString("referralCode", this@GeminiAndroidRegisterMutation.referralCode)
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
    val register: Register?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], this@Data.register?.marshaller())
    }

    companion object {
      /**
       * Unlike login, the input keys here match the variable names one to one, as in
       * register(input: {email: $email, ...}); the field is optional, so Data.register can be
       * null.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("register", "register", mapOf<String, Any>("input" to mapOf<String, Any>(
              "email" to mapOf<String, Any>("kind" to "Variable", "variableName" to "email"),
              "password" to mapOf<String, Any>("kind" to "Variable", "variableName" to "password"),
              "fullName" to mapOf<String, Any>("kind" to "Variable", "variableName" to "fullName"),
              "marketingConsent" to mapOf<String, Any>("kind" to "Variable", "variableName" to "marketingConsent"),
              "phoneNumber" to mapOf<String, Any>("kind" to "Variable", "variableName" to "phoneNumber"),
              "referralCode" to mapOf<String, Any>("kind" to "Variable", "variableName" to "referralCode"))), true, null)
      )

      operator fun invoke(reader: ResponseReader) = Data(
          register = reader.readObject<Register>(RESPONSE_FIELDS[0]) {
            Register(it)
          }
      )
    }
  }

  /**
   * __typename defaults to AuthenticationResponse, the same type login returns; token, error and
   * message are each nullable and read independently.
   */
  data class Register(
    val __typename: String = "AuthenticationResponse",
    val token: String?,
    val error: AuthenticationError?,
    val message: String?
  ) {
    /**
     * Writes in RESPONSE_FIELDS order, with error as its raw string.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], token)
      writer.writeString(RESPONSE_FIELDS[2], error?.rawValue)
      writer.writeString(RESPONSE_FIELDS[3], message)
    }

    companion object {
      /**
       * marshaller and invoke share these indexes; message sits at index 3, so inserting a field
       * shifts it.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("token", "token", null, true, null),
          ResponseField.forEnum("error", "error", null, true, null),
          ResponseField.forString("message", "message", null, true, null)
      )

      /**
       * error stays null when the reply has none; otherwise its string goes through safeValueOf.
       */
      operator fun invoke(reader: ResponseReader) = Register(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          token = reader.readString(RESPONSE_FIELDS[1]),
          error = reader.readString(RESPONSE_FIELDS[2])?.let { AuthenticationError.Companion.safeValueOf(it) },
          message = reader.readString(RESPONSE_FIELDS[3])
      )
    }
  }

  companion object {
    /**
     * Used as the persisted-query id only when composeRequestBody is called with
     * autoPersistQueries set to true.
     */
    const val OPERATION_ID: String = "b77d16469c7691e2c6c65c9fd92a712c465f26d4575d4665eb18e00654b47518"

    /**
     * The first line declares all six variables as String!, so each must be sent non-null; ${'$'}
     * keeps Kotlin from treating them as templates.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |mutation GeminiAndroidRegister(${'$'}email: String!, ${'$'}password: String!, ${'$'}fullName: String!, ${'$'}marketingConsent: String!, ${'$'}phoneNumber: String!, ${'$'}referralCode: String!) {
        |  register(input: {email: ${'$'}email, password: ${'$'}password, fullName: ${'$'}fullName, marketingConsent: ${'$'}marketingConsent, phoneNumber: ${'$'}phoneNumber, referralCode: ${'$'}referralCode}) {
        |    __typename
        |    token
        |    error
        |    message
        |  }
        |}
        """.trimMargin()
    )

    /**
     * Must equal the name on the mutation line of QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GeminiAndroidRegister"
    }
  }
}

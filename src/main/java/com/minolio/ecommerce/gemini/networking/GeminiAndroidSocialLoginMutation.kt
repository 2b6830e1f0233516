/*
 * Describes the social login mutation for Apollo. The constructor's five values become the
 * operation's variables; QUERY_DOCUMENT and OPERATION_NAME say what is sent, and
 * composeRequestBody turns all of it into request bytes. On the way back, each parse overload ends
 * in SimpleOperationResponseParser, which uses responseFieldMapper to build Data and then
 * SocialLogin. Each of those reads its fields by index from its own RESPONSE_FIELDS array, so
 * every array must stay in step with its marshaller, its invoke and the document's selection. The
 * form under socialLogin is read with the register form class of the providers query, so the form
 * selections of the two documents must stay alike.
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
 * Signs in with a social provider's token; a token the shop does not know yet gets the form
 * of the details still needed.
 */
data class GeminiAndroidSocialLoginMutation(
  val siteId: Int,
  val siteCode: String,
  val type: Int,
  val provider: String,
  val token: String?
) : Mutation<GeminiAndroidSocialLoginMutation.Data, GeminiAndroidSocialLoginMutation.Data, Operation.Variables> {
  /**
   * Kept out of Java serialization. The object reads the constructor values through the outer
   * instance each time it is asked, so it holds no copies of them.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // The keys must match the $ variable names of QUERY_DOCUMENT and the variableName entries of
    // Data's RESPONSE_FIELDS. token goes into the map even when it is null.
    override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
      this["siteId"] = this@GeminiAndroidSocialLoginMutation.siteId
      this["siteCode"] = this@GeminiAndroidSocialLoginMutation.siteCode
      this["type"] = this@GeminiAndroidSocialLoginMutation.type
      this["provider"] = this@GeminiAndroidSocialLoginMutation.provider
      this["token"] = this@GeminiAndroidSocialLoginMutation.token
    }

    // Each writer call must match the variable's GraphQL type in the document: Int! for siteId and
    // type, and a String for the other three, of which only token may be null.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
      writer.writeInt("siteId", this@GeminiAndroidSocialLoginMutation.siteId)
      writer.writeString("siteCode", this@GeminiAndroidSocialLoginMutation.siteCode)
      writer.writeInt("type", this@GeminiAndroidSocialLoginMutation.type)
      writer.writeString("provider", this@GeminiAndroidSocialLoginMutation.provider)
      writer.writeString("token", this@GeminiAndroidSocialLoginMutation.token)
    }
  }

  /**
   * Returns the fixed id held in the companion object. It is a plain constant and is not worked
   * out from the document here.
   */
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data is both the raw and the wrapped type, so the parsed data is passed through unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * Called during parsing with the reader positioned on the response's data; Data.invoke reads
   * from there.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
    Data(responseReader)
  }

  /**
   * The other three parse overloads all end here.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Wraps the bytes in an okio Buffer so that byte strings and streams share one parse path.
   */
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * autoPersistQueries false and withQueryDocument true put the full document text in the body,
   * not only a reference to it.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = scalarTypeAdapters
  )

  /**
   * The same body as the overload above, with Apollo's default scalar adapters.
   */
  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
  )

  /**
   * Lets the caller choose how the body refers to the document.
   */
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
   * socialLogin is null when the response's socialLogin field is null.
   */
  data class Data(
    val socialLogin: SocialLogin?
  ) : Operation.Data {
    // Writes the data back out in the response's shape, using the same field as invoke reads.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], this@Data.socialLogin?.marshaller())
    }

    companion object {
      /**
       * The arguments map rebuilds the input object of the document. Each entry points to a
       * variable by name, so renaming a variable means changing it here, in QUERY_DOCUMENT and in
       * valueMap.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("socialLogin", "socialLogin", mapOf<String, Any>("input" to mapOf<String, Any>(
              "siteId" to mapOf<String, Any>("kind" to "Variable", "variableName" to "siteId"),
              "siteCode" to mapOf<String, Any>("kind" to "Variable", "variableName" to "siteCode"),
              "type" to mapOf<String, Any>("kind" to "Variable", "variableName" to "type"),
              "provider" to mapOf<String, Any>("kind" to "Variable", "variableName" to "provider"),
              "token" to mapOf<String, Any>("kind" to "Variable", "variableName" to "token"))), true, null)
      )

      /**
       * readObject reads socialLogin through a nested reader; the block turns that reader into a
       * SocialLogin.
       */
      operator fun invoke(reader: ResponseReader) = Data(
          socialLogin = reader.readObject<SocialLogin>(RESPONSE_FIELDS[0]) {
            SocialLogin(it)
          }
      )
    }
  }

  /**
   * error is read as a string and passed to safeValueOf, so a code the enum lacks, such as a new
   * server value, becomes UNKNOWN__ rather than failing the parse.
   */
  data class SocialLogin(
    val __typename: String = "SocialLoginResponse",
    val token: String?,
    val error: AuthenticationError?,
    val message: String?,
    val socialLoginToken: String?,
    val form: GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.RegisterForm?
  ) {
    /**
     * The writes go in the same index order as RESPONSE_FIELDS. error is written as its rawValue,
     * so UNKNOWN__ goes out as the text "UNKNOWN__".
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], token)
      writer.writeString(RESPONSE_FIELDS[2], error?.rawValue)
      writer.writeString(RESPONSE_FIELDS[3], message)
      writer.writeString(RESPONSE_FIELDS[4], socialLoginToken)
      writer.writeObject(RESPONSE_FIELDS[5], form?.marshaller())
    }

    companion object {
      /**
       * The index of each entry is what the marshaller and invoke use. Only __typename is not
       * optional, which is why invoke asserts it is non-null with !!.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("token", "token", null, true, null),
          ResponseField.forEnum("error", "error", null, true, null),
          ResponseField.forString("message", "message", null, true, null),
          ResponseField.forString("socialLoginToken", "socialLoginToken", null, true, null),
          ResponseField.forObject("form", "form", null, true, null)
      )

      /**
       * The form has the same selection as the register form of
       * [GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery], so that query's class reads it.
       */
      operator fun invoke(reader: ResponseReader) = SocialLogin(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          token = reader.readString(RESPONSE_FIELDS[1]),
          error = reader.readString(RESPONSE_FIELDS[2])?.let { AuthenticationError.Companion.safeValueOf(it) },
          message = reader.readString(RESPONSE_FIELDS[3]),
          socialLoginToken = reader.readString(RESPONSE_FIELDS[4]),
          form = reader.readObject<GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.RegisterForm>(RESPONSE_FIELDS[5]) {
            GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.RegisterForm(it)
          }
      )
    }
  }

  companion object {
    const val OPERATION_ID: String = "d43bc168edb1a31bdf412caa0b4c0dc8a17f6f17b3e60f06009894209d80d9c8"

    /**
     * trimMargin drops the "|" margins, and ${'$'} yields a literal dollar sign, because a bare $
     * starts a Kotlin template. For example, "${'$'}siteId" becomes "$siteId". minify then
     * shortens the whitespace before the text is sent.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |mutation GeminiAndroidSocialLogin(${'$'}siteId: Int!, ${'$'}siteCode: String!, ${'$'}type: Int!, ${'$'}provider: String!, ${'$'}token: String) {
        |  socialLogin(input: {siteId: ${'$'}siteId, siteCode: ${'$'}siteCode, type: ${'$'}type, provider: ${'$'}provider, token: ${'$'}token}) {
        |    __typename
        |    token
        |    error
        |    message
        |    socialLoginToken
        |    form {
        |      __typename
        |      identifier
        |      fields {
        |        __typename
        |        confirmable
        |        required
        |        name
        |        type
        |        validators {
        |          __typename
        |          name
        |          argument
        |        }
        |        answerOptions {
        |          __typename
        |          optionKey
        |          translation
        |        }
        |      }
        |    }
        |  }
        |}
        """.trimMargin()
    )

    /**
     * The name returned must match the mutation's name inside QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GeminiAndroidSocialLogin"
    }
  }
}

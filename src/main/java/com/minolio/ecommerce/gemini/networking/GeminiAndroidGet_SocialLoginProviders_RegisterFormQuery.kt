/*
 * Fetches the social login providers and the account-creation form in one GraphQL query that takes
 * no variables. A response is parsed by SimpleOperationResponseParser, which calls
 * responseFieldMapper to build Data. Data's companion invoke then reads each nested object through
 * the invoke of its nested class, down to Validator and AnswerOption. Every nested class keeps a
 * private RESPONSE_FIELDS array that its reader and its marshaller both index by position, so the
 * array order, the reads and the writes must all stay in step. Request bodies are built from
 * QUERY_DOCUMENT, with OPERATION_ID and OPERATION_NAME identifying the operation.
 */
package com.minolio.ecommerce.gemini.networking

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.minolio.ecommerce.gemini.networking.type.CustomType
import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gemini.networking.type.ValidatorName

import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Both data type parameters are Data, so wrapData can hand the parsed value back unchanged.
 */
class GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery : Query<GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.Data, GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.Data, Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * The form identifier is a literal inside the document and not a variable, so every call sends
   * the same request.
   */
  override fun variables(): Operation.Variables = Operation.EMPTY_VARIABLES

  override fun name(): OperationName = OPERATION_NAME

  /**
   * Delegates to Data's companion invoke, which is the same path that Data.Mapper() takes.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
    Data(responseReader)
  }

  /**
   * Every other parse overload ends up here. SimpleOperationResponseParser reads the whole
   * response and builds Data through responseFieldMapper.
   */
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * The ByteString is copied into a fresh okio Buffer so that it can go through the BufferedSource
   * overload.
   */
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  /**
   * Uses ScalarTypeAdapters.DEFAULT, so it depends on whatever adapters DEFAULT holds for the
   * DISPLAYSTRING and ID custom scalars.
   */
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Always includes the full query document and turns off automatic persisted queries. Only the
   * scalar adapters can vary.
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

  /**
   * Both flags are passed to the composer unchanged, so the caller decides whether the document
   * text is sent.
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

  override fun wrapData(data: Data?): Data? = data

  /**
   * Both root fields are nullable, so a response that lacks either one still parses to a Data with
   * that property set to null.
   */
  data class Data(
    val socialLoginProviders: List<SocialLoginProvider>?,
    val registerForm: RegisterForm?
  ) : Operation.Data {
    /**
     * Writes the fields in RESPONSE_FIELDS order. A null provider list goes to writeList as null,
     * and the lambda's value?. skips the iteration.
     */
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeList(RESPONSE_FIELDS[0], this@Data.socialLoginProviders) { value, listItemWriter ->
        value?.forEach { listItemWriter.writeObject(it.marshaller()) }
      }
      // A null registerForm writes a null object instead of calling a marshaller.
      writer.writeObject(RESPONSE_FIELDS[1], this@Data.registerForm?.marshaller())
    }

    companion object {
      /**
       * The second entry maps the response key registerForm to the server field form, with the
       * fixed input argument. Its response name must match the alias in QUERY_DOCUMENT, or the
       * reader will not find the value.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forList("socialLoginProviders", "socialLoginProviders", null, true, null),
          ResponseField.forObject("registerForm", "form", mapOf<String, Any>("input" to mapOf<String, Any>("identifier" to "ACCOUNT_CREATION")), true, null)
      )

      /**
       * A missing provider list stays null. If the list is present, the map with !! throws a
       * NullPointerException as soon as any element is null.
       */
      operator fun invoke(reader: ResponseReader) = Data(
          socialLoginProviders = reader.readList<SocialLoginProvider>(RESPONSE_FIELDS[0]) {
            it.readObject<SocialLoginProvider> {
              SocialLoginProvider(it)
            }
          }?.map { it!! },
          registerForm = reader.readObject<RegisterForm>(RESPONSE_FIELDS[1]) {
            RegisterForm(it)
          }
      )

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
        Data(responseReader)
      }
    }
  }

  /**
   * name is typed Any? because it is the DISPLAYSTRING custom scalar, and this class gives it no
   * concrete Kotlin type.
   */
  data class SocialLoginProvider(
    val __typename: String = "SocialLoginProvider",
    val code: String,
    val name: Any?,
    val iconUrl: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], code)
      // The cast works only because index 2 was built with forCustomType. Reordering
      // RESPONSE_FIELDS would make it fail with a ClassCastException.
      writer.writeCustom(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField, name)
      writer.writeString(RESPONSE_FIELDS[3], iconUrl)
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("code", "code", null, false, null),
          ResponseField.forCustomType("name", "name", null, true, CustomType.DISPLAYSTRING, null),
          ResponseField.forString("iconUrl", "iconUrl", null, true, null)
      )

      /**
       * __typename and code are asserted non-null, so a provider missing either one makes parsing
       * throw. name and iconUrl may be null.
       */
      operator fun invoke(reader: ResponseReader) = SocialLoginProvider(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          code = reader.readString(RESPONSE_FIELDS[1])!!,
          name = reader.readCustomType<Any>(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField),
          iconUrl = reader.readString(RESPONSE_FIELDS[3])
      )

      fun Mapper(): ResponseFieldMapper<SocialLoginProvider> = ResponseFieldMapper { responseReader ->
        SocialLoginProvider(responseReader)
      }
    }
  }

  data class RegisterForm(
    val __typename: String = "Form",
    val identifier: String,
    val fields: List<Field>
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      // identifier is the ID custom scalar, so it goes through writeCustom and the ID adapter
      // instead of writeString.
      writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, identifier)
      writer.writeList(RESPONSE_FIELDS[2], this@RegisterForm.fields) { value, listItemWriter ->
        value?.forEach { listItemWriter.writeObject(it.marshaller()) }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forCustomType("identifier", "identifier", null, false, CustomType.ID, null),
          ResponseField.forList("fields", "fields", null, false, null)
      )

      /**
       * The fields list and each of its items are asserted non-null. For example, a form whose
       * fields contain one null entry fails the whole parse instead of being dropped.
       */
      operator fun invoke(reader: ResponseReader) = RegisterForm(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          identifier = reader.readCustomType<String>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!,
          fields = reader.readList<Field>(RESPONSE_FIELDS[2]) {
            it.readObject<Field> {
              Field(it)
            }
          }!!.map { it!! }
      )

      fun Mapper(): ResponseFieldMapper<RegisterForm> = ResponseFieldMapper { responseReader ->
        RegisterForm(responseReader)
      }
    }
  }

  /**
   * validators is a non-null list of non-null items. answerOptions is nullable at both levels, so
   * null entries are kept in place.
   */
  data class Field(
    val __typename: String = "FormField",
    val confirmable: Boolean,
    val required: Boolean,
    val name: String,
    val type: FormFieldType?,
    val validators: List<Validator>,
    val answerOptions: List<AnswerOption?>?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeBoolean(RESPONSE_FIELDS[1], confirmable)
      writer.writeBoolean(RESPONSE_FIELDS[2], required)
      writer.writeString(RESPONSE_FIELDS[3], name)
      // The enum is written by its rawValue. A null type writes null.
      writer.writeString(RESPONSE_FIELDS[4], type?.rawValue)
      writer.writeList(RESPONSE_FIELDS[5], this@Field.validators) { value, listItemWriter ->
        value?.forEach { listItemWriter.writeObject(it.marshaller()) }
      }
      // Null answer options are written as null objects, which keeps the list length and item
      // positions.
      writer.writeList(RESPONSE_FIELDS[6], this@Field.answerOptions) { value, listItemWriter ->
        value?.forEach { listItemWriter.writeObject(it?.marshaller()) }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forBoolean("confirmable", "confirmable", null, false, null),
          ResponseField.forBoolean("required", "required", null, false, null),
          ResponseField.forString("name", "name", null, false, null),
          ResponseField.forEnum("type", "type", null, true, null),
          ResponseField.forList("validators", "validators", null, false, null),
          ResponseField.forList("answerOptions", "answerOptions", null, true, null)
      )

      /**
       * type is read as a plain string and converted with FormFieldType.safeValueOf only when it
       * is present. A missing value stays null.
       */
      operator fun invoke(reader: ResponseReader) = Field(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          confirmable = reader.readBoolean(RESPONSE_FIELDS[1])!!,
          required = reader.readBoolean(RESPONSE_FIELDS[2])!!,
          name = reader.readString(RESPONSE_FIELDS[3])!!,
          type = reader.readString(RESPONSE_FIELDS[4])?.let { FormFieldType.Companion.safeValueOf(it) },
          validators = reader.readList<Validator>(RESPONSE_FIELDS[5]) {
            it.readObject<Validator> {
              Validator(it)
            }
          }!!.map { it!! },
          answerOptions = reader.readList<AnswerOption>(RESPONSE_FIELDS[6]) {
            it.readObject<AnswerOption> {
              AnswerOption(it)
            }
          }
      )

      fun Mapper(): ResponseFieldMapper<Field> = ResponseFieldMapper { responseReader ->
        Field(responseReader)
      }
    }
  }

  /**
   * name is a required ValidatorName enum. argument is an optional string whose meaning depends on
   * that name.
   */
  data class Validator(
    val __typename: String = "Validator",
    val name: ValidatorName,
    val argument: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], name.rawValue)
      writer.writeString(RESPONSE_FIELDS[2], argument)
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forEnum("name", "name", null, false, null),
          ResponseField.forString("argument", "argument", null, true, null)
      )

      operator fun invoke(reader: ResponseReader) = Validator(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          name = reader.readString(RESPONSE_FIELDS[1])!!.let { ValidatorName.Companion.safeValueOf(it) },
          argument = reader.readString(RESPONSE_FIELDS[2])
      )

      fun Mapper(): ResponseFieldMapper<Validator> = ResponseFieldMapper { responseReader ->
        Validator(responseReader)
      }
    }
  }

  /**
   * translation is the DISPLAYSTRING custom scalar, kept as Any? like SocialLoginProvider.name.
   */
  data class AnswerOption(
    val __typename: String = "AnswerOption",
    val optionKey: String,
    val translation: Any?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], optionKey)
      writer.writeCustom(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField, translation)
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("optionKey", "optionKey", null, false, null),
          ResponseField.forCustomType("translation", "translation", null, true, CustomType.DISPLAYSTRING, null)
      )

      /**
       * Only translation may be null. A missing __typename or optionKey makes parsing throw.
       */
      operator fun invoke(reader: ResponseReader) = AnswerOption(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          optionKey = reader.readString(RESPONSE_FIELDS[1])!!,
          translation = reader.readCustomType<Any>(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField)
      )

      fun Mapper(): ResponseFieldMapper<AnswerOption> = ResponseFieldMapper { responseReader ->
        AnswerOption(responseReader)
      }
    }
  }

  companion object {
    /**
     * Returned by operationId() and taken from here by the request composer. It is a fixed value
     * kept alongside QUERY_DOCUMENT.
     */
    const val OPERATION_ID: String = "ea417de6069bb2be46801a3938abc6db5288f1713f729cb45873311966083b3d"

    /**
     * Minified once when the companion initialises. Its aliases, socialLoginProviders and
     * registerForm, and its nested selections must match the response names in every
     * RESPONSE_FIELDS array.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |query GeminiAndroidGet_SocialLoginProviders_RegisterForm {
        |  socialLoginProviders: socialLoginProviders {
        |    __typename
        |    code
        |    name
        |    iconUrl
        |  }
        |  registerForm: form(input: {identifier: "ACCOUNT_CREATION"}) {
        |    __typename
        |    identifier
        |    fields {
        |      __typename
        |      confirmable
        |      required
        |      name
        |      type
        |      validators {
        |        __typename
        |        name
        |        argument
        |      }
        |      answerOptions {
        |        __typename
        |        optionKey
        |        translation
        |      }
        |    }
        |  }
        |}
        """.trimMargin()
    )

    /**
     * The name returned here must match the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GeminiAndroidGet_SocialLoginProviders_RegisterForm"
    }
  }
}

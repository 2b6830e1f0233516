/*
 * Wraps the siteProperties query for the Apollo client; it takes no variables, so every instance
 * sends the same request. A reply goes from the parse overloads through responseFieldMapper into
 * Data. Data reads the list and builds one SiteProperty per item from a nested reader. The key and
 * value of each SiteProperty are required, while the list as a whole may be absent.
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
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Fetches the site's texts and settings as key/value pairs.
 */
class GeminiAndroidGet_SitePropertiesQuery : Query<GeminiAndroidGet_SitePropertiesQuery.Data, GeminiAndroidGet_SitePropertiesQuery.Data, Operation.Variables> {
  /**
   * Shared empty variables, so nothing goes into the request's variables. The class has no
   * properties and is a plain class, so two instances compare equal only when they are the same
   * object.
   */
  private val variables: Operation.Variables = Operation.EMPTY_VARIABLES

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
   * The defaults send the full document with persisted queries off.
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
   * siteProperties is null when the server sends null for the list; an empty list stays empty.
   */
  data class Data(
    val siteProperties: List<SiteProperty>?
  ) : Operation.Data {
    // A null list writes nothing inside the lambda; otherwise each item is written as an object by
    // SiteProperty.marshaller.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeList(RESPONSE_FIELDS[0], this@Data.siteProperties) { value, listItemWriter ->
        value?.forEach { listItemWriter.writeObject(it.marshaller()) }
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forList("siteProperties", "siteProperties", null, true, null)
      )

      /**
       * readList yields a list of nullable items; the map with !! turns it into
       * List<SiteProperty>. A null item therefore throws NullPointerException, while a null list
       * passes through as null.
       */
      operator fun invoke(reader: ResponseReader) = Data(
          siteProperties = reader.readList<SiteProperty>(RESPONSE_FIELDS[0]) {
            // Each item gets a reader scoped to that one object, which SiteProperty's invoke then
            // reads field by field.
            it.readObject<SiteProperty> {
              SiteProperty(it)
            }
          }?.map { it!! }
      )
    }
  }

  /**
   * All three fields are non-null: the reader asserts them with !!, so a missing key or value
   * fails the whole parse instead of producing a blank entry.
   */
  data class SiteProperty(
    val __typename: String = "SiteProperty",
    val key: String,
    val value: String
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeString(RESPONSE_FIELDS[1], key)
      writer.writeString(RESPONSE_FIELDS[2], value)
    }

    companion object {
      /**
       * marshaller and invoke share this order; none of the three fields is optional.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("key", "key", null, false, null),
          ResponseField.forString("value", "value", null, false, null)
      )

      operator fun invoke(reader: ResponseReader) = SiteProperty(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          key = reader.readString(RESPONSE_FIELDS[1])!!,
          value = reader.readString(RESPONSE_FIELDS[2])!!
      )
    }
  }

  companion object {
    const val OPERATION_ID: String = "deafa01276c0b715580f7f81254eadb121da5ef7ffe5b996692e1aa4f369783f"

    /**
     * There are no variables or arguments, so the document is identical for every request.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |query GeminiAndroidGet_SiteProperties {
        |  siteProperties {
        |    __typename
        |    key
        |    value
        |  }
        |}
        """.trimMargin()
    )

    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GeminiAndroidGet_SiteProperties"
    }
  }
}

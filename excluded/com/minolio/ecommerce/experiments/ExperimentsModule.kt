/*
 * Exposes experiment functions from the uniffi.experiments bindings to React Native JavaScript as
 * promise-based methods. Each call turns bridge values into the types the bindings accept, calls
 * the binding, and converts the answer back into bridge maps and arrays. Experiment lists travel
 * from JS maps to local Experiment and Variation data classes, then to uniffi.experiments types,
 * and come back as name and value pairs. Any exception raised along the way rejects the promise
 * with a code specific to that method and the exception message. The class holds no state of its
 * own between calls.
 */
package com.minolio.ecommerce.experiments

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ExperimentsModule.NAME)
class ExperimentsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun parseExperimentsFromJson(experimentsJsonStr: String, promise: Promise) {
    try {
      // The JSON string goes to the binding unchanged, and its string result is handed to JS as
      // is.
      val experimentsJson = getExperimentsFromJsonRust(experimentsJsonStr)
      promise.resolve(experimentsJson)
    } catch (e: Exception) {
      promise.reject("PARSE_EXPERIMENTS_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun calculateExperimentValues(
    experiments: ReadableArray,
    saltValues: ReadableArray,
    promise: Promise
  ) {
    try {
      // Both arrays are converted before the binding runs, so an exception while reading either
      // one rejects the promise without calling the binding.
      val experimentsList = readableArrayToExperimentList(experiments)
      val saltValuesList = readableArrayToStringList(saltValues)
      val experimentData = getExperimentValuesFromRust(experimentsList, saltValuesList)
      val writableArray = experimentDataListToWritableArray(experimentData)
      promise.resolve(writableArray)
    } catch (e: Exception) {
      promise.reject("EXPERIMENT_VALUES_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun assignVariationToExperiment(
    experimentJson: String,
    deterministicValue: Double,
    promise: Promise
  ) {
    try {
      val result = assignExperimentVariationFromRust(experimentJson, deterministicValue)
      if (result != null) {
        val writableMap = Arguments.createMap()
        writableMap.putString("name", result.name)
        writableMap.putString("value", result.value)
        promise.resolve(writableMap)
      } else {
        // A null result resolves rather than rejects, so JS callers must check for null to tell
        // that no variation was assigned.
        promise.resolve(null)
      }
    } catch (e: Exception) {
      promise.reject("ASSIGN_VARIATION_ERROR", e.message, e)
    }
  }

  private fun readableArrayToStringList(readableArray: ReadableArray): List<String> {
    val list = mutableListOf<String>()
    // Null entries are skipped, so the returned list can be shorter than the input and its indices
    // may not line up with the JS array.
    for (i in 0 until readableArray.size()) {
      val str = readableArray.getString(i)
      if (str != null) {
        list.add(str)
      }
    }
    return list
  }

  private fun readableArrayToExperimentList(readableArray: ReadableArray): List<Experiment> {
    val list = mutableListOf<Experiment>()
    for (i in 0 until readableArray.size()) {
      val map = readableArray.getMap(i)
      if (map != null) {
        // A missing name becomes an empty string instead of failing the whole call.
        val name = map.getString("name") ?: ""
        // A numeric date is truncated by toLong (12.9 becomes 12). A string date goes through the
        // ISO parser. A missing key or any other type gives 0.
        val startDate = if (map.hasKey("start_date") && map.getType("start_date") == com.facebook.react.bridge.ReadableType.Number) {
          map.getDouble("start_date").toLong()
        } else if (map.hasKey("start_date") && map.getType("start_date") == com.facebook.react.bridge.ReadableType.String) {
          val dateString = map.getString("start_date") ?: ""
          parseISODateToTimestamp(dateString)
        } else {
          0L
        }
        // The end date follows the same three cases as the start date.
        val endDate = if (map.hasKey("end_date") && map.getType("end_date") == com.facebook.react.bridge.ReadableType.Number) {
          map.getDouble("end_date").toLong()
        } else if (map.hasKey("end_date") && map.getType("end_date") == com.facebook.react.bridge.ReadableType.String) {
          val dateString = map.getString("end_date") ?: ""
          parseISODateToTimestamp(dateString)
        } else {
          0L
        }
        
        val variantsArray = map.getArray("variants")
        val variants = mutableListOf<Variation>()
        // With no variants array, the experiment is still kept with an empty variant list.
        if (variantsArray != null) {
          for (j in 0 until variantsArray.size()) {
            val variantMap = variantsArray.getMap(j)
            if (variantMap != null) {
              val variantName = variantMap.getString("name") ?: ""
              // JS numbers always arrive as doubles, so an integer weight such as 3 is read as
              // 3.0.
              val weight = variantMap.getDouble("weight")
              variants.add(Variation(variantName, weight))
            }
          }
        }
        
        // Experiments are kept even when dates are 0 or variants are empty. Any filtering is left
        // to the binding.
        list.add(Experiment(name, startDate, endDate, variants))
      }
    }
    return list
  }

  private fun experimentDataListToWritableArray(experimentDataList: List<ExperimentData>): WritableArray {
    val writableArray = Arguments.createArray()
    // Input order is kept, and each result becomes one map with name and value keys.
    for (data in experimentDataList) {
      val writableMap = Arguments.createMap()
      writableMap.putString("name", data.name)
      writableMap.putString("value", data.value)
      writableArray.pushMap(writableMap)
    }
    return writableArray
  }

  private fun getExperimentsFromJsonRust(experimentsJsonStr: String): String {
    return uniffi.experiments.getExperimentsFromJson(experimentsJsonStr)
  }

  private fun getExperimentValuesFromRust(experimentsList: List<Experiment>, saltValuesList: List<String>): List<ExperimentData> {
    // Convert local Experiment list to the format expected by Rust (UniFFI)
    val rustExperiments = experimentsList.map { experiment ->
      uniffi.experiments.Experiment(
        name = experiment.name,
        startDate = experiment.startDate,
        endDate = experiment.endDate,
        variants = experiment.variants.map { variant ->
          uniffi.experiments.Variation(
            name = variant.name,
            weight = variant.weight
          )
        }
      )
    }
    
    // The salt list is passed through in the order JS supplied it.
    val experimentDataList = uniffi.experiments.getExperimentValues(rustExperiments, saltValuesList)
    
    // Convert back to local ExperimentData list
    return experimentDataList.map { data ->
      ExperimentData(data.name, data.value)
    }
  }

  private fun assignExperimentVariationFromRust(experimentJson: String, deterministicValue: Double): ExperimentData? {
    // A null from the binding stays null, and assignVariationToExperiment turns it into a null
    // resolution.
    val result = uniffi.experiments.assignExperimentVariation(experimentJson, deterministicValue)
    return if (result != null) {
      ExperimentData(result.name, result.value)
    } else {
      null
    }
  }

  /**
   * Returns epoch seconds. It tries ISO_INSTANT first, then a local date-time with "Z" appended (UTC).
   * Input that neither parse accepts gives 0L, the same as a missing date.
   */
  private fun parseISODateToTimestamp(dateString: String): Long {
    return try {
      val formatter = java.time.format.DateTimeFormatter.ISO_INSTANT
      java.time.Instant.from(formatter.parse(dateString)).epochSecond
    } catch (e: Exception) {
      try {
        val formatter2 = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
        // The retry appends "Z", so a date-time written without an offset is read as UTC.
        java.time.Instant.from(formatter2.parse("${dateString}Z")).epochSecond
      } catch (e2: Exception) {
        0L
      }
    }
  }

  companion object {
    const val NAME = "ExperimentsModule"
  }
}

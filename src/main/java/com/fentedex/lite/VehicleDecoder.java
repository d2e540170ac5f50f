/*
 * Looks up a VIN on the vPIC web service and flattens the first result into a JSONObject of
 * vehicle fields. decode checks the VIN format and sends a GET to the base URL from the vpic.url
 * system property, which defaults to the public vPIC host. It reads the whole body and copies
 * selected fields through value, which blanks placeholder text. An invalid VIN or an empty Results
 * array yields an empty object, while a non-200 status throws.
 */
package com.fentedex.lite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VehicleDecoder {
  public JSONObject decode(String vin) throws Exception {
    JSONObject result = new JSONObject();
    // Accepts seventeen upper-case letters or digits, excluding I, O and Q; lower-case input is
    // rejected rather than normalised.
    if (vin == null || !vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
      return result;
    }
    URL url = new URL(System.getProperty("vpic.url", "https://vpic.nhtsa.dot.gov") + "/api/vehicles/DecodeVinValuesExtended/" + vin + "?format=json");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("Accept", "application/json");
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IllegalStateException("VIN decoder returned " + connection.getResponseCode());
    }
    StringBuilder body = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        body.append(line);
      }
    } finally {
      connection.disconnect();
    }
    JSONObject json = new JSONObject(body.toString());
    JSONArray entries = json.optJSONArray("Results");
    if (entries == null || entries.length() == 0) {
      return result;
    }
    JSONObject entry = entries.getJSONObject(0);
    String displacement = value(entry, "DisplacementL");
    String cylinders = value(entry, "EngineCylinders");
    String fuelType = value(entry, "FuelTypePrimary");
    String engineModel = value(entry, "EngineModel");
    String engineConfiguration = value(entry, "EngineConfiguration");
    // The model name wins over the configuration. When both are blank, a summary is built from
    // displacement, cylinders and fuel, so 2.5, 4 and Gasoline give 2.5L 4-cylinder Gasoline.
    String engine = first(engineModel, engineConfiguration);
    if (engine.isBlank()) {
      String dimensions = (displacement.isBlank() ? "" : displacement + "L");
      if (!cylinders.isBlank()) {
        dimensions = String.join(" ", dimensions, cylinders + "-cylinder").trim();
      }
      // Joining with an empty part leaves stray spaces, so runs of whitespace collapse and the
      // ends are trimmed. With every part blank, engine stays empty.
      engine = String.join(" ", dimensions, fuelType).replaceAll("\\s+", " ").trim();
    }
    result.put("year", value(entry, "ModelYear"));
    result.put("make", value(entry, "Make"));
    result.put("model", value(entry, "Model"));
    result.put("trim", value(entry, "Trim"));
    result.put("engine", engine);
    result.put("engineModel", engineModel);
    result.put("engineConfiguration", engineConfiguration);
    result.put("engineManufacturer", value(entry, "EngineManufacturer"));
    result.put("otherEngineInfo", value(entry, "OtherEngineInfo"));
    result.put("valveTrainDesign", value(entry, "ValveTrainDesign"));
    result.put("cylinders", cylinders);
    result.put("displacementLiters", displacement);
    result.put("fuelType", fuelType);
    result.put("driveType", value(entry, "DriveType"));
    result.put("transmission", value(entry, "TransmissionStyle"));
    result.put("bodyClass", value(entry, "BodyClass"));
    return result;
  }

  /**
   * Missing keys, Not Applicable and the literal text null all become an empty string, so callers
   * only need to test for blank.
   */
  private static String value(JSONObject entry, String key) {
    String value = entry.optString(key, "").trim();
    if (value.equalsIgnoreCase("Not Applicable") || value.equalsIgnoreCase("null")) {
      return "";
    }
    return value;
  }

  private static String first(String first, String second) {
    return first.isBlank() ? second : first;
  }
}

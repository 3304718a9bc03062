/*
 * Fetches a URL and parses its body as one JSON object. readJsonFromUrl opens the stream and
 * decodes it as UTF-8, and readAll collects every character into a string. The finally block
 * closes the stream even when reading or parsing throws.
 */
package de.eltevan.wadoku;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {

  /**
   * Reads one char at a time until read returns -1, so surrogate pairs are kept as two chars.
   */
  private static String readAll(Reader rd) throws IOException {
    StringBuilder sb = new StringBuilder();
    int cp;
    while ((cp = rd.read()) != -1) {
      sb.append((char) cp);
    }
    return sb.toString();
  }

  public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
    InputStream is = new URL(url).openStream();
    try {
      BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      String jsonText = readAll(rd);
      return new JSONObject(jsonText);
    } finally {
      is.close();
    }
  }
}

/*
 * Turns raw diagnostic adapter text into a list of distinct trouble-code strings. parse
 * upper-cases the response and splits it on carriage returns, line feeds and prompt characters. It
 * skips status lines, finds the caller's mode marker on each remaining line and decodes the hex
 * bytes after it in pairs. Codes keep the order in which they were first seen.
 */
package com.fentedex.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class DtcParser {
  private DtcParser() {}

  static List<String> parse(String response, String responseMode) {
    List<String> codes = new ArrayList<>();
    if (response == null || responseMode == null) return codes;

    String modeMarker = responseMode.toUpperCase(Locale.US);
    String[] lines = response.toUpperCase(Locale.US).split("[\\r\\n>]+");
    for (String rawLine : lines) {
      String line = rawLine.trim();
      if (line.isEmpty()
          || line.equals("03")
          || line.equals("07")
          || line.equals("0A")
          || line.contains("NO DATA")
          || line.contains("UNABLE TO CONNECT")
          || line.contains("STOPPED")
          || line.equals("OK")) {
        continue;
      }
      // Stripping every non-hex character lets spaced and unspaced byte listings parse the same
      // way.
      String compact = line.replaceAll("[^0-9A-F]", "");
      int responseStart = compact.indexOf(modeMarker);
      if (responseStart < 0) continue;

      int dataStart = responseStart + modeMarker.length();
      // Counts whole bytes after the marker, ignoring an odd trailing nibble. For 430201330420 the
      // marker 43 leaves five bytes, so the leading 02 is taken as a count because 2 * 2 + 1 = 5.
      int remaining = (compact.length() - dataStart) / 2;
      int dtcCount = -1;
      // A leading count byte is consumed only when it matches the payload length.
      if (remaining >= 1) {
        try {
          int parsedCount = Integer.parseInt(compact.substring(dataStart, dataStart + 2), 16);
          if (parsedCount <= 127 && remaining == parsedCount * 2 + 1) {
            dtcCount = parsedCount;
            dataStart += 2;
          }
        } catch (NumberFormatException ignored) {
          continue;
        }
      }

      int decodedCount = 0;
      for (int index = dataStart; index + 4 <= compact.length(); index += 4) {
        if (dtcCount >= 0 && decodedCount >= dtcCount) break;
        int first;
        int second;
        try {
          first = Integer.parseInt(compact.substring(index, index + 2), 16);
          second = Integer.parseInt(compact.substring(index + 2, index + 4), 16);
          if (first == 0 && second == 0) break;
        } catch (NumberFormatException ignored) {
          break;
        }
        // The top two bits pick the letter, the next two bits give the first digit and the low
        // twelve bits give the last three digits, so bytes 01 33 give P0133.
        char system = "PCBU".charAt(first >> 6 & 0x03);
        int familyDigit = first >> 4 & 0x03;
        int number = ((first & 0x0F) << 8) | second;
        String code = String.format(Locale.US, "%c%01X%03X", system, familyDigit, number);
        if (!codes.contains(code)) {
          codes.add(code);
        }
        decodedCount++;
      }
    }
    return codes;
  }
}

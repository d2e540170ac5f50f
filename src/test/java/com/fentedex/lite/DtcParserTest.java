/*
 * Pins how DtcParser turns raw adapter replies into codes, including case-insensitive headers and
 * deduplication across lines.
 */
package com.fentedex.lite;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public final class DtcParserTest {
  @Test
  public void decodesLetterFromTopBitsAndTakesCountByteOnlyWhenItFits() {
    assertEquals(List.of("P0133", "C0100", "B0100", "U0100"),
        DtcParser.parse("43 04 01 33 41 00 81 00 C1 00", "43"));
    // Here 01 is not a count: one code would leave three bytes, which is no whole pair, so the
    // pairs are 01 33 and 03 00.
    assertEquals(List.of("P0133", "P0300"), DtcParser.parse("43 01 33 03 00", "43"));
  }

  @Test
  public void stopsAtPaddingAndKeepsRepeatedCodesOnceInFirstSeenOrder() {
    assertEquals(List.of("P0133"), DtcParser.parse("43 01 33 00 00 03 00", "43"));
    assertEquals(List.of("P0133", "P0300"), DtcParser.parse("43 01 33 03 00\r43 03 00 01 33", "43"));
  }

  @Test
  public void skipsEchoStatusAndPromptLinesForLowerCaseMode() {
    assertEquals(List.of("C0300"), DtcParser.parse("0A\rOK\r4A 01 43 00\r\r>", "4a"));
  }
}

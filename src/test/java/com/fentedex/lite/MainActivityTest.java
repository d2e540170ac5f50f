/*
 * Drives MainActivity under Robolectric against local fakes: an in-process HTTP server for the VIN
 * lookup, found through the vpic.url system property, and a loopback ServerSocket acting as the
 * adapter. The run helper types into a field, clicks the button after it and polls the shared
 * output view until text appears.
 */
package com.fentedex.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  @Test
  public void decodesVinAndShowsNonBlankFields() throws Exception {
    // Single quotes keep the JSON readable here, and serveVpic swaps them for double quotes before
    // sending.
    serveVpic(200, "{'Results':[{'ModelYear':'2019','Make':'HONDA','Model':'Civic','DisplacementL':'2.0',"
        + "'EngineCylinders':'4','FuelTypePrimary':'Gasoline','DriveType':'Not Applicable'}]}");
    assertEquals("year: 2019\nmake: HONDA\nmodel: Civic\nengine: 2.0L 4-cylinder Gasoline\n"
        + "cylinders: 4\ndisplacementLiters: 2.0\nfuelType: Gasoline", run(0, "2HGFC2F59KH500001"));
  }

  @Test
  public void showsShortVinAsUndecodedAndServiceFailureAsError() throws Exception {
    // Each call starts a fresh server on a free port and points vpic.url at it.
    serveVpic(500, "{}");
    // The context path matches only the 17-character VIN, so the 16-character one never reaches
    // the 500 handler.
    assertEquals("Could not decode this VIN.", run(0, "2HGFC2F59KH50000"));
    assertEquals("Error: VIN decoder returned 500", run(0, "2HGFC2F59KH500001"));
  }

  @Test
  public void readsStoredPendingAndPermanentCodesFromAdapter() throws Exception {
    ServerSocket adapter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket socket = adapter.accept()) {
        // Each reply mimics an adapter: echo, data lines, a blank line, then the > prompt. Two
        // ECUs both report P0133, and the expected text shows it once.
        for (String answer : new String[] {"03\r7E8 43 01 33 C1 00\r7E9 43 01 33\r\r>",
            "07\rNO DATA\r\r>", "0A\r4A 01 43 00\r\r>"}) {
          // Consumes one request up to its carriage return before answering, so the replies pair
          // with the three modes in order.
          while (socket.getInputStream().read() != '\r') {}
          socket.getOutputStream().write(answer.getBytes());
        }
      } catch (Exception ignored) {
      }
    }).start();
    assertEquals("Stored: P0133, U0100\nPending: none\nPermanent: C0300",
        run(2, "127.0.0.1:" + adapter.getLocalPort()));
    // An empty address has no host or port, so it must fail and surface as an Error line.
    assertTrue(run(2, "").startsWith("Error: "));
  }

  private static void serveVpic(int status, String body) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/vehicles/DecodeVinValuesExtended/2HGFC2F59KH500001", exchange -> {
      exchange.sendResponseHeaders(status, 0);
      exchange.getResponseBody().write(body.replace('\'', '"').getBytes());
      exchange.close();
    });
    server.start();
    System.setProperty("vpic.url", "http://127.0.0.1:" + server.getAddress().getPort());
  }

  private static String run(int field, String text) throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // The content frame's first child is the LinearLayout built in onCreate.
    ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) layout.getChildAt(field)).setText(text);
    layout.getChildAt(field + 1).performClick();
    TextView output = (TextView) layout.getChildAt(4);
    // Polls for at most 200 × 25 ms, about 5 s, and each pass runs the task posted by
    // runOnUiThread. On timeout the empty text is returned.
    for (int tries = 0; tries < 200 && output.getText().length() == 0; tries++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
    return output.getText().toString();
  }
}

/*
 * Builds a vertical screen in code with two input-and-button pairs sharing one output text view:
 * one decodes a VIN, the other reads trouble codes from an OBD adapter over TCP. Each click runs
 * its job on a new background thread and hands back the text, or an Error line. The VIN job
 * flattens the decoder's JSON into key: value lines, and the adapter job sends three OBD modes
 * over one socket and passes each raw reply to DtcParser.
 */
package com.fentedex.lite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  private interface Job {
    String run(String input) throws Exception;
  }

  private LinearLayout layout;
  private TextView output;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    output = new TextView(this);
    // The order of adds fixes the child indexes: VIN field 0, its button 1, adapter field 2, its
    // button 3, output 4. The tests find views by these indexes.
    add("VIN", "Decode VIN", MainActivity::vehicle);
    add("Adapter host:port", "Read codes", MainActivity::codes);
    layout.addView(output);
    setContentView(layout);
  }

  private void add(String hint, String label, Job job) {
    EditText field = new EditText(this);
    field.setHint(hint);
    Button button = new Button(this);
    button.setText(label);
    // Both jobs block on network I/O, which Android forbids on the main thread, and the result is
    // posted back because views may only be touched there.
    button.setOnClickListener(view -> new Thread(() -> {
      String text;
      try {
        text = job.run(field.getText().toString());
      } catch (Exception e) {
        text = "Error: " + e.getMessage();
      }
      String shown = text;
      runOnUiThread(() -> output.setText(shown));
    }).start());
    layout.addView(field);
    layout.addView(button);
  }

  private static String vehicle(String vin) throws Exception {
    JSONObject result = new VehicleDecoder().decode(vin);
    String text = "";
    for (Iterator<?> keys = result.keys(); keys.hasNext(); ) {
      String key = (String) keys.next();
      // Blank values are skipped, and each kept pair starts with a newline, which trim then
      // removes from the first.
      text += result.getString(key).isBlank() ? "" : "\n" + key + ": " + result.getString(key);
    }
    return text.isEmpty() ? "Could not decode this VIN." : text.trim();
  }

  private static String codes(String address) throws Exception {
    URI uri = URI.create("tcp://" + address);
    String text = "";
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5_000);
      socket.setSoTimeout(5_000);
      InputStream in = socket.getInputStream();
      // The first two characters are the mode sent and the second builds the reply header, and the
      // text from index 3 is the label; for example, 07 Pending sends 07, expects 47 and prints
      // Pending.
      for (String request : new String[] {"03 Stored", "07 Pending", "0A Permanent"}) {
        socket.getOutputStream().write((request.substring(0, 2) + "\r").getBytes());
        StringBuilder answer = new StringBuilder();
        // Reads until the adapter's > prompt, so echo and status lines stay in the text for
        // DtcParser to sort out.
        for (int c = in.read(); c != '>'; c = in.read()) {
          if (c < 0) throw new EOFException("Adapter closed the connection");
          answer.append((char) c);
        }
        List<String> found = DtcParser.parse(answer.toString(), "4" + request.charAt(1));
        text += "\n" + request.substring(3) + ": " + (found.isEmpty() ? "none" : String.join(", ", found));
      }
    }
    return text.trim();
  }
}

// Stand-in for a Wi-Fi ELM327 OBD-II adapter (a device) on 127.0.0.1:
// java stubs/Elm327.java PORT STORED PENDING PERMANENT, each comma-separated codes or - for none.
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public final class Elm327 {
  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    while (true) {
      try (Socket socket = server.accept()) {
        InputStream in = socket.getInputStream();
        String request = "";
        for (int c = in.read(); c >= 0; c = in.read()) {
          if (c != '\r') {
            request += (char) c;
            continue;
          }
          String command = request.trim().toUpperCase();
          request = "";
          int mode = List.of("03", "07", "0A").indexOf(command);
          String answer = command.startsWith("AT") ? "OK" : mode < 0 ? "?" : line(command, args[mode + 1]);
          // Echo stays on even after ATE0, which turns it off on a real ELM327.
          socket.getOutputStream().write((command + "\r" + answer + "\r\r>").getBytes());
        }
      }
    }
  }

  // Mode byte, count byte, then per code the letter in the top two bits and its four digits.
  private static String line(String command, String codes) {
    if (codes.equals("-")) return "NO DATA";
    String[] list = codes.split(",");
    String line = "4" + command.charAt(1) + String.format(" %02X", list.length);
    for (String code : list) {
      int value = "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16);
      line += String.format(" %02X %02X", value >> 8, value & 0xFF);
    }
    return line;
  }
}

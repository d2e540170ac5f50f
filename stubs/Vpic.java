// Stand-in for the vPIC VIN-decoding web service on 127.0.0.1: java stubs/Vpic.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;

public final class Vpic {
  private static final String PATH = "/api/vehicles/DecodeVinValuesExtended/";
  private static final String[] FIELDS = ("Model Trim DisplacementL EngineCylinders FuelTypePrimary"
      + " EngineModel EngineConfiguration DriveType BodyClass").split(" ");
  private static final Map<String, String> MAKES = Map.of("2HG", "HONDA", "2T1", "TOYOTA", "1FA", "FORD");
  // Characters 4-8 of the VIN give the fields above.
  private static final Map<String, String> MODELS = Map.of(
      "FC2F5", "Civic,LX,2.0,4,Gasoline,K20C2,In-Line,FWD,Sedan",
      "BURHE", "Corolla,,1.8,4,Gasoline,,,FWD,Sedan");

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext(PATH, exchange -> {
      String vin = exchange.getRequestURI().getPath().substring(PATH.length());
      // A VIN that is not exactly 17 characters gets a 404 with no body here, whereas vPIC decodes
      // partial VINs and answers with results carrying error codes.
      if (vin.length() != 17) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      // Years run A-Y without I, O, Q, U, Z, then 1-9: from 1980, or 2010 for a letter 7th.
      int year = "ABCDEFGHJKLMNPRSTVWXY123456789".indexOf(vin.charAt(9));
      String json = "\"ModelYear\":\"" + (year < 0 ? "" : year + (Character.isLetter(vin.charAt(6)) ? 2010 : 1980))
          + "\",\"Make\":\"" + MAKES.getOrDefault(vin.substring(0, 3), "") + '"';
      String[] values = MODELS.getOrDefault(vin.substring(3, 8), "").split(",", -1);
      for (int i = 0; i < FIELDS.length; i++) {
        json += ",\"" + FIELDS[i] + "\":\"" + (i < values.length ? values[i] : "") + '"';
      }
      byte[] body = ("{\"Results\":[{" + json.replace("\"\"", "\"Not Applicable\"") + "}]}").getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }
}

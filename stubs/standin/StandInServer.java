// Stands in for the band SDK's remote services (weather, CTEI lookup, remote debug log) in tests:
// an HTTPS server on port 443 that answers from data.json and from what it is sent. Its key comes
// from javax.net.ssl.keyStore, which the build generates (app/pom.xml).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** The bodies of the debug-state queries received, in order. */
    public final List<JSONObject> debugStateQueries = new CopyOnWriteArrayList<>();
    /** The uploaded debug logs, one array per upload. */
    public final List<JSONArray> uploadedLogs = new CopyOnWriteArrayList<>();

    private final JSONObject data;
    private final HttpsServer server;

    public StandInServer() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        context("/device-rest/api/weather/v1.0/local/weather/get", exchange -> {
            JSONObject body = new JSONObject(read(exchange));
            return weather(body.optString("adCode"), body.optDouble("lng"), body.optDouble("lat"));
        });
        context("/device-rest/api/thirdparty/chinatelecom/v1.0/getCteiByMac", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String ctei = data.getJSONObject("ctei").optString(query.substring(query.indexOf("mac=") + 4), null);
            return ctei == null ? new JSONObject() : result(new JSONObject().put("ctei", ctei));
        });
        context("/mobile-web/api/device/debug/v1.0/queryUserDebugState", exchange -> {
            JSONObject body = new JSONObject(read(exchange));
            debugStateQueries.add(body);
            String user = body.optString("appKey") + "/" + body.optString("userIdent");
            return result(data.getJSONObject("debugUsers").optBoolean(user));
        });
        context("/mobile-web/api/device/debug/v1.0/uploadDeviceDebugLog", exchange -> {
            uploadedLogs.add(new JSONArray(read(exchange)));
            return result(true);
        });
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The forecast of the posted adCode, else of the place nearest the posted lng/lat. */
    private JSONObject weather(String adCode, double lng, double lat) throws JSONException {
        JSONArray places = data.getJSONArray("weather");
        JSONObject found = null;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double distance = adCode.equals(place.getString("adCode")) ? -1
                    : Math.hypot(place.getDouble("lng") - lng, place.getDouble("lat") - lat);
            if (distance < nearest) {
                nearest = distance;
                found = place;
            }
        }
        return found == null ? new JSONObject() : result(found.getJSONObject("data"));
    }

    private interface Answer {
        JSONObject answer(HttpExchange exchange) throws Exception;
    }

    /** Answers the path's requests with 200 and the JSON answer, or 500 when answering throws. */
    private void context(String path, Answer answer) {
        server.createContext(path, exchange -> {
            byte[] bytes = new byte[0];
            int code = 200;
            try {
                bytes = answer.answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                code = 500;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static JSONObject result(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}

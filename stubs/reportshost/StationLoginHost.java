/*
 * Stand-in for the reports host's station login (/cgi-bin/WebReports/stationLogin.pl), which
 * can't be reached from here. It listens on loopback at the port given as its argument; the
 * server reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the host name in ApNetPOSServer stays as it is.
 */
package reportshost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StationLoginHost {
    // company and station name to the host and port that the station listens on
    static Hashtable stations = new Hashtable();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/WebReports/stationLogin.pl", StationLoginHost::login);
        server.start();
        System.out.println("reports host stand-in listening on 127.0.0.1:" + port);
    }

    static void login(HttpExchange exchange) throws IOException {
        Hashtable form = new Hashtable();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for(String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if(equals > 0)
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String companyId = (String) form.get("CompanyId");
        String stationName = (String) form.get("StationName");
        String port = (String) form.get("Port");
        String altHostId = (String) form.get("AltHostId");

        String result;
        if(missing(companyId))
            result = "Failed: CompanyId is missing";
        else if(missing(stationName))
            result = "Failed: StationName is missing";
        else if(port == null || !port.matches("\\d{1,9}") || Integer.parseInt(port) <= 0)
            result = "Failed: Port must be a number above 0, not " + port;
        else {
            String host = missing(altHostId) ? exchange.getRemoteAddress().getAddress().getHostAddress() : altHostId;
            stations.put(companyId + "/" + stationName, host + ":" + port);
            System.out.println("registered company " + companyId + " station " + stationName + " at " + host + ":" + port);
            result = "Succeeded";
        }

        byte[] page = ("<html><head><title>Station login</title></head><body><h3>Station login</h3><Result>"
            + result + "</Result></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
    }

    static boolean missing(String value) {
        return value == null || value.trim().length() == 0 || value.equals("null");
    }
}

/*
 * Runs the server two ways: as a child JVM, and in-process against a local HTTP host. Each run
 * works from a temp folder whose ApNetPOSConfig.xml sets the port. The first test polls until the
 * server answers pings, checks that order text containing "quit" does not stop it, then stops it
 * and checks the exit code and the log. The second checks that startup finishes when the login
 * reply arrives in two parts.
 */
package SelriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the server as its own process from a folder holding its configuration, with the
 * reports host stand-in up, then pings and stops it with TestServer.
 */
public class ServerProcessTest {

    static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port. It is closed again at once so the server can bind
        // it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A working folder whose configuration has the server listen on the given port. */
    static File configFolder(int port) throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        FileWriter config = new FileWriter(new File(folder, "ApNetPOSConfig.xml"));
        config.write("<ApNetPOSConfig>\n<databasePath>ApNetPOS.mdb</databasePath>\n<port>" + port
            + "</port>\n<companyId>1</companyId>\n<locationId>Test</locationId>\n<altHostId></altHostId>\n</ApNetPOSConfig>\n");
        config.close();
        return folder;
    }

    @Test
    public void startsPingsAndStops() throws Exception {
        int hostPort = freePort();
        reportshost.StationLoginHost.main(new String[] { "" + hostPort });

        TestServer tester = new TestServer();
        tester.port = freePort();
        File folder = configFolder(tester.port);

        // The child runs the same Java with the same classpath, in the config folder, so the
        // relative config file and database path resolve there.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + hostPort,
            "-cp", System.getProperty("java.class.path"), "SelriVex.ApNetPOSServer")
            .directory(folder).inheritIO().start();
        try {
            boolean listening = false;
            // Up to 60 tries. The 500 ms pause happens only when the ping throws, so a false
            // answer is retried at once.
            for(int i = 0; i < 60 && !listening; i++) {
                try {
                    listening = tester.pingLocation();
                } catch(Exception e) {
                    Thread.sleep(500);
                }
            }
            assertTrue(listening);

            // an order whose text holds the word quit is no quit request
            DatabaseRequestTest.send(tester.port, "<Action>Order</Action><WebOrder><Item><Code>BURGER</Code>"
                + "<Choices>quite spicy</Choices></Item></WebOrder>");
            assertTrue(tester.pingLocation());

            tester.stopLocation();
            // The stop must end the process within 20 seconds with exit code 0, having written a
            // non-empty log in its folder.
            assertTrue(server.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
            assertTrue(new File(folder, "apNetPosServerLog.xml").length() > 0);
        } finally {
            // If an assertion failed before the stop, this kills the child so it cannot keep the
            // port.
            server.destroyForcibly();
        }
    }

    @Test
    public void loginTakesAReplyThatComesInPieces() throws Exception {
        // Binds to any free loopback port. Every path gets the same reply.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Length 0 makes the reply chunked, so the server sees "Station " first and the Result
            // element only after a 500 ms pause.
            exchange.sendResponseHeaders(200, 0);
            OutputStream reply = exchange.getResponseBody();
            reply.write("<html><body>Station ".getBytes());
            reply.flush();
            try {
                Thread.sleep(500);
            } catch(InterruptedException e) {
            }
            reply.write("registered <Result>Succeeded</Result></body></html>".getBytes());
            reply.close();
        });
        host.start();

        String userDir = System.getProperty("user.dir");
        // The server runs in this JVM, so its folder and proxy are set through system properties
        // and put back in the finally block.
        System.setProperty("user.dir", configFolder(freePort()).getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + host.getAddress().getPort());
        Thread server = new Thread(() -> ApNetPOSServer.main(new String[0]));
        // As a daemon, a server stuck on its dialog cannot keep the test JVM from exiting.
        server.setDaemon(true);
        try {
            server.start();
            // a login taken as failed would wait here on its results dialog
            server.join(20000);
            // main must have returned within the 20 seconds for the pieced reply to count as read.
            assertFalse(server.isAlive());
        } finally {
            System.setProperty("user.dir", userDir);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            host.stop(0);
        }
    }
}

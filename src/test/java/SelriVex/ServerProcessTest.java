package SelriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the server as its own process from a folder holding its configuration, with the
 * reports host stand-in up, then pings and stops it with TestServer.
 */
public class ServerProcessTest {

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void startsPingsAndStops() throws Exception {
        int hostPort = freePort();
        reportshost.StationLoginHost.main(new String[] { "" + hostPort });

        File folder = Files.createTempDirectory("server").toFile();
        TestServer tester = new TestServer();
        tester.port = freePort();
        FileWriter config = new FileWriter(new File(folder, "ApNetPOSConfig.xml"));
        config.write("<ApNetPOSConfig>\n<databasePath>ApNetPOS.mdb</databasePath>\n<port>" + tester.port
            + "</port>\n<companyId>1</companyId>\n<locationId>Test</locationId>\n<altHostId></altHostId>\n</ApNetPOSConfig>\n");
        config.close();

        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + hostPort,
            "-cp", System.getProperty("java.class.path"), "SelriVex.ApNetPOSServer")
            .directory(folder).inheritIO().start();
        try {
            boolean listening = false;
            for(int i = 0; i < 60 && !listening; i++) {
                try {
                    listening = tester.pingLocation();
                } catch(Exception e) {
                    Thread.sleep(500);
                }
            }
            assertTrue(listening);

            tester.stopLocation();
            assertTrue(server.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
            assertTrue(new File(folder, "apNetPosServerLog.xml").length() > 0);
        } finally {
            server.destroyForcibly();
        }
    }
}

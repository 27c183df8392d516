/*
 * A command-line client for trying a running listener on localhost port 1802. Each call opens a
 * fresh socket, writes one request line and reads reply lines until one contains "</Reply>" or the
 * stream ends, then closes everything. main runs ten pings in sequence.
 */
package SelriVex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestServer {
    
    public String host = "localhost";
    public int port = 1802;
    
    public void test() {
        try {
            // The pings run one after another on one thread; the first exception stops the rest
            // and its stack trace is printed.
            for(int i = 0; i < 10; i++)
                this.pingLocation();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns true if any reply line contains "Listening". Reading stops at the line containing
     * "</Reply>", or where the stream ends first. The connect timeout is 30 seconds.
     */
    public boolean pingLocation() throws Exception {
        boolean result = false;
        Socket socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.connect(socketAddress, 30000);
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        wr.write("<Request>ping</Request>\n");
        wr.flush();
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        boolean stillReading = true;
        while(stillReading) {
            String input = reader.readLine();
            if(input == null)
                break;
            // The line holding the closing tag is still checked for "Listening" before the loop
            // ends.
            stillReading = input.indexOf("</Reply>") < 0;
            if(input.indexOf("Listening") >= 0)
                result = true;
        }
        reader.close();
        wr.close();
        socket.close();
        return result;
    }
    
    /**
     * Sends a quit request with a three-second connect timeout and reads the reply the same way as
     * a ping, returning true if any reply line contains "Listening".
     */
    public boolean stopLocation() throws Exception {
        boolean result = false;
        Socket socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.connect(socketAddress, 3000);
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        wr.write("<Request>quit</Request>\n");
        wr.flush();
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        boolean stillReading = true;
        while(stillReading) {
            String input = reader.readLine();
            if(input == null)
                break;
            stillReading = input.indexOf("</Reply>") < 0;
            if(input.indexOf("Listening") >= 0)
                result = true;
        }
        reader.close();
        wr.close();
        socket.close();
        return result;
    }    
    
    
    
    /** Creates a new instance of TestServer */
    public TestServer() {
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) {
        new TestServer().test();
    }
    
}

/*
 * Accepts client connections on the configured port and hands each one to a RequestHandler running
 * on its own thread, so the accept loop never waits on a transaction. The outer loop binds the
 * port again after a failure, pausing 15 seconds between attempts. The inner loop keeps accepting
 * until the shared done flag of the owning ApNetPOSServer turns true. Status lines go both to
 * standard output and to the server's monitor window.
 */
package SelriVex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * this class simply listens on a port and processes anything it receives, returning a result. It spawns a thread
 * for each transaction and continues to listen.
 */
public class ApNetPOSListener implements Runnable {
    
    String host;      // host name or IP address
    int port;    // port to listen to    
    String databasePath;
    ApNetPOSServer program;
    
    public ApNetPOSListener(int port, String databasePath, ApNetPOSServer mainProgram) {
        this.port = port;
        this.databasePath = databasePath;
        program = mainProgram;
    }
    
    @Override
    public void run() {
        ServerSocket serverSocket = null;
        Socket clientSocket = null;
        RequestHandler requestHandler ;
        // Ten retries are allowed: each failure while trys is above zero decrements it and sleeps,
        // so ten failures cost 150 seconds of waiting and the eleventh ends the retries.
        int trys = 10;
        
        while(!program.done && trys > -1) {
            try {
                program.done = false;
                // a socket left from a failed accept is closed before the port is bound again
                if(serverSocket != null)
                    serverSocket.close();
                serverSocket = new ServerSocket(port);
                System.out.println("pinging . . . ");
                program.serverMonitor.output("pinging . . .");
                while(!program.done) {
                    clientSocket = serverSocket.accept();
                    // The accepted socket and the database path go to the handler, which then runs
                    // apart from this loop.
                    requestHandler = new RequestHandler(program, clientSocket, databasePath);
                    Thread requestThread = new Thread(requestHandler);
                    requestThread.start();
                    System.out.println("ping completed . . . ");
                    program.serverMonitor.output("ping completed . . .");
                }
            } catch(IOException e) {
                if(trys > 0) {
                    trys--;
                    try {
                        System.out.println("Retrying . . .");
                        program.serverMonitor.output("Retrying . . .");
                        Thread.sleep(15000);
                    } catch(InterruptedException ex) {
                        program.handleException(ex);
                    }
                } else {
                    // An I/O failure with no retries left is taken as the port being unavailable:
                    // a blocking error dialog is shown, then the whole process exits with -1.
                    JOptionPane.showMessageDialog(null,"Could not initialize port. Something may be already using port " + port,
                        "Port error", JOptionPane.ERROR_MESSAGE);
                    System.out.println("Accept failed");
                    System.exit(-1);
                }
            } catch(Exception ex) {
                if(trys > 0) {
                    trys--;
                    try {
                        System.out.println("Retrying . . .");
                        program.serverMonitor.output("Retrying . . .");
                        Thread.sleep(15000);
                    } catch(InterruptedException iex) {
                        program.handleException(iex);
                    }
                } else {
                    // Any other failure with no retries left is only logged through the server's
                    // exception handler.
                    program.handleException(ex);
                }
            }
        }
        
        // Reached once the done flag is true.
        program.logger.log("End of listening loop");
    }
}

/*
 * Starts the point-of-sale network server: main builds the object and calls login, which opens the
 * monitor window, reads the XML configuration from the working directory, starts the listener
 * thread and then registers this station with a reporting host over HTTP. The monitor must exist
 * before the configuration is read, since reading reports progress to it. The logger is made in
 * the constructor so exceptions can be logged from the start. Small tag helpers pull values out of
 * XML text by plain string search, and the done flag is shared with the listener thread to end its
 * loop.
 */
package SelriVex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ApNetPOSServer {
    public ApNetPOSServerLogger logger;
    public ApNetPOSServerMonitor serverMonitor = null;
    private String databasePath;
    private String host;
    private int port;
    int hostPort;
    private String companyId;
    private String locationId;   // id of location in WebReports
    private String altIp;  // IP of computer running ApNetPos
    
     /** Creates a new instance of ApNetPOSServer */
    public ApNetPOSServer() {
        // Base URL for the station login request built in login.
        host = "http://reports2.vendor.example";
        hostPort = 3380;
        // The version string is passed so the log records which version started.
        logger = new ApNetPOSServerLogger(getVersion());
    }
    
    public String getVersion() {
        return "1.6";
    }
    
    public String getElement(String name, String xml) {
        int startPos, endPos;
        String result = "";
        String startTag = "<" + name + ">";
        
        // Only the first start tag and the first end tag are found, so a repeated element yields
        // its first value, and an end tag placed before the start tag gives an empty result. For
        // example, with name "port" and xml "<port>1802</port>", startPos 0 moves by 4 + 2 to 6
        // and endPos is 10, giving "1802".
        startPos = xml.indexOf(startTag);
        if(startPos < 0)  // this tag is not in this xml
            return "";        
        
        String endTag = "</" + name + ">";
        
        endPos = xml.indexOf(endTag);
        if(endPos > startPos) {
            startPos += name.length() + 2;
            result = xml.substring(startPos, endPos);
        }
        
        return result;
    }
    
    /**
     * return all the distinct whole elements for the given tag
     */
    public ArrayList getElementList(String name, String xml) {
        ArrayList resultList = new ArrayList();
        String result = "";
        String startTag = "<" + name + ">";
        
        int startPos = xml.indexOf(startTag);
        if(startPos < 0)  // this tag is not in this xml
            return resultList;        
        
        String endTag = "</" + name + ">";
        int endPos = xml.indexOf(endTag);
        // Each pass takes the text between a start tag and the following end tag, then searches
        // for the next start tag from the end of the last match. For "<a>1</a><a>2</a>" with name
        // "a" the list holds "1" then "2".
        while(endPos > 0 && endPos > startPos) {
            startPos += name.length() + 2;
            result = xml.substring(startPos, endPos);
            resultList.add(result);
            startPos = xml.indexOf(startTag, endPos);
            if(startPos < 0) 
                return resultList;
            endPos = xml.indexOf(endTag, startPos);
        }
        
        return resultList;
    }    
    
    public void listen() {
        // The port must be non-zero and the database path at least three characters long;
        // otherwise the user is told to rerun configuration and no listener starts.
        if(port != 0 && databasePath != null && databasePath.length() >= 3) {
           ApNetPOSListener listener = new ApNetPOSListener(port, databasePath, this);
           new Thread(listener).start();
        } else {
            JOptionPane.showMessageDialog(null, "Please re-run configuration tool.",
                "Incomplete configuration.", JOptionPane.ERROR_MESSAGE);            
        }
    }
    
    private void getConfiguration() {
        serverMonitor.output("getting configuration . . .");
        try {
            String userDir = System.getProperty("user.dir");
            // The file is read from the working directory and joined with the platform's separator.
            String configFilename = userDir + File.separator + "ApNetPOSConfig.xml";            
            FileReader fileReader = new FileReader(configFilename);
            BufferedReader reader = new BufferedReader(fileReader);
            String xml = "";
            // Lines are joined without their line breaks, so a value split across lines comes back
            // as one string.
            while(reader.ready())
                xml += reader.readLine();
            reader.close();
            databasePath = getElement("databasePath", xml);
            locationId = getElement("locationId", xml);
            companyId = getElement("companyId", xml);
            // If the port element is missing or not a number, parsing throws, altIp is not read,
            // the error is logged and port stays 0, which makes listen refuse to start.
            port = Integer.parseInt(getElement("port", xml));
            altIp = getElement("altHostId", xml);
        } catch(Exception e) {
            handleException(e);
        }
    }
    
    public void handleException(Exception e) {
        StackTraceElement[] traces = e.getStackTrace();
        int len = traces.length;
        // The message is followed by one stack frame per line, all written as a single log entry.
        String logText = e.getLocalizedMessage() + "\r\n";
        for(int i = 0; i < len; i++)
            logText += traces[i] + "\n";
        logger.log(logText);
    }
    
    public String getTrace(Exception e) {
        StackTraceElement[] traces = e.getStackTrace();
        int len = traces.length;
        // Builds the same text as handleException, but with HTML line breaks so it can be shown in
        // an HTML page.
        String logText = e.getLocalizedMessage() + "<br>";
        for(int i = 0; i < len; i++)
            logText += traces[i] + "<br>";
        return logText;
    }
    
    private void login() {  
        // The monitor is created first because getConfiguration writes to it.
        serverMonitor = new ApNetPOSServerMonitor();
        serverMonitor.setMonitorTitle(" ApNetPOSServer version " + getVersion());
        serverMonitor.setVisible(true);
        getConfiguration();
        // The listener starts before the login request, so the port is already open while the host
        // is contacted.
        listen();
        try {
            String result = "";
            URL url = new URL(host + "/cgi-bin/WebReports/stationLogin.pl");
            // Values are placed into the form body as they are; setDoOutput below makes the HTTP
            // connection send them as a POST.
            String parms = "CompanyId=" + companyId + "&StationName=" + locationId + "&Port=" + port +
                           "&AltHostId=" + altIp;
            System.out.println("url:" + url.toString());
            System.out.println("parms:" + parms);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            BufferedWriter out = 
                new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            out.write(parms);
            out.flush();
            
            BufferedReader in = 
                new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // At most 4000 characters are taken, read until the reply ends, since it may come in
            // more than one packet. The reported content length is not used.
            int len = 4000;
            char [] input = new char[len];
            int read = 0, count;
            while(read < len && (count = in.read(input, read, len - read)) > 0)
                read += count;
            result = new String(input);
            in.close();
            
            // strip out the head element so it does not mess up the display
            String resultUpper = result.toUpperCase();
            int headStart = resultUpper.indexOf("<HEAD>");
            int headEnd = resultUpper.indexOf("</HEAD>");
            // For example, a reply starting "<html><head>" has headStart 6, and everything from
            // there through the seven characters of "</head>" is cut out.
            if(headStart > 0 && headEnd > headStart) {
                String before = result.substring(0, headStart);
                headEnd += 7;  // gets past the end tag
                String after = result.substring(headEnd);
                result = before + after;
            }
            
            ResultsDialog resultsDlg = new ResultsDialog(new JFrame(), true);
            // Login counts as successful only when the Result element contains "Succeeded";
            // otherwise the reply is shown in a modal dialog, which blocks until it is closed, and
            // then the process exits with status 1. On success nothing is shown and the listener
            // thread keeps running.
            String resultElement = getElement("Result", result);
            boolean succeeded = resultElement.indexOf("Succeeded") >= 0;
            if(!succeeded) {
                resultsDlg.setPageText(result);
                resultsDlg.setVisible(true);
                System.exit(1);
            }            
            
        } catch(Exception e) {
            // Network or I/O failures during login are logged and do not stop the listener thread.
            handleException(e);
        }
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        ApNetPOSServer server = new ApNetPOSServer();
        server.login();
    }

    /**
     * Read by the listener's loops; while it stays false the listener keeps accepting connections
     * and retrying.
     */
    boolean done = false;
}

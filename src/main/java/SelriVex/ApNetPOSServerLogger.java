package SelriVex;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class ApNetPOSServerLogger {
    private Logger logger;
    private static ApNetPOSServerLogger thisInstance = null;
    private String version;
    
    
    /**
     * Creates one shared instance on first call. Later calls ignore xVersion.
     */
    public static ApNetPOSServerLogger getInstance(String xVersion) {
        if(thisInstance == null)
            thisInstance = new ApNetPOSServerLogger(xVersion);
        
        return thisInstance;
    }
    
    /** Creates a new instance of ApNetPOSServerLogger */
    public ApNetPOSServerLogger(String xVersion) {
        this.version = xVersion;
        try {
            boolean append = true;
            // Loggers are shared by name, so every new instance adds another handler to the same
            // logger. It is taken first, so that logging still works without the file.
            logger = Logger.getLogger("apNetPosServer");
            // Appends to one file, apNetPosServerLog.xml, with a 65536-byte limit. An IOException
            // here is ignored.
            FileHandler handler = new FileHandler("apNetPosServerLog.xml",65536, 1, append);
            logger.addHandler(handler);
            log("starting version " + version);
        } catch(IOException e) {
            
        }
    }    
    
    public void log(String text) {
        text += "\n";
        logger.info(text);
    }    
    
   
    
}

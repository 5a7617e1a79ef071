/*
 * Wraps one java.util.logging Logger in a singleton that also writes to the file named by
 * ConfBean's logFile. ConfBean must therefore be filled before getInstance is first called.
 */
package vpn;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class SimpleLogger {
	  
	/**
	 * Declared before the instance field, so it is already set when the constructor runs during
	 * static initialization.
	 */
	private static Logger logger = Logger.getLogger( "MyLogger" );
	private ConsoleHandler console = null;
	private FileHandler file = null;
	private static SimpleLogger se473Logger = new SimpleLogger();
	
	
	public static SimpleLogger getInstance() {
		return se473Logger;
	}
	
	private SimpleLogger() {
		
		console = new ConsoleHandler();
		
		try {
			ConfBean cb = ConfBean.getInstance();
			file = new FileHandler(cb.getLogFile());
			logger.addHandler(file);

		} catch (IOException ioe) {
			logger.warning("Could not create a file...");
		}
	}

	
	public void logMessage(String msg) {
            logger.info(msg);
 	}

}

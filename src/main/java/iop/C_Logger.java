package iop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers of the program; slf4j-simple writes them to standard error.
 */
public class C_Logger {

    public static Logger getLogger(Class<?> _clase) {
        // Each logger is named after the class passed in.
        return LoggerFactory.getLogger(_clase);
    }
}

/*
 * Formats log records one per line, prefixing FINEST records, the profiling lines, with their time
 * in milliseconds.
 */
package it.unimi.di.zafety.main;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ProfFormatter extends Formatter {


    public String format(LogRecord record) {
    	
    	if(record.getLevel()==Level.FINEST){
        	return record.getMillis()+ ": " + record.getMessage() + "\n";
    	}
		else
			return record.getMessage() + "\n";
    }

}

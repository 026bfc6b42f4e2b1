/*
 * Configures log4j to write to a rolling file in external storage at the level it is given.
 */
package co.taltevio.laser.custom;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class LaserLogger {

	public static final String FILE_NAME = "laser_debug.txt";
	
    public static void configure(Level level){
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME);
        logConfigurator.setRootLevel(level);
        // Each log file rolls over at 1024 * 512 = 524288 bytes, and up to five backups are kept.
        logConfigurator.setMaxFileSize(1024 * 512);
        // Each entry is flushed right away, so the file stays current even if the process dies.
        logConfigurator.setImmediateFlush(true);
        logConfigurator.setMaxBackupSize(5);
        logConfigurator.configure();
    }
	
}

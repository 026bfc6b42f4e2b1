/*
 * Sets up every activity that extends it: after the framework's onCreate, log4j file logging is
 * configured to record all levels.
 */
package co.taltevio.laser;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import co.taltevio.laser.custom.LaserLogger;

import org.apache.log4j.Level;

public class BaseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    LaserLogger.configure(Level.ALL);
	}
	
}

/*
 * Application subclass that keeps process-wide state shared between activities: downloaded
 * firmware and voice lists, the latest firmware and voice entries for two device kinds, a nested
 * integer map, a Bluetooth socket and the current update-communication object. Its onCreate runs
 * once per process, before any activity, and starts crash reporting and then the helper's map
 * setup. After that, the class only stores values. Each getter returns whatever reference was last
 * set, or null, so the lists and map are shared objects that callers mutate in place.
 */
package co.taltevio.laser;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import co.taltevio.laser.custom.LaserHelper;
import co.taltevio.models.Firmware;
import co.taltevio.models.Voice;
import co.taltevio.models.VoicesFromLaser;
import co.taltevio.threads.UpdateCommunication;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Singleton class which holds data used in different activities, such as list of downloaded Voices,
 * Firmware versions etc.
 */

public class LaserApplication extends Application{

	private ArrayList<Firmware> firmware;
	private ArrayList<VoicesFromLaser> voices;
	private HashMap<Integer, HashMap<Integer, HashSet<Integer>>> map;
	private BluetoothSocket socket;
	/**
	 * Volatile so that an object set on one thread is seen by reads on other threads without extra
	 * locking.
	 */
	private volatile UpdateCommunication comm;
	private Firmware latestLaserFirmware, latestSpeedomFirmware;
	private Voice latestLaserVoices, latestSpeedomVoices;

	@Override
	public void onCreate() {
		super.onCreate();
		// Crash reporting is started before the helper runs, so a failure inside the helper can
		// still be reported.
		Crashlytics.start(this);
		LaserHelper.initHashMap(this);
	}

	public Firmware getLatestLaserFirmware() {
		return latestLaserFirmware;
	}
	
	public UpdateCommunication getComm() {
		return comm;
	}
	
	public void setComm(UpdateCommunication comm) {
		this.comm = comm;
	}

    public Voice getLatestLaserVoices() {
        return latestLaserVoices;
    }

    public void setLatestLaserVoices(Voice latestLaserVoices) {
        this.latestLaserVoices = latestLaserVoices;
    }

    public Voice getLatestSpeedomVoices() {
        return latestSpeedomVoices;
    }

    public void setLatestSpeedomVoices(Voice latestSpeedomVoices) {
        this.latestSpeedomVoices = latestSpeedomVoices;
    }

    public void setLatestLaserFirmware(Firmware latestLaserFirmware) {
		this.latestLaserFirmware = latestLaserFirmware;
	}

	public Firmware getLatestSpeedomFirmware() {
		return latestSpeedomFirmware;
	}

	public void setLatestSpeedomFirmware(Firmware latestSpeedomFirmware) {
		this.latestSpeedomFirmware = latestSpeedomFirmware;
	}

	public ArrayList<VoicesFromLaser> getVoices() {
		return voices;
	}
	
	public void setVoices(ArrayList<VoicesFromLaser> voices) {
		this.voices = voices;
	}
	
	public ArrayList<Firmware> getFirmware() {
		return firmware;
	}
	
	public void setFirmware(ArrayList<Firmware> firmware) {
		this.firmware = firmware;
	}
	
	/**
	 * Returns the stored map itself rather than a copy, so changes made through it are seen by
	 * every caller.
	 */
	public HashMap<Integer, HashMap<Integer, HashSet<Integer>>> getMap() {
		return map;
	}
	
	public void setMap(HashMap<Integer, HashMap<Integer, HashSet<Integer>>> map) {
		this.map = map;
	}
	
	public BluetoothSocket getSocket() {
		return socket;
	}
	
	public void setSocket(BluetoothSocket socket) {
		this.socket = socket;
	}
}

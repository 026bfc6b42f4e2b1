/*
 * Lets the user pick a Bluetooth device, checks a per-device activation key, then connects and
 * runs a request/response exchange that reads settings, volume and software version before opening
 * the home screen. On start it skips straight to the home screen if a connection is already
 * flagged in preferences; otherwise it may fetch data over the network first, then enables
 * Bluetooth and starts discovery, with found devices added to the list by a broadcast receiver.
 * After a connection, each response from the device arrives with an operation code, and the
 * handler for that code sends the next command, so the steps run in a fixed order. If the device
 * reports older software than the latest known firmware, the user can download it and flash the
 * device, with progress shown in the loading dialog. A lost connection clears the connected flag
 * and restarts this screen.
 */
package co.taltevio.laser.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.taltevio.laser.BaseActivity;
import co.taltevio.laser.LaserApplication;
import co.taltevio.laser.R;
import co.taltevio.laser.custom.Constants;
import co.taltevio.laser.custom.DisplayHelper;
import co.taltevio.laser.custom.LaserHelper;
import co.taltevio.laser.custom.NetworkHelper;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.laser.interfaces.CommunicationListener;
import co.taltevio.laser.interfaces.ConnectionListener;
import co.taltevio.laser.interfaces.DownloadLatestFirmwareListner;
import co.taltevio.laser.interfaces.UpdateListener;
import co.taltevio.models.Firmware;
import co.taltevio.models.Voice;
import co.taltevio.threads.Connect;
import co.taltevio.threads.FetchData;
import co.taltevio.threads.FetchLatestFirmware;
import co.taltevio.threads.UpdateCommunication;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothDevicesListActivity extends BaseActivity {

	/**
	 * Hardware revisions below this value count as the first device family; equal or higher count
	 * as the second.
	 */
	public static final float HARDWARE_REVISION_LIMIT = 4.0f;
	public static final int REQUEST_BT = 1;
	BluetoothAdapter bluetoothAdapter;

	LaserApplication app;
	ListView listView;

	ArrayAdapter<String> adapter;
	/**
	 * Operation code for a hardware-revision request, matched in the communication listener's
	 * switch next to the Constants codes.
	 */
	public static final int HARDWARE_REVISION = 1;

	BluetoothSocket socket;
	/**
	 * Last key text that passed the three-characters-per-part check; restored when an edit breaks
	 * that rule.
	 */
	String lastMacText;
	/**
	 * Set to 1 by the key listener when backspace is pressed, so the next text change skips
	 * automatic dash insertion; reset to 0 after that change.
	 */
	int deleting;
	ProgressDialog progressDialog;
	BluetoothDevice device;
	ConnectionListener connectionListener;
	/**
	 * Stops the home screen from being started more than once across the several paths that open
	 * it.
	 */
	boolean homeStarted;
	Context dialogContext;

	ProgressDialog loadingDialog;
	public static final String DEVICE_NAME = "deviceName";
	/**
	 * Chooses the command order after settings arrive: true goes straight to the software version,
	 * false reads the volume first.
	 */
	boolean laserInterceptor;
	UpdateCommunication communication;
	public static final String GENERATED_KEY = "generatedKey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_devices_list);

		listView = (ListView) findViewById(R.id.fragment_selection_list_list_view);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setProgress(0);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.show();

		// A connection already flagged in preferences means setup is done, so the loading dialog
		// is closed and this screen is replaced by the home screen.
		if (PreferencesHelper.getBooleanFromPreferences(this, UpdateCommunication.CONNECTED, false)) {
			loadingDialog.cancel();
			loadingDialog.dismiss();
			Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// With a network, the device list is built later, in the download listener's
		// onDownloadComplete; without one, it is built here straight away.
		if (NetworkHelper.isNetworkAvaliable(this)) {

			FetchData fetch = new FetchData(this, createDownloadListener());

			Thread fetchThread = new Thread(fetch);
			fetchThread.start();
		} else {

			loadingDialog.cancel();
			loadingDialog.dismiss();

			if (isBluetoothEnabled()) {

				setUpDeviceList();

			} else {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The result comes back in onActivityResult, which builds the list only when the
				// user agrees to turn Bluetooth on.
				startActivityForResult(intent, REQUEST_BT);
			}
		}
	}

	boolean isBluetoothEnabled() {
		// Also stores the adapter in the field, which getRemoteDevice and the Connect task use
		// later.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the list adapter, the connecting dialog and the click handler, then starts discovery;
	 * found devices reach the adapter through foundReceiver.
	 */
	@SuppressLint("InlinedApi")
	void setUpDeviceList() {

		app = (LaserApplication) getApplicationContext();
		// Kept so the update dialogs, built inside nested callbacks, have this activity as their
		// context.
		dialogContext = this;

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.connecting_dialog_message));
		progressDialog.setCancelable(false);

		adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1);
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Each entry is "name\naddress" as built in foundReceiver, so the second part
				// after splitting is the MAC address.
				String remoteDevice = (String) listView.getItemAtPosition(position).toString();

				String deviceMac = remoteDevice.split("\\n")[1];
				BluetoothDevice remoteDevice1 = getRemoteDevice(deviceMac);

				// Stored in fields before the key check, because the key dialog's confirm button
				// connects later using these same fields.
				device = remoteDevice1;
				connectionListener = createConnectionListener();

				// One key is stored for the whole app; a device connects at once only when the key
				// derived from its MAC equals the one saved by the last successful activation.
				String generateKey = LaserHelper.generateKey(deviceMac);
				String savedKey = PreferencesHelper.getStringFromPreferences(
						BluetoothDevicesListActivity.this, GENERATED_KEY, "");

				if (generateKey.equals(savedKey)) {
					progressDialog.show();

					Connect connectThread = new Connect(getApplicationContext(), connectionListener,
							bluetoothAdapter, device, false);
					connectThread.execute();
				} else {
					showActivationDialog(deviceMac, generateKey);
				}
			}
		});

		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	BluetoothDevice getRemoteDevice(String address) {
		return bluetoothAdapter.getRemoteDevice(address);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

		// Registered in every onStart and removed in onStop, so discovery results are only
		// received while the screen is visible.
		registerReceiver(foundReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(foundReceiver);
	}

	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		public void onReceive(Context contect, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The receiver can run before setUpDeviceList has created the adapter, for example
				// while the network fetch is still running, so such results are dropped.
				if (device != null && adapter != null) {
					adapter.add(device.getName() + "\n" + device.getAddress());
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_BT:
					setUpDeviceList();
					break;
			}
		}
	}

	/**
	 * The Connect task reports through this listener; only a successful connection and a failed
	 * attempt are handled.
	 */
	ConnectionListener createConnectionListener() {
		return new ConnectionListener() {

			@Override
			public void onStartUpdateConnected(BluetoothSocket socket) {
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onDeviceConnected(BluetoothSocket socket1) {

				BluetoothDevicesListActivity.this.socket = socket1;

				// The listener is created here and stored in the application object, so later
				// screens can reach the same connection.
				if (socket != null) {

					CommunicationListener communicationListener = getCommunicationListener();

					communication = new UpdateCommunication(socket, communicationListener,
							createUpdateListener(), BluetoothDevicesListActivity.this);
					communication.start();
					app = (LaserApplication) getApplicationContext();
					app.setComm(communication);

					SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).edit();
					// Each new connection is first treated as the first device family, which means
					// settings are followed directly by the software-version request.
					prefEditor.putString(DEVICE_NAME, "LaserInterceptor");
					prefEditor.commit();

					laserInterceptor = true;

					if (communication != null) {
						// First command of the setup sequence; its reply arrives in the
						// communication listener under GET_SETTINGS.
						communication.write(Constants.READ_SETTINGS_FROM_CPU.getBytes(), Constants.GET_SETTINGS, false, false);
					} else {
						resetConnection();
					}
				}
			}

			@Override
			public void onConnectionUnsuccessful() {
				progressDialog.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothDevicesListActivity.this);
				builder.setMessage(getResources().getString(R.string.connection_failed)).setNeutralButton(
						getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						}).create().show();
			}

			@Override
			public void onDeviceDisconnected() {
			}

		};
	}

	/**
	 * Handles replies from the device by operation code; each case parses its reply and writes the
	 * next command. Settings lead to volume (second family only), then software version, then
	 * either the home screen or an update prompt. Callbacks may run off the UI thread, so dialogs
	 * are posted with runOnUiThread.
	 */
	public CommunicationListener getCommunicationListener() {
		return new CommunicationListener() {

			@Override
			public void onResponseRecived(final String response, int operation) {
				switch (operation) {
					case HARDWARE_REVISION:

						try {
							// Example: "3.5" is below the 4.0 limit and selects the first family;
							// "4.0" selects the second. Any other reply jumps to the catch block,
							// which asks for the revision again.
							float hardware = Float.parseFloat(response);
							if (hardware < HARDWARE_REVISION_LIMIT) {
								SharedPreferences.Editor prefEditor = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext()).edit();
								prefEditor.putString(DEVICE_NAME, "LaserInterceptor");
								prefEditor.commit();
								laserInterceptor = true;
							} else {
								PreferencesHelper.saveStringToPreferences(getApplicationContext(), "Speedom",
										DEVICE_NAME);

								SharedPreferences.Editor prefEditor = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext()).edit();
								prefEditor.putString(DEVICE_NAME, "Speedom");
								prefEditor.commit();

								laserInterceptor = false;
							}
						} catch (NumberFormatException e) {

							communication.write(Constants.READ_HARDWARE_REVISION_FROM_CPU.getBytes(), HARDWARE_REVISION, false, false);

							// Leaves the switch so settings are not requested until a revision
							// parses.
							break;
						}

						if (communication != null) {

							communication.write(Constants.READ_SETTINGS_FROM_CPU.getBytes(), Constants.GET_SETTINGS, false, false);

						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									resetConnection();
								}
							});
						}
						break;

					case Constants.GET_VOLUME:

						LaserHelper.parseVolumeResponse(BluetoothDevicesListActivity.this, response);

						// Volume is read only in the second-family path; the next step is the same
						// software-version request the first family gets directly.
						communication.write(Constants.READ_DATE_AND_SOFTWARE_FROM_CPU.getBytes(), Constants.SOFTWARE_VERSION, false, false);
						break;

					case Constants.GET_SETTINGS:

						LaserHelper.parseSettingsResponse(getApplicationContext(), response);

						if (laserInterceptor) {
							communication.write(Constants.READ_DATE_AND_SOFTWARE_FROM_CPU.getBytes(), Constants.SOFTWARE_VERSION, false, false);
						} else {
							communication.write(Constants.READ_VOLUME.getBytes(), Constants.GET_VOLUME, false, false);
						}

						break;

					case Constants.SOFTWARE_VERSION:

						progressDialog.cancel();
						progressDialog.dismiss();

						// Replies without this marker are ignored, which leaves the connecting
						// screen in place.
						if (response.contains("Softw")) {
							String versionCode = "";
							// The loop keeps the last match, so in "Softw 1.2 build 3.45" the
							// version is 3.45; a leading digit is optional, so ".5" also matches.
							Pattern p = Pattern.compile("\\d*\\.\\d+");
							Matcher m = p.matcher(response);

							while (m.find()) {
								versionCode = m.group();
							}

							final float versionNumber = Float.parseFloat(versionCode);

							// The saved device name picks which latest firmware and voices, held
							// by the application object, to compare against; both default to the
							// first family.
							if (PreferencesHelper.getStringFromPreferences(getApplicationContext(), DEVICE_NAME,
									"LaserInterceptor").equals("LaserInterceptor")) {

								final Firmware latestLaserFirmware = ((LaserApplication) getApplication())
										.getLatestLaserFirmware();
								final Voice latestLaserVoices = ((LaserApplication) getApplication())
										.getLatestLaserVoices();

								// With no known firmware the latest version stays 0, so no update
								// is offered and the flow goes to the home screen.
								float latestVersion = 0f;
								if (latestLaserFirmware != null) {
									latestVersion = latestLaserFirmware.getVersionCode();
								}

								if (latestVersion > versionNumber) {

									// The device's current version is saved before asking, so it
									// is stored whatever the user answers.
									PreferencesHelper.saveStringToPreferences(
											BluetoothDevicesListActivity.this, Float.toString(versionNumber),
											Constants.SOFTWARE_VERSION_STRING);

									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
											builder.setCancelable(false);
											builder.setTitle(getString(R.string.software_version));
											builder.setMessage(getString(R.string.update_question));
											builder.setPositiveButton(getString(R.string.button_yes),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															// The update needs both a live connection and a
															// network; without them the answer counts as "no"
															// and the home screen opens.
															if (communication != null
																	&& NetworkHelper.isNetworkAvaliable(BluetoothDevicesListActivity.this)) {

																loadingDialog.show();

																// Runs the download off the UI thread; when the
																// files arrive, onFilesDownloaded sends the reset
																// command that leads to the UPDATE_DEVICE reply.
																startUpdateSequence(latestLaserFirmware.getURL(),
																		latestLaserFirmware.getSumFileUrl(),
																		latestLaserVoices.getUrls());

															} else {
																if (!homeStarted) {
																	progressDialog.cancel();
																	Intent intent = new Intent(getApplicationContext(),
																			HomeScreenActivity.class);
																	startActivity(intent);
																	finish();
																	homeStarted = true;
																}
															}
														}
													});

											builder.setNegativeButton(getString(R.string.button_no),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (!homeStarted) {
																progressDialog.cancel();
																Intent intent = new Intent(getApplicationContext(),
																		HomeScreenActivity.class);
																startActivity(intent);
																finish();
																homeStarted = true;
															}
														}
													});

											AlertDialog dialog = builder.create();
											dialog.show();
										}
									});

								} else {

									PreferencesHelper.saveStringToPreferences(
											BluetoothDevicesListActivity.this, Float.toString(versionNumber),
											Constants.SOFTWARE_VERSION_STRING);
									if (!homeStarted) {
										progressDialog.cancel();
										Intent intent = new Intent(getApplicationContext(),
												HomeScreenActivity.class);
										startActivity(intent);
										finish();
										homeStarted = true;
									}
								}

							} else {
								// Same flow as the first family, except this dialog can be
								// cancelled, and dismissing it this way opens neither the update
								// nor the home screen.
								final Firmware latestSpeedomFirmware = ((LaserApplication) getApplication())
										.getLatestSpeedomFirmware();
								final Voice latestSpeedomVoices = ((LaserApplication) getApplication())
										.getLatestSpeedomVoices();

								float latestVersion = 0f;
								if (latestSpeedomFirmware != null) {
									latestVersion = latestSpeedomFirmware.getVersionCode();
								}

								PreferencesHelper.saveStringToPreferences(BluetoothDevicesListActivity.this,
										Float.toString(versionNumber), Constants.SOFTWARE_VERSION_STRING);

								if (latestVersion > versionNumber) {

									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
											builder.setTitle(getString(R.string.update_available));
											builder.setMessage(getString(R.string.update_question));
											builder.setPositiveButton(getString(R.string.button_yes),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (communication != null
																	&& NetworkHelper.isNetworkAvaliable(BluetoothDevicesListActivity.this)) {

																loadingDialog.show();
																startUpdateSequence(latestSpeedomFirmware.getURL(),
																		latestSpeedomFirmware.getSumFileUrl(),
																		latestSpeedomVoices.getUrls());

															} else {
																if (!homeStarted) {
																	progressDialog.cancel();
																	Intent intent = new Intent(getApplicationContext(),
																			HomeScreenActivity.class);
																	startActivity(intent);
																	finish();
																	homeStarted = true;
																}
															}
														}
													});

											builder.setNegativeButton(getString(R.string.button_no),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															if (!homeStarted) {
																progressDialog.cancel();
																Intent intent = new Intent(getApplicationContext(),
																		HomeScreenActivity.class);
																startActivity(intent);
																finish();
																homeStarted = true;
															}
														}
													});

											AlertDialog dialog = builder.create();
											dialog.show();
										}
									});
								}

								else {
									if (!homeStarted) {
										progressDialog.cancel();
										Intent intent = new Intent(getApplicationContext(),
												HomeScreenActivity.class);
										startActivity(intent);
										finish();
										homeStarted = true;
									}

								}

							}
						}
						break;
					// After an update the link is closed and the connected flag cleared, and this
					// screen is restarted so the device is picked and connected again.
					case Constants.RESET_AFTER_UPDATE:

						communication.cancel();
						communication = null;
						PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false,
								UpdateCommunication.CONNECTED);
						Intent intent = new Intent(getApplicationContext(), BluetoothDevicesListActivity.class);
						startActivity(intent);
						finish();
						break;
					// The device's reply to the reset command is shown as text; after OK, resetCPU
					// runs on the connection if it still exists.
					case Constants.UPDATE_DEVICE:
						progressDialog.cancel();
						progressDialog.dismiss();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										BluetoothDevicesListActivity.this);
								builder.setTitle(getString(R.string.received_message_noitification_title));
								builder.setMessage(response);
								builder.setCancelable(false);
								builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										loadingDialog.cancel();
										loadingDialog.dismiss();

										if (communication != null) {
											communication.resetCPU();
										}
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();

							}
						});

						break;
				}
			}

			// Both variants close the loading dialog and run the same reset, which shows the
			// connection-error dialog.
			@Override
			public void onConnectionLost(ImageView imageView, Context context) {

				if (loadingDialog != null) {
					loadingDialog.cancel();
				}

				resetConnection();

			}

			@Override
			public void onConnectionLost() {
				if (loadingDialog != null) {
					loadingDialog.cancel();
				}
				resetConnection();
			}
		};

	}

	/**
	 * A fresh listener is made for the startup data fetch and for each firmware download.
	 * onDownloadComplete builds the device list; onFilesDownloaded starts flashing the device
	 * through the open connection; onDownloadFailed sends the user to the home screen.
	 */
	private DownloadLatestFirmwareListner createDownloadListener() {

		return new DownloadLatestFirmwareListner() {

			@Override
			public void onFilesDownloaded() {
				if (communication != null) {
					// Sent only when a connection exists; the reply comes back under
					// UPDATE_DEVICE.
					communication.write(Constants.CPU_RESET_CPU.getBytes(), Constants.UPDATE_DEVICE, true, false);
				}
			}

			@Override
			public void onDownloadFailed() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothDevicesListActivity.this);
						builder.setMessage("Update failed. Please try again later");
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
								startActivity(intent);
								finish();

							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
			}

			@Override
			public void onDownloadComplete() {
				loadingDialog.dismiss();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Same choice as in onCreate's offline branch: build the list now, or ask
						// for Bluetooth first and build it in onActivityResult.
						if (isBluetoothEnabled()) {
							setUpDeviceList();
						} else {
							Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(intent, REQUEST_BT);
						}
					}
				});
			}
		};
	}

	/**
	 * Firmware URL, checksum-file URL and voice URLs go to a worker thread; the outcome comes back
	 * through a new download listener.
	 */
	public void startUpdateSequence(String updateUrl, String sumFileUrl, ArrayList<String> voiceUrls) {

		FetchLatestFirmware fetchFirmware = new FetchLatestFirmware(createDownloadListener(), updateUrl,
				sumFileUrl, voiceUrls);

		Thread firmwareThread = new Thread(fetchFirmware);
		firmwareThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// onStop normally unregisters the receiver already; Android throws
			// IllegalArgumentException for a receiver that is not registered, and that exception
			// is ignored here.
			unregisterReceiver(foundReceiver);
		} catch (IllegalArgumentException e) {
		}

	}

	/**
	 * Maps each update stage to a loading-dialog message: both firmware stages show a percentage,
	 * both voice stages show chunk counts.
	 */
	UpdateListener createUpdateListener() {
		return new UpdateListener() {

			@Override
			public void onUpdateProgress(int updateCode, int writtenBytes, int part) {

				switch (updateCode) {
					case Constants.FIRMWARE_UPDATE_START:

						updateProgress(part, writtenBytes, getString(R.string.verify_firmware), true);
						break;
					case Constants.VOICE_UPDATE_PROGRESS:

						updateProgress(part, writtenBytes, getString(R.string.notification_speedom_progress_chunk), false);
						break;
					case Constants.VOICE_UPDATE_START:

						updateProgress(part, writtenBytes, getString(R.string.flashing_firmware), false);
						break;
					case Constants.FIRMWARE_UPDATE_PROGRESS:

						updateProgress(part, writtenBytes, getString(R.string.verify_firmware), true);
						break;
				}

			}
		};
	}

	/**
	 * In the percentage path, part 512 and whole 2048 give 25.0, which rounds to "25%". In the
	 * other path, whole 0 shows the flashing-now message, and otherwise the two counts are placed
	 * into the chunk and total format strings.
	 */
	void updateProgress(final int part, final int whole, final String message, boolean laser) {

		if (laser) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					double value = (part * 100.0) / whole;
					int percentage = (int) (Math.round(value));
					loadingDialog.setMessage(message + " " + percentage + "%");
				}
			});
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String mess = "";
					if (whole == 0) {
						mess = getString(R.string.flashing_now);
					} else {
						mess = String.format(getString(R.string.notification_speedom_progress_chunk), part)
								+ String.format(getString(R.string.notification_speedom_progress_total),
										whole);
					}

					loadingDialog.setMessage(mess);
				}
			});
		}
	}

	/**
	 * May be called from the communication thread, so only the dialog is posted to the UI thread;
	 * the preference and connection cleanup run on the calling thread.
	 */
	void resetConnection() {
		PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, UpdateCommunication.CONNECTED);
		if (communication != null) {
			communication.cancel();
			communication = null;
		}

		PreferencesHelper.saveBooleanToPreferences(getApplicationContext(), false, UpdateCommunication.CONNECTED);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.connection_error));
		builder.setCancelable(false);
		builder.setMessage(R.string.connection_error_explanation);
		builder.setNeutralButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(BluetoothDevicesListActivity.this, BluetoothDevicesListActivity.class);
				// Finishing first and then starting a fresh copy of this activity resets all of
				// its fields, including homeStarted and the device list.
				finish();
				startActivity(intent);
			}
		});

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				builder.create().show();
			}
		});
	}

	/**
	 * Shown when the saved key does not match this device's MAC; the user can enter a key, send
	 * the MAC by email through a chooser, or cancel.
	 */
	void showActivationDialog(final String deviceMac, final String generateKey) {
		String message = "You need to enter activation key. If you do not have activation key please send us your Bluetooth MAC adress to activation@keys.example. Your MAC address is "
				+ deviceMac;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);

		builder.setPositiveButton("Enter key", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showKeyDialog(generateKey);
			}
		});

		builder.setNeutralButton("Send email", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent mms = new Intent(Intent.ACTION_SEND);
				mms.setType("text/plain");

				mms.putExtra(Intent.EXTRA_EMAIL, new String[] { "activation@keys.example" });
				mms.putExtra(Intent.EXTRA_SUBJECT, "Activation key");
				mms.putExtra(Intent.EXTRA_TEXT, deviceMac);
				startActivity(Intent.createChooser(mms, "Send mac adress"));
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The key must be three parts of up to three characters separated by dashes; dashes are added
	 * while typing. A correct key starts the connection and is saved as the app's only stored key.
	 */
	void showKeyDialog(final String generateKey) {

		View view = LayoutInflater.from(this).inflate(R.layout.key_dialog, null);

		if (view != null) {
			final Dialog encodeDialog = new Dialog(this);
			encodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			encodeDialog.setContentView(view);

			WindowManager.LayoutParams params = encodeDialog.getWindow().getAttributes();
			params.width = DisplayHelper.getDpToPx(this, 300);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;

			encodeDialog.getWindow().setAttributes(params);

			final EditText keyInput = (EditText) view.findViewById(R.id.key_dialog_input);
			TextView confirmButton = (TextView) view.findViewById(R.id.key_dialog_confirm);
			TextView cancelButton = (TextView) view.findViewById(R.id.key_dialog_cancel);

			// Keeps each dash-separated part at most three characters long and inserts dashes while typing
			keyInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// Each change first checks every dash-separated part; any part longer than
					// three characters brings back the last accepted text.
					String[] split = keyInput.getText().toString().split("-");

					boolean valid = true;
					for (int i = 0; i < split.length; i++) {
						if (split[i].length() > 3) {
							valid = false;
						}
					}

					if (valid) {

						// The key listener is registered again on every valid change; it only
						// marks a backspace so the next change skips dash insertion.
						keyInput.setOnKeyListener(new View.OnKeyListener() {

							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_DEL) {
									deleting = 1;
								}
								return false;
							}

						});
					} else {
						// setText fires this callback again with the restored text, which passes
						// the check.
						keyInput.setText(lastMacText);
						return;
					}

					if (deleting == 0) {
						// Lengths 3 and 7 meet this test: "123" becomes "123-" and "123-456"
						// becomes "123-456-". At length 11 the text already has three parts, so no
						// dash is added.
						if ((keyInput.getText().length() + 1) % 4 == 0) {
							String[] split1 = keyInput.getText().toString().split("-");
							if (split1.length <= 2) {
								keyInput.setText(keyInput.getText() + "-");
								// The cursor moves to the end so typing continues after the
								// inserted dash.
								keyInput.setSelection(keyInput.getText().length());
							}
						}
						lastMacText = keyInput.getText().toString();

					} else {
						lastMacText = keyInput.getText().toString();
						deleting = 0;
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isKeyValid(generateKey, keyInput.getText().toString())) {
						progressDialog.show();

						Connect connectThread = new Connect(getApplicationContext(), connectionListener,
								bluetoothAdapter, device, false);
						connectThread.execute();

						// The key is saved only after a correct entry, so the next time this
						// device is tapped it connects without asking.
						PreferencesHelper.saveStringToPreferences(BluetoothDevicesListActivity.this, generateKey,
								GENERATED_KEY);
					} else {
						keyInput.setError("Activation key is not correct. Please try again");
					}

				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					encodeDialog.dismiss();
				}
			});
			encodeDialog.show();
		}
	}

	/**
	 * Keys must be exactly 11 characters, which fits three-character parts joined by two dashes,
	 * like "123-456-789". Parts are compared as integers, so "012" matches "12". A part that is
	 * not a number makes parseInt throw NumberFormatException, which is not caught here.
	 */
	boolean isKeyValid(String generateKey, String enteredKey) {

		boolean allCorect = false;

		if (enteredKey.length() == 11) {

			String[] generateParts = generateKey.split("-");
			String[] enteredParts = enteredKey.split("-");
			boolean firstKeyValid = false;
			boolean secondKeyValid = false;
			boolean thirdKeyValid = false;

			if (Integer.parseInt(generateParts[0]) == Integer.parseInt(enteredParts[0])) {
				firstKeyValid = true;
			}
			if (Integer.parseInt(generateParts[1]) == Integer.parseInt(enteredParts[1])) {
				secondKeyValid = true;
			}
			if (Integer.parseInt(generateParts[2]) == Integer.parseInt(enteredParts[2])) {
				thirdKeyValid = true;
			}

			allCorect = firstKeyValid && secondKeyValid && thirdKeyValid ? true : false;
		}

		return allCorect;
	}
}

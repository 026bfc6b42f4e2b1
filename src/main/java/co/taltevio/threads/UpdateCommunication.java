/*
 * Runs a Bluetooth link to the laser as a reader thread, plus write methods called from other
 * threads. run() reads one byte at a time and routes it by mode flags. In firmware upload it
 * answers the laser's '!', 'b' and 'A' bytes; voice-file upload is driven by 'S' and '$'; then a
 * checksum is compared; otherwise complete lines go to the communication or service listener.
 * Callers set the mode and response type through the four-argument write(), before the laser
 * replies. A LaserTimer restarts the voice upload when progress stalls, and a read failure marks
 * the link disconnected and ends the thread.
 */
package co.taltevio.threads;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import co.taltevio.laser.R;
import co.taltevio.laser.custom.Constants;
import co.taltevio.laser.custom.LaserHelper;
import co.taltevio.laser.custom.PreferencesHelper;
import co.taltevio.laser.interfaces.CommunicationListener;
import co.taltevio.laser.interfaces.ServiceListener;
import co.taltevio.laser.interfaces.UpdateListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class UpdateCommunication extends Thread {

    private final Logger logger = Logger.getLogger(UpdateCommunication.class);

    public static final String CONNECTED = "connected";
    private Context context;
    private CommunicationListener communicationListener;
    private ServiceListener serviceListener;
    private UpdateListener updateListener;
    private final BluetoothSocket socket;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Volatile because callers set it through write() on their own threads while run() reads it to
     * tag each response line.
     */
    private volatile int responseType;

    /**
     * Inclusive byte range of the next firmware chunk; the first chunk covers indexes 1 to 261,
     * which is 261 bytes.
     */
    private int chunkStart = 1;
    private int chunkEnd = 261;
    private int firmwareLength;
    private int blockCount = 1;
    private boolean lastChunkSent;

    /**
     * Mode flags that run() checks in order to route each incoming byte; updateMode and
     * serviceMode are set through the four-argument write(), the others by run() itself.
     */
    private boolean updateMode;
    private boolean voiceTransfer;
    private boolean verifyingChecksum;
    private boolean serviceMode;

    /**
     * Set once the voice start-up step in run() has run, so that step is not repeated for later
     * bytes.
     */
    private boolean timerStarted;

    /**
     * 1-based number of the next voice file, matching the file names 1.pcm, 2.pcm and so on.
     */
    private int voiceIndex = 1;

    /**
     * Set by resetCPU() and checked only at the top of the loop, so the RESET_AFTER_UPDATE report
     * comes after the next byte has been read and handled.
     */
    private boolean resetRequested = false;

    private LaserTimer laserTimer;

    private ImageView imageView;

    private int retryCount = 0;

    public UpdateCommunication(BluetoothSocket socket, CommunicationListener communicationListener, UpdateListener updateListener, Context context) {
        this.context = context;
        this.communicationListener = communicationListener;
        this.socket = socket;
        this.updateListener = updateListener;

        // If the streams cannot be obtained, they stay null and the listener is told the
        // connection was lost.
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            communicationListener.onConnectionLost();
        }

        // Runs 30 s in total with 1 s ticks; only onFinish does anything.
        laserTimer = new LaserTimer(this, 30000L, 1000L);
    }

    @Override
    public void run() {
        int bytes;
        char chars;
        StringBuilder builder;

        builder = new StringBuilder();

        while (true) {
            try {

                if (resetRequested) {
                    communicationListener.onResponseRecived("", Constants.RESET_AFTER_UPDATE);
                    resetRequested = false;
                }

                bytes = inputStream.read();
                chars = (char) bytes;

                // In update mode every byte is consumed here: '!' and 'A' are answered with "B",
                // and 'b' sends the next firmware chunk.
                if (updateMode && !serviceMode) {
                    /**
                     * in update mode the laser sends '!', 'b' and 'A' chars;
                     * 'b' requests the next block of firmware.
                     */
                    if (bytes == '!') {
                        write("B".getBytes());
                    }
                    if (bytes == 'b') {
                        reportProgress(Constants.FIRMWARE_UPDATE_START, 0, 0);
                        sendFirmwareChunk();
                    }
                    if (bytes == 'A') {
                        write("B".getBytes());
                    }
                    // Checked in the same iteration as the 'b' that sent the last chunk, so the
                    // switch to voice transfer and the "#" write follow it at once.
                    if (lastChunkSent) {
                        updateMode = false;

                        //get ready for voice transfer, try to detect "S" char
                        reportProgress(Constants.FIRMWARE_UPDATE_END, 0, 0);
                        responseType = Constants.UPDATE_DEVICE;
                        voiceTransfer = true;
                        write("#".getBytes());
                    }
                    continue;
                }

                /**
                 * Voice transfer process differ a little bit from firmware transfer.
                 * For firmware it is simple automation process but for voice transfer
                 * we must recognize 'S' char to send .pcm file.
                 */

                if (voiceTransfer) {

                    // The first byte seen in voice mode starts the transfer: resetTransfer() sends
                    // "#" and the date/software query, and the 30 s timer begins.
                    if (!timerStarted) {
                        reportProgress(Constants.VOICE_UPDATE_START, 0, 0);
                        resetTransfer();
                        laserTimer.start();
                        timerStarted = true;
                    }

                    //voice transfer process
                    if (bytes == 'S') {
                        // An 'S' restarts the 30 s window, then sends the two marker bytes
                        // followed by the current voice file.
                        laserTimer.cancel();
                        laserTimer.start();

                        //laser is ready for transfer
                        final byte[] marker = LaserHelper.hexStringToByteArray("7E");
                        final byte[] marker2 = LaserHelper.hexStringToByteArray("81");
                        write(marker);
                        write(marker2);
                        byte[] voice81 = readVoiceFile(voiceIndex);
                        voiceIndex++;
                        write(voice81);
                    }
                    /**
                     * laser send '$' char to notify that command is executed
                     * successfully.
                     */
                    if (bytes == '$') {
                        //laser has executed command
                        laserTimer.cancel();
                        final byte[] marker3 = LaserHelper.hexStringToByteArray("7E");
                        final byte[] marker4 = LaserHelper.hexStringToByteArray("81");
                        // After '$' the next file goes out with the same markers. Once
                        // readVoiceFile returns null past the last file, the upload ends, the
                        // timer stops and the firmware sum is requested, which moves run() into
                        // the verification branch.
                        byte[] voice81 = readVoiceFile(voiceIndex);
                        if (voice81 != null) {
                            write(marker3);
                            write(marker4);
                            write(voice81);
                            voiceIndex++;
                            laserTimer.start();
                        } else {
                            builder.delete(0, builder.length());
                            voiceIndex = 0;
                            voiceTransfer = false;
                            laserTimer.cancel();
                            verifyingChecksum = true;
                            write(Constants.READ_FIRMWARE_SUM.getBytes());
                        }
                    }
                    // Bytes are buffered as text up to each '\n', but no line is passed to a
                    // listener in this mode.
                    if (bytes == '\n') {
                        builder.delete(0, builder.length());
                    } else {
                        builder.append(chars);
                    }
                    continue;
                }

                /**
                 * Checksum verification process. Response from laser
                 * depends on status of checksum (match/dont match)
                 */

                if (verifyingChecksum && !serviceMode) {

                    // A full line, with every '$' removed, is compared to the text of
                    // /laser/sum.S; a missing file or any difference reports verifying_problem,
                    // and a match reports laser_ready.
                    if (bytes == '\n') {
                        String response = builder.toString().replace("$", "");
                        final byte[] checksum = readChecksum();
                        if (checksum != null && response.equals(new String(checksum))) {
                            communicationListener.onResponseRecived(context.getString(R.string.laser_ready), Constants.UPDATE_DEVICE);
                        } else {
                            communicationListener.onResponseRecived(context.getString(R.string.verifying_problem), Constants.UPDATE_DEVICE);
                        }
                        builder.delete(0, builder.length());
                    } else {
                        builder.append(chars);
                    }
                    continue;
                }


                /**
                 * Ordinary app mode for recieving responses from laser.
                 * A response ends with \n; \r is skipped.
                 */

                if (bytes == '\r') {
                } else if (bytes == '\n') {
                    // Lines go to the service listener in service mode and otherwise to the
                    // communication listener, tagged with the responseType from the last
                    // four-argument write().
                    if (serviceMode) {
                        serviceListener.onResponseRecieved(builder.toString(), responseType);
                    } else {
                        communicationListener.onResponseRecived(builder.toString(), responseType);
                    }
                    builder.delete(0, builder.length());
                } else {
                    builder.append(chars);
                }
            } catch (IOException e) {
                // A read failure, including one caused by cancel() closing the socket, stores
                // CONNECTED as false, notifies the listener and leaves the loop, which ends the
                // thread.
                PreferencesHelper.saveBooleanToPreferences(context, false, CONNECTED);
                communicationListener.onConnectionLost(imageView, context);
                break;
            }
        }
    }

    /*
        Restarts the voice transfer from the first file.
        Also called when the laser timer runs out.
     */
    void resetTransfer() {
        // Only the file counter is rewound; the mode flags stay unchanged, so run() keeps treating
        // bytes as part of the voice transfer.
        voiceIndex = 1;
        write("#".getBytes());
        write(Constants.READ_DATE_AND_SOFTWARE_FROM_CPU.getBytes());
    }

    private void sendFirmwareChunk() {
        // The whole file is read again for every chunk; if it cannot be read, update mode is
        // switched off and verifying_problem is reported.
        byte[] firmware = readFirmware();
        if (firmware == null) {
            updateMode = false;
            communicationListener.onResponseRecived(context.getString(R.string.verifying_problem), Constants.UPDATE_DEVICE);
            return;
        }
        firmwareLength = firmware.length;
        if ((chunkStart - blockCount) % 261 == 0) {
            blockCount++;
        }

        int i = 0;
        int j = chunkStart;

        // The array is always 261 bytes long, so a shorter final chunk is padded with zeros.
        final byte[] chunk = new byte[261];
        for (; j <= chunkEnd; j++) {
            chunk[i] = firmware[j];
            i++;
        }
        // Progress is reported as total length against the last index sent.
        updateListener.onUpdateProgress(Constants.FIRMWARE_UPDATE_PROGRESS, firmware.length, chunkEnd);
        write(chunk);
        // For a 600-byte file the chunks are 1..261, 262..522 and then 523..599 (77 data bytes);
        // after the third, chunkEnd equals 599 and lastChunkSent is set.
        if (chunkEnd == firmwareLength - 1) {
            lastChunkSent = true;
        } else if (firmwareLength - chunkEnd <= 261) {
            chunkStart = chunkEnd + 1;
            chunkEnd = firmwareLength - 1;
        } else {
            chunkStart = chunkEnd + 1;
            chunkEnd = chunkStart + 260;
        }
    }

    private byte[] readFirmware() {
        File file = Environment.getExternalStorageDirectory();
        File file2 = new File(file.getAbsolutePath() + "/laser");
        File firmware = new File(file2.getAbsolutePath() + "/firmware.li");
        byte[] firmwareData = null;
        try {
            firmwareData = FileUtils.readFileToByteArray(firmware);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return firmwareData;
    }

    private byte[] readVoiceFile(int position) {
        byte[] voiceData = null;
        // Returns null when position exceeds the number of entries in /laser/voice or when the
        // read fails; progress is reported as position out of that count.
        if (position <= countVoiceFiles()) {
            reportProgress(Constants.VOICE_UPDATE_PROGRESS, countVoiceFiles(), position);
            File file = Environment.getExternalStorageDirectory();
            File file2 = new File(file.getAbsolutePath() + "/laser/voice");
            File voice = new File(file2.getAbsolutePath() + "/" + position + ".pcm");
            try {
                voiceData = FileUtils.readFileToByteArray(voice);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return voiceData;
    }

    private byte[] readChecksum() {
        File file = Environment.getExternalStorageDirectory();
        File file2 = new File(file.getAbsolutePath() + "/laser");
        File checksum = new File(file2.getAbsolutePath() + "/sum.S");
        byte[] sum = null;
        try {
            sum = FileUtils.readFileToByteArray(checksum);
        } catch (IOException e) {

        }
        return sum;
    }

    private int countVoiceFiles() {
        File file = Environment.getExternalStorageDirectory();
        File file2 = new File(file.getAbsolutePath() + "/laser/voice");
        // readVoiceFile treats this entry count as the highest voice file number.
        int length = file2.listFiles().length;
        return length;
    }

    /**
     * Raw write that leaves the mode flags and responseType unchanged; used for handshake bytes
     * and file data.
     */
    public void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            communicationListener.onConnectionLost();

        }
    }

    /**
     * resetRequested is set before the reset command is written, so run() can report
     * RESET_AFTER_UPDATE.
     */
    public void resetCPU() {
        final byte[] reset = Constants.CPU_RESET_CPU.getBytes();
        resetRequested = true;
        try {
            outputStream.write(reset);
        } catch (IOException e) {
            communicationListener.onConnectionLost();
        }
    }

    /**
     * Sets the mode as well as writing: the flags are stored before the bytes go out, so the reply
     * is already routed by the new mode when run() reads it.
     */
    public void write(byte[] bytes, int responseType, boolean updateMode, boolean serviceMode) {
        Log.d("koc", "write");
        this.responseType = responseType;
        this.updateMode = updateMode;
        this.serviceMode = serviceMode;
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            communicationListener.onConnectionLost();
        }
    }

    /**
     * Closing the streams and socket makes a blocked read in run() fail, which ends the loop
     * through its IOException branch.
     */
    public void cancel() {
        try {
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (IOException e) {
            communicationListener.onConnectionLost();
        }
    }

    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public void setCommunicationListener(CommunicationListener communicationListener) {
        this.communicationListener = communicationListener;
    }

    /**
     * Progress callbacks are skipped when no update listener was given.
     */
    private void reportProgress(int state, int maxSize, int currentSize) {
        if (updateListener != null) {
            updateListener.onUpdateProgress(state, maxSize, currentSize);
        }
    }

    /**
     * Watchdog for the voice upload: if neither 'S' nor '$' restarts or cancels it within 30 s,
     * onFinish restarts the transfer from file 1.
     */
    static class LaserTimer extends CountDownTimer {

        final UpdateCommunication communication;

        public LaserTimer(UpdateCommunication communication, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.communication = communication;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            //no response from the laser in time, restart the transfer
            communication.resetTransfer();
        }
    }
}

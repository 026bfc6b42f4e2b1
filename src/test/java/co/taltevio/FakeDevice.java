package co.taltevio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Plays the device's side of the Bluetooth link through Robolectric's socket. */
public class FakeDevice {

    public static final String MAC = "00:11:22:33:44:55";

    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    /** The socket that the app's Connect gets for this device. */
    public final BluetoothSocket socket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int expected;

    public FakeDevice() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    public void send(String text) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Waits until the app has written text after what was expected before, and returns all of it. */
    public String expect(final String text) throws Exception {
        Wait.until(() -> received().indexOf(text, expected) >= 0);
        expected = received().indexOf(text, expected) + text.length();
        return received();
    }

    public String received() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        while (sink.available() > 0) {
            received.write(sink.read());
        }
        return received.toString(StandardCharsets.ISO_8859_1);
    }

    /** Drops the link as a real socket does: the app's next read fails. */
    public void hangUp() throws Exception {
        final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        Thread writer = new Thread(() -> {
            try {
                feeder.write('\r');
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        writer.join();
    }
}

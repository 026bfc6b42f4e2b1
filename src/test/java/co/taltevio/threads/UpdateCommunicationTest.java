/*
 * Checks that a firmware update run through UpdateCommunication against a FakeDevice reports the
 * verifying problem, first when firmware.li is missing and again on a second run when sum.S is
 * missing. The test writes files under the laser folder of external storage, starts the comm
 * thread and issues *J. It then plays the device side step by step, while the listener collects
 * every response for the test to poll.
 */
package co.taltevio.threads;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import co.taltevio.FakeDevice;
import co.taltevio.Wait;
import co.taltevio.laser.R;
import co.taltevio.laser.interfaces.CommunicationListener;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCommunicationTest {

    /** A file that the update needs and can't read ends it with the verifying problem. */
    @Test
    public void aMissingFirmwareOrChecksumEndsTheUpdateWithTheVerifyingProblem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File laser = new File(Environment.getExternalStorageDirectory(), "laser");
        // A voice file exists so the second run gets through the voice step and fails only at the
        // checksum.
        new File(laser, "voice").mkdirs();
        Files.write(new File(laser, "voice/1.pcm").toPath(), "voice".getBytes());
        // Copy-on-write because the comm thread adds responses while Wait.until reads them on the
        // test thread.
        final List<String> responses = new CopyOnWriteArrayList<>();
        FakeDevice device = new FakeDevice();
        UpdateCommunication comm = new UpdateCommunication(device.socket, new CommunicationListener() {
            public void onResponseRecived(String response, int type) {
                responses.add(response);
            }

            public void onConnectionLost(ImageView connection, Context context) {
            }

            public void onConnectionLost() {
            }
        }, (code, whole, part) -> { }, context);
        comm.start();
        final String problem = context.getString(R.string.verifying_problem);

        comm.write("*J\r".getBytes(), 8, true, false);
        device.send("b"); // no firmware.li
        Wait.until(() -> responses.contains(problem));

        // Cleared so the final count covers the second run alone.
        responses.clear();
        // A 300-byte firmware file lets the second run pass the firmware step.
        Files.write(new File(laser, "firmware.li").toPath(), new byte[300]);
        comm.write("*J\r".getBytes(), 8, true, false);
        device.send("b");
        device.send("b");
        device.expect("#");
        device.send("S");
        device.expect("voice");
        device.send("$");
        device.expect("*S\r");
        device.send("A1B2\n"); // no sum.S
        Wait.until(() -> responses.contains(problem));
        // Exactly one response: the second run reports the problem once and nothing else.
        assertEquals(1, responses.size());
    }
}

/*
 * Feeds bytes one at a time to a parser that reports into a Recorder under the address "dev", and
 * checks its return codes: 0 while nothing completes, 1 when a packet is reported, -2 when a check
 * byte fails. Each test also checks which events reached the Recorder and in what order.
 */
package eeg.parser;

import static com.elririo.bluetoothconnect.Recorder.frame;
import static com.elririo.bluetoothconnect.Recorder.wave;
import static org.junit.Assert.*;

import com.elririo.bluetoothconnect.Recorder;

import org.junit.Test;

import java.util.Arrays;

public class BrainWavePacketParserTest {
    final Recorder app = new Recorder();
    final BrainWavePacketParser parser = new BrainWavePacketParser(app, null, "dev");

    /**
     * Returns the code of the last byte only, so a test sees how the final byte of its input was
     * judged.
     */
    int feed(byte[] bytes) {
        int result = 0;
        for (byte b : bytes) result = parser.feed(b);
        return result;
    }

    @Test
    public void thirtyTwoBytePacketIsReportedByTheByteAfterIt() {
        byte[] packet = wave(200, 40, 60);
        // Without the byte after it, the 32-byte packet stays unreported.
        assertEquals(0, feed(Arrays.copyOf(packet, packet.length - 1)));
        assertTrue(app.events.isEmpty());
        // The raw frame's bytes complete the wave, reported first, and then the raw value.
        assertEquals(1, feed(frame(0x80, 0x02, 0x00, 0x05)));
        assertEquals("[wave dev 40 60, raw dev 5]", app.events.toString());
        assertEquals(8, app.wave.middleGamma);
    }

    @Test
    public void trailerAfter0x06CarriesApAndBattery() {
        byte[] packet = wave(200, 40, 60);
        // A 0x06 trailer in place of the pad byte; the next bytes 77, 0x07, 90 carry ap and
        // battery.
        packet[packet.length - 1] = 0x06;
        feed(packet);
        assertEquals(0, feed(new byte[]{77, 0x07, 90}));
        assertEquals(1, feed(frame(0x80, 0x02, 0x00, 0x05)));
        assertEquals("[wave dev 40 60, raw dev 5]", app.events.toString());
        assertEquals(77, app.wave.ap);
        assertEquals(90, app.wave.batteryCapacity);
        assertEquals(40, app.wave.att);
    }

    @Test
    public void rawValuesKeepTheirSign() {
        // Two value bytes, high first, read as signed 16-bit: 0xFF38 is -200 and 0x0100 is 256.
        assertEquals(1, feed(frame(0x80, 0x02, 0xFF, 0x38)));
        assertEquals(1, feed(frame(0x80, 0x02, 0x01, 0x00)));
        assertEquals("[raw dev -200, raw dev 256]", app.events.toString());
    }

    @Test
    public void gravityPacketCarriesTwoCheckBytes() {
        // Payload of 7: code 0x03, then X 0x0102 = 258, Y 0xFFFE = -2, Z 0x0010 = 16, followed by
        // the two check bytes 21 and 50 in place of one.
        byte[] payload = {(byte) 0xAA, (byte) 0xAA, 7, 0x03, 0x01, 0x02, (byte) 0xFF, (byte) 0xFE, 0x00, 0x10, 21, 50};
        assertEquals(1, feed(payload));
        assertEquals(Arrays.asList(258, -2, 16), Arrays.asList(app.gravity.X, app.gravity.Y, app.gravity.Z));
        // A wrong second check byte gives -2 and adds no event.
        payload[11] = 51;
        assertEquals(-2, feed(payload));
        assertEquals(1, app.events.size());
    }

    @Test
    public void badOrUnknownPacketsReportNothing() {
        byte[] raw = frame(0x80, 0x02, 0x01, 0x00);
        raw[raw.length - 1]++;
        assertEquals(-2, feed(raw));
        // A raw code with one byte too many returns 0 and reports nothing.
        assertEquals(0, feed(frame(0x80, 0x02, 0x01, 0x00, 0x00)));
        assertTrue(app.events.isEmpty());
        // A good frame after the bad ones is still read, so failures leave the parser ready for
        // the next packet.
        assertEquals(1, feed(frame(0x80, 0x02, 0x00, 0x05)));
        assertEquals("[raw dev 5]", app.events.toString());
    }
}

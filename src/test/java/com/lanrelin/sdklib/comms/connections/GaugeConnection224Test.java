/*
 * Robolectric test of GaugeConnection224 reading from a gauge, with FakeGauge as the link. Bytes
 * the test sends go into a queue that the connection reads, and bytes the connection writes
 * collect in a buffer. The connection runs as its own thread, with an idle-reading command queued
 * before start. The test waits for that command, then sends lines and polls every 20 ms, for up to
 * 10 s, until the acknowledgements and batch rows appear. The finally block interrupts and joins
 * the thread.
 */
package com.lanrelin.sdklib.comms.connections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ProfileBatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A 224 profile gauge in reading mode sends one fixed-column line per reading (value in chars 0-7,
 * unit in 9-12, side in 14-15) and expects an 'O' back; the connection logs it to its live batch in
 * microns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GaugeConnection224Test {

    /** The gauge end of the link: bytes the test sends, bytes the connection wrote. */
    static class FakeGauge implements GaugeEndPoint {
        /**
         * Filled by send on the test thread and drained by read on the connection thread.
         * LinkedBlockingQueue makes that handoff safe across the two threads.
         */
        final LinkedBlockingQueue<Byte> toHost = new LinkedBlockingQueue<>();
        /**
         * Every access locks the stream itself, because the connection thread writes to it while
         * written() reads it from the test thread.
         */
        final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();

        void send(String text) {
            // Uses the platform default charset. Every line sent here is ASCII.
            for (byte b : text.getBytes()) toHost.add(b);
        }

        byte[] written() {
            synchronized (fromHost) {
                return fromHost.toByteArray();
            }
        }

        public String getDeviceName() { return "E-224"; }
        public String getDeviceAddress() { return "00:11:22:33:44:55"; }
        public boolean connect() { return true; }
        public void disconnect() { }
        public void write(int oneByte) { synchronized (fromHost) { fromHost.write(oneByte); } }
        public void write(byte[] buffer) { write(buffer, 0, buffer.length); }
        public void write(byte[] buffer, int offset, int count) { synchronized (fromHost) { fromHost.write(buffer, offset, count); } }
        public void flush() { }
        public int read(byte[] buffer) { return read(buffer, 0, buffer.length); }
        public int available() { return toHost.size(); }

        /**
         * Never blocks: it copies what is queued, up to byteCount, and returns 0 when the queue is
         * empty.
         */
        public int read(byte[] buffer, int byteOffset, int byteCount) {
            int n = 0;
            Byte b;
            while (n < byteCount && (b = toHost.poll()) != null) buffer[byteOffset + n++] = b;
            return n;
        }

        public int read() {
            Byte b = toHost.poll();
            // Returns -1 when the queue is empty, like InputStream end of stream. Otherwise the
            // byte is masked to 0 to 255 so values above 0x7F are not negative.
            return b == null ? -1 : b & 0xFF;
        }
    }

    @Before
    public void setUp() {
        ElcoMasterSDK.initialise(RuntimeEnvironment.getApplication());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails with "timed out" once 10 s pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void liveReadingFromGaugeBytesIsLoggedInMicrons() throws Exception {
        final FakeGauge gauge = new FakeGauge();
        GaugeConnection224 connection = new GaugeConnection224(gauge);
        final Batch live = connection.createDefaultLiveBatch();
        assertTrue(live instanceof ProfileBatch);
        connection.setLiveBatch(live);
        // Queued before start so it runs first. The test waits for its success before sending any
        // line.
        final GaugeConnection.IdleReadingCommand idle = new GaugeConnection.IdleReadingCommand(null);
        connection.queueCommand(idle);
        connection.start();
        try {
            waitFor(idle::isSuccess);
            // DLE then ESC put the gauge in reading mode.
            assertArrayEquals(new byte[]{0x10, 0x1B}, gauge.written());

            // A line in a unit the 224 does not report is acknowledged but not logged.
            gauge.send("    12.0 XX   A1\r\n");
            // Each line gets one 'O'. After both lines, four bytes have been written (the two
            // setup bytes plus two acknowledgements) and one row is logged, so the XX line was
            // acknowledged but skipped.
            gauge.send("     1.5 MIL  B2\r\n");
            waitFor(() -> gauge.written().length == 4 && live.getRowCount() == 1);
            assertArrayEquals(new byte[]{0x10, 0x1B, 'O', 'O'}, gauge.written());

            NativeReading reading = live.allocateReading();
            live.getReading(0, reading);
            // A mil is a thousandth of an inch, 25.4 microns, so 1.5 MIL gives 1.5 × 25.4 = 38.1.
            assertEquals(38.1, reading.getValue(0), 1e-9);
            assertEquals(1, live.getValidCount());

            // A line ending in a bare newline is also read. 0.25 mm × 1000 gives 250 microns.
            gauge.send("    0.25 mm   A1\n");
            waitFor(() -> live.getRowCount() == 2);
            live.getReading(1, reading);
            assertEquals(250, reading.getValue(0), 1e-9);
        } finally {
            // Asks the connection thread to stop, then waits up to 5 s for it to end.
            connection.interrupt();
            connection.join(5000);
        }
    }
}

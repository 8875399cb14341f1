package br.com.lorbeno.qualitystorm.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for a Lanrelin gauge at the far end of the Bluetooth RFCOMM socket (Robolectric's shadow
 * socket streams). A name starting "LANRELIN-130" plays the 130 (mablethorpe link: slots, remote
 * control variables); any other plays the 224 (reading lines in live mode, SOH/EOP packets in batch
 * mode). Readings and batches are what the test gives it.
 */
public class StandInGauge extends Thread {
    public final BluetoothDevice device;
    private final OutputStream toApp;
    private final InputStream fromApp;
    private final boolean mk130;
    private final ConcurrentLinkedQueue<String[]> readings = new ConcurrentLinkedQueue<>();
    private final List<Object[]> batches = new ArrayList<>();
    private volatile boolean stop;

    public StandInGauge(String name, String address) throws IOException {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The shadow hands every caller the same socket, so the app's end point gets these streams.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        mk130 = name.toUpperCase().startsWith("LANRELIN-130");
        setDaemon(true);
        start();
    }

    /** A reading the user takes on the gauge: value text and unit (224: "UM", "MM", "MIL", "INCH"; 130: unit code). */
    public void reading(String value, String unit) {
        readings.add(new String[]{value, unit});
    }

    /** A batch stored on the gauge: name, slot (batch number), low and high limits, values (130: negative = excluded by the gauge). */
    public void batch(String name, int slot, float low, float high, float... values) {
        batch(name, slot, "00000000", new String[0], low, high, values);
    }

    /** 224: a batch with its header date (packed digits as little-endian hex) and raw items sent ahead of its readings. */
    public void batch(String name, int slot, String packedDate, String[] items, float low, float high, float... values) {
        batches.add(new Object[]{name, slot, low, high, values, packedDate, items});
    }

    public void close() {
        stop = true;
    }

    @Override
    public void run() {
        try {
            while (!stop) {
                int n = fromApp.available();
                for (int i = 0; i < n; i++) {
                    int b = fromApp.read();
                    if (mk130) rx130(b); else rx224(b);
                }
                if (!mk130) live224();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // the app closed its end
        }
    }

    private void send(int... bytes) throws IOException {
        for (int b : bytes) toApp.write(b);
        toApp.flush();
    }

    // --- 224 ------------------------------------------------------------------------------------
    private boolean batchMode, inPacket;
    private long escAt;
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();

    private void rx224(int b) throws IOException {
        if (inPacket) {
            if (b == 0x17) { inPacket = false; command224(new String(packet.toByteArray(), StandardCharsets.US_ASCII).split("\u001c")); }
            else packet.write(b);
        } else if (b == 0x01) { inPacket = true; packet.reset(); }
        else if (b == 0x1B) { batchMode = false; escAt = System.currentTimeMillis(); }
        else if (b == '*' && !batchMode) { batchMode = true; packet224("224", "", "", "", "", "G224-0042"); }
    }

    private void command224(String[] items) throws IOException {
        send(0x06);
        if (items[0].equals("A")) {
            for (Object[] batch : batches) packet224((String) batch[0], Integer.toHexString((Integer) batch[1]));
            send(0x14);
            return;
        }
        Object[] batch = null;
        for (Object[] each : batches) if (String.valueOf(each[1]).equals(items[1])) batch = each;
        if (items[0].equals("B")) {
            packet224((String) batch[0], (String) batch[5], "PRB1234567", "", "", "", "", "", "", "",
                    hexFloat((Float) batch[3]), hexFloat((Float) batch[2]), "1");
        } else if (items[0].equals("C")) {
            List<String> values = new ArrayList<>(Arrays.asList((String[]) batch[6]));
            for (float value : (float[]) batch[4]) values.add("00" + hexFloat(value));
            packet224(values.toArray(new String[0]));
            send(0x14);
        }
    }

    private static String hexFloat(float value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array()) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private void packet224(String... items) throws IOException {
        toApp.write(0x01);
        toApp.write(String.join("\u001c", items).getBytes(StandardCharsets.US_ASCII));
        send(0x17);
    }

    private void live224() throws IOException {
        // Readings go out only in live mode, once the app has drained its input after the ESC.
        if (batchMode || escAt == 0 || System.currentTimeMillis() - escAt < 800 || readings.isEmpty()) return;
        String[] r = readings.poll();
        toApp.write(String.format("%8s %-4s %-2s\r\n", r[0], r[1], "").getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    // --- 130 (mablethorpe) ---------------------------------------------------------------------
    private int slot, frameType;
    private final boolean[] rxSI = new boolean[4], txSI = new boolean[4];
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private byte txSeq = 0x20;
    private String lastUnit = "0";
    private final Map<String, Object> vars = new LinkedHashMap<>();
    {
        vars.put("PC_COMMS", (byte) 0);
        vars.put("CURR_UNITS", (short) 0);
        vars.put("C_BUILD_TYPE", 22021);
        vars.put("GAUGE_SERIAL", "G130-0007");
        vars.put("PCB_SERIAL", "PCB-77");
        vars.put("LIVE_READING", "");
    }

    private void rx130(int b) throws IOException {
        if (b >= 32) { frame.write(rxSI[slot] ? b & 0x7f : b); return; }
        switch (b) {
            case 28: case 29: case 30: case 31: slot = b - 28; break;
            case 14: case 15: rxSI[slot] = b == 15; break;
            case 1: case 6: case 21: case 26: frameType = b; frame.reset(); break;
            case 23: frame130(); break;
            default: break;
        }
    }

    private void frame130() throws IOException {
        byte[] f = frame.toByteArray();
        if (frameType == 26) { send(28 + slot, 6, 23); return; }
        if (frameType != 1 || f.length < 3) return;
        send(28 + slot, 6);
        writeSI(f[0]);
        send(23);
        ByteBuffer in = ByteBuffer.wrap(f, 1, f.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        short msg = in.getShort();
        if (msg < 8) {
            reply(batch130(msg, in));
            return;
        }
        in.getShort();
        byte[] rawName = new byte[16];
        in.get(rawName);
        String name = new String(rawName, StandardCharsets.US_ASCII).trim();
        if (msg == 36) {
            byte[] value = new byte[in.remaining()];
            in.get(value);
            Object old = vars.get(name);
            vars.put(name, old instanceof Byte ? (Object) value[0] : old);
        } else if (msg != 35) {
            return;
        }
        ByteBuffer out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x25);
        if (name.equals("*")) {
            out.putShort((short) 0x800).put(name16("*"));
            for (String var : vars.keySet()) out.putShort(type(vars.get(var))).put(name16(var));
        } else {
            Object value = vars.get(name);
            if (name.equals("LIVE_READING")) {
                String[] r = readings.poll();
                value = r == null ? "" : r[0];
                if (r != null) lastUnit = r[1];
            } else if (name.equals("CURR_UNITS")) {
                value = Short.valueOf(lastUnit);
            }
            out.putShort(type(value)).put(name16(name));
            if (value instanceof Byte) out.put((Byte) value);
            else if (value instanceof Short) out.putShort((Short) value);
            else if (value instanceof Integer) out.putInt((Integer) value);
            else out.put(((String) value).getBytes(StandardCharsets.US_ASCII));
        }
        reply(out);
    }

    private void reply(ByteBuffer out) throws IOException {
        send(28 + slot, 1);
        writeSI(txSeq++);
        send(2);
        for (int i = 0; i < out.position(); i++) writeSI(out.get(i));
        send(23);
    }

    private Object[] opened;

    /** Batch protocol: list (1), open (2), first/next entries (3/4); replies carry the id | 0x80. */
    private ByteBuffer batch130(short msg, ByteBuffer in) {
        ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (msg | 0x80));
        if (msg == 1) {
            for (Object[] batch : batches) {
                out.putShort(((Integer) batch[1]).shortValue()).putShort((short) 0).putShort((short) 0).putInt(1715000000);
                out.put(Arrays.copyOf(((String) batch[0]).getBytes(StandardCharsets.US_ASCII), 32));
            }
        } else if (msg == 2) {
            short number = in.getShort();
            for (Object[] each : batches) if ((Integer) each[1] == number) opened = each;
        } else if (msg == 3) {
            // calibration: peak ADC 40000, offsets 0 and gradient 1/70000, so an ADC of 7000 reads 10 ug/cm2
            out.putShort((short) 50).put((byte) 0xA5).put((byte) 0x02).putInt(1715000000).put((byte) 3).put((byte) 0)
                    .putFloat(0).putFloat((Float) opened[2]).putFloat((Float) opened[3]).putShort((short) 40000);
            for (int i = 0; i < 3; i++) out.putFloat(0);
            for (int i = 0; i < 3; i++) out.putFloat(1f / 70000);
            out.putShort((short) 200).putShort((short) 0);
            for (float value : (float[]) opened[4]) {
                double displacement = 70000 / Math.abs(value);
                int adc = (int) Math.round(displacement * 40000 / (33000 + displacement));
                // a negative value stands for a reading the gauge excluded
                out.putShort((short) 11).put((byte) (value < 0 ? 0x05 : 0xA5)).put((byte) 0).putInt(1715000060)
                        .putShort((short) adc).putShort((short) 200).put((byte) 1);
            }
        }
        return out;
    }

    private static short type(Object value) {
        if (value instanceof Byte) return 0x101;
        if (value instanceof Short) return 0x102;
        if (value instanceof Integer) return 0x104;
        return (short) (0x300 | ((String) value).length());
    }

    private static byte[] name16(String name) {
        byte[] bytes = new byte[16];
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, name.length());
        return bytes;
    }

    /** Bytes below 32 travel shifted (15, then byte | 0x80); a byte with its top bit set unshifts first (14). */
    private void writeSI(byte data) throws IOException {
        int val = data & 0xff;
        if (val >= 0x80 && txSI[slot]) { toApp.write(14); txSI[slot] = false; }
        if (val < 32 && !txSI[slot]) { toApp.write(15); txSI[slot] = true; }
        toApp.write(val < 0x80 && txSI[slot] ? val | 0x80 : val);
    }
}

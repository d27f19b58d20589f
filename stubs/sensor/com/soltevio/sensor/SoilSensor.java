/*
 * Stand-in for the soil sensor on its USB serial (RS485) adapter, a device that cannot be had here.
 * A Robolectric shadow of android.hardware.usb.UsbDeviceConnection (named in robolectric.properties)
 * that plays a Modbus RTU slave at address 1: it answers only once the line is set to 9600 8N1,
 * checks each request's CRC, answers function 03 (read holding registers) from its registers and
 * function 06 (write single register) by storing the value and echoing the frame, one reply frame
 * per bulk IN transfer. Registers 0x00-0x07: moisture x10, temperature x10, EC, pH x10, N, P, K,
 * salinity; 0x28 and 0x29: the model, 0x0a6f 0x26e2. device() is the adapter it presents. Like
 * the kernel, it lets one open connection at a time claim the adapter's interface.
 */
package com.soltevio.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class SoilSensor {
    private static final int[] registers = new int[0x2a];
    // Each connection has its own replies, so no reader of another takes them; failRead() acts on the one opened last.
    private static BlockingQueue<byte[]> current;
    private static boolean lineSet;
    private static boolean silent;
    private static SoilSensor claimed;

    private static void reset() {
        int[] readings = {352, 235, 460, 68, 38, 21, 112, 230};
        System.arraycopy(readings, 0, registers, 0, readings.length);
        registers[0x28] = 0x0a6f;
        registers[0x29] = 0x26e2;
        lineSet = false;
        silent = false;
        claimed = null;
    }

    /** The USB serial adapter of xml/device_filter.xml: one interface, a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice device() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        serial.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 49);
        configuration.setInterfaces(new Parcelable[]{serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0xff, 0, 0, null, "USB Serial",
                "2.64", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Starts the sensor afresh and attaches its adapter to Robolectric's UsbManager, with the USB permission granted or not. */
    public static void plugIn(boolean granted) {
        reset();
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device(), granted);
    }

    public static int register(int address) {
        return registers[address];
    }

    public static void setRegister(int address, int value) {
        registers[address] = value;
    }

    /** A silent sensor takes requests and answers none. */
    public static void setSilent(boolean silent) {
        SoilSensor.silent = silent;
    }

    /** The next bulk IN transfer of the connection opened last fails. */
    public static void failRead() {
        current.add(new byte[0]);
    }

    /** Runs the main looper for the given time in steps, giving the serial reader thread time to deliver. */
    public static void run(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private final BlockingQueue<byte[]> replies = current = new LinkedBlockingQueue<>();

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // The force flag is ignored: a real UsbDeviceConnection with force set would detach a
        // kernel driver, while here the claim is refused only when another open connection holds
        // it.
        if (claimed != null && claimed != this) return false;
        claimed = this;
        return true;
    }

    /** Releases the interface; a pending bulk IN transfer fails. */
    @Implementation
    protected void close() {
        // Unlike a real connection, this one still transfers after close(): later OUT frames are
        // still answered and IN reads keep taking replies.
        if (claimed == this) claimed = null;
        replies.add(new byte[0]);
    }

    /** Takes SET_LINE_CODING: baud rate (4 bytes, low first), stop bits, parity, data bits. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Every other control request is ignored, and the return value is always length, so a
        // control transfer never fails here as a real one can.
        if (request == 0x20 && length == 7) {
            int baudRate = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
            lineSet = baudRate == 9600 && buffer[4] == 0 && buffer[5] == 0 && buffer[6] == 8;
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // OUT transfers always succeed with the full length, and any reply is queued at once
        // rather than arriving over a line.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] frame = new byte[length];
            System.arraycopy(buffer, offset, frame, 0, length);
            receive(frame);
            return length;
        }
        try {
            byte[] reply = timeout == 0 ? replies.take() : replies.poll(timeout, TimeUnit.MILLISECONDS);
            if (reply == null || reply.length == 0) return -1;
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private void receive(byte[] frame) {
        if (silent || !lineSet || frame.length != 8 || frame[0] != 1 || crc(frame, 6) != ((frame[6] & 0xff) | (frame[7] & 0xff) << 8)) {
            return;
        }
        int address = (frame[2] & 0xff) << 8 | (frame[3] & 0xff);
        int value = (frame[4] & 0xff) << 8 | (frame[5] & 0xff);
        byte[] reply;
        if (frame[1] == 3 && address + value <= registers.length) {
            reply = new byte[5 + 2 * value];
            reply[0] = 1;
            reply[1] = 3;
            reply[2] = (byte) (2 * value);
            for (int i = 0; i < value; i++) {
                reply[3 + 2 * i] = (byte) (registers[address + i] >> 8);
                reply[4 + 2 * i] = (byte) registers[address + i];
            }
            int crc = crc(reply, reply.length - 2);
            reply[reply.length - 2] = (byte) crc;
            reply[reply.length - 1] = (byte) (crc >> 8);
        } else if (frame[1] == 6 && address < registers.length) {
            registers[address] = value;
            reply = frame;
        } else {
            return;
        }
        replies.add(reply);
    }

    /** Modbus CRC-16: start 0xFFFF, reflected polynomial 0xA001; sent low byte first. */
    private static int crc(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }
}

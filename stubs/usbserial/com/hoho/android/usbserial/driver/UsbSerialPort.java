/*
 * Stand-in for the USB serial library's port: claims the interface, sets the line with the CDC
 * SET_LINE_CODING request and moves the bytes with bulk transfers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        // Unlike the library, which throws when a port that is already open is opened again, this
        // stub performs no such check.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    /**
     * Closes the connection, which also releases the interface.
     */
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.close();
        connection = null;
    }

    /**
     * The CDC line coding: baud rate (4 bytes, low first), stop bits (0 is one), parity, data bits.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Every port here uses the CDC SET_LINE_CODING request, and any stop-bits value other than
        // STOPBITS_1 becomes code 2 (two stop bits); the library sends each chip's own request and
        // also maps one and a half stop bits.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), coding, coding.length, 1000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        // The whole array goes out in one bulk transfer, and anything short of src.length throws;
        // the library splits writes into chunks.
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) != src.length) {
            throw new IOException("Write failed");
        }
    }

    /**
     * Waits for the next bulk IN packet; a failed transfer throws.
     */
    public int read(byte[] dest) throws IOException {
        int length = connection.bulkTransfer(readEndpoint, dest, dest.length, 0);
        if (length < 0) {
            throw new IOException("Read failed");
        }
        return length;
    }
}

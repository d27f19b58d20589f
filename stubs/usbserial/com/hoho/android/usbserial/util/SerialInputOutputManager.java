/*
 * Stand-in for the USB serial library's reader: a thread that hands each packet read from the
 * port to the listener, and ends with onRunError when a read fails.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "SerialInputOutputManager").start();
    }

    @Override
    public void run() {
        // The buffer is a fixed 64 bytes here, while the library sizes it from the read endpoint's
        // maximum packet size.
        byte[] buffer = new byte[64];
        try {
            while (true) {
                int length = port.read(buffer);
                if (length > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            listener.onRunError(e);
        }
    }
}

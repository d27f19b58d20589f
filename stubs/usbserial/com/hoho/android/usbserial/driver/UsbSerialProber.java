/*
 * Stand-in for the USB serial library's prober (no registry here serves the library): offers
 * each attached device that has a bulk IN and OUT endpoint pair as a driver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // A device is offered if any of its interfaces has a bulk IN/OUT pair, without the
            // vendor and product matching the library's default prober does.
            UsbSerialDriver driver = new UsbSerialDriver(device);
            if (!driver.getPorts().isEmpty()) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}

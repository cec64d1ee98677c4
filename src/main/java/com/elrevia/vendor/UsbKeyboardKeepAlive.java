/*
 * A keep-alive loop with three steps. start opens each permitted device that has a HID interface
 * and opens successfully, storing the connection with that interface. It then schedules ping on
 * the main-thread handler. ping sends the request on each stored connection and reposts itself, so
 * the loop runs until stop removes the callback and closes every connection.
 * requestPermissionInteractive only asks for access to HID devices not yet permitted, and a later
 * start call picks them up.
 */
package com.elrevia.vendor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

// Keeps attached USB HID keypads from falling asleep: every few seconds each one gets a harmless
// HID class request (GET_IDLE)
class UsbKeyboardKeepAlive {
    private static final String ACTION_USB_PERMISSION = "com.elrevia.vendor.USB_KEYPAD_PERMISSION";
    private static final long PING_INTERVAL_MS = 5000;
    private static final int HID_GET_IDLE = 0x02;

    private final MainActivity activity;
    private final UsbManager usbManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is kept, so keypads are pinged in discovery order.
     */
    private final Map<UsbDeviceConnection, UsbInterface> keypads = new LinkedHashMap<>();
    /**
     * One shared Runnable instance, so removeCallbacks in stop matches what was posted.
     */
    private final Runnable ping = this::ping;

    UsbKeyboardKeepAlive(MainActivity activity) {
        this.activity = activity;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    void start() {
        // Clearing first means calling start again neither double-schedules the ping nor leaves
        // old connections open.
        stop();
        if (usbManager == null) return;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbInterface hid = hidInterfaceOf(device);
            if (hid == null || !usbManager.hasPermission(device)) continue;
            UsbDeviceConnection conn = usbManager.openDevice(device);
            if (conn != null) keypads.put(conn, hid);
        }
        // Nothing is scheduled when no keypad could be opened.
        if (!keypads.isEmpty()) handler.postDelayed(ping, PING_INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(ping);
        for (UsbDeviceConnection conn : keypads.keySet()) conn.close();
        keypads.clear();
    }

    void requestPermissionInteractive() {
        if (usbManager == null) return;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (hidInterfaceOf(device) == null || usbManager.hasPermission(device)) continue;
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName());
            // FLAG_MUTABLE lets the system add the device and grant result to the intent. The
            // intent is limited to this app's package.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private static UsbInterface hidInterfaceOf(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // Only the first HID interface found is used.
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) return device.getInterface(i);
        }
        return null;
    }

    private void ping() {
        byte[] idle = new byte[1];
        for (Map.Entry<UsbDeviceConnection, UsbInterface> keypad : keypads.entrySet()) {
            // bmRequestType is device-to-host, class, recipient interface (0x01). wValue 0 is
            // report ID 0, and wIndex targets the HID interface. The one-byte buffer receives the
            // idle rate, the timeout is 100 ms, and the result is ignored.
            keypad.getKey().controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01,
                HID_GET_IDLE, 0, keypad.getValue().getId(), idle, idle.length, 100);
        }
        // It reposts whether or not the transfers succeeded.
        handler.postDelayed(ping, PING_INTERVAL_MS);
    }
}

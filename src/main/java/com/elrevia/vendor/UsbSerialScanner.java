/*
 * Finds a USB serial barcode scanner, asks for permission when needed, and reads it on its own
 * thread. start picks the first attached device that has a CDC data or vendor-specific interface
 * with a bulk IN endpoint. open claims that interface and starts the reader, whose loop runs while
 * the volatile running flag stays set. Bytes are gathered into codes split at CR or LF, and each
 * code is posted to the UI thread as key events on the bridge WebView. stop clears the flag and
 * releases what open and requestPermission set up.
 */
package com.elrevia.vendor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.nio.ByteBuffer;

// Passive reader for a USB serial barcode scanner: each code, ended by CR or LF, is typed into the
// WebView as a HID scanner would type it, then Enter
class UsbSerialScanner {
    /**
     * Action of the permission broadcast; the PendingIntent and the receiver's filter both use it,
     * so the two must match.
     */
    private static final String ACTION_USB_PERMISSION = "com.elrevia.vendor.USB_SCANNER_PERMISSION";

    private final MainActivity activity;
    private final UsbManager usbManager;
    private BroadcastReceiver permissionReceiver;
    /**
     * Set by open and cleared by stop; package-private so tests can reach the live connection.
     */
    UsbDeviceConnection connection;
    private UsbInterface claimed;
    private UsbRequest request;
    /**
     * Volatile because the reader thread polls it while other threads set and clear it.
     */
    private volatile boolean running;

    UsbSerialScanner(MainActivity activity) {
        this.activity = activity;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    void start() {
        // A second start while reading does nothing, and getSystemService can return null where
        // the device has no USB service.
        if (running || usbManager == null) return;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (serialInterfaceOf(device) == null) continue;
            if (usbManager.hasPermission(device)) {
                open(device);
            } else {
                requestPermission(device);
            }
            // Only the first matching device is used, whether it opens now or waits for
            // permission.
            return;
        }
    }

    void stop() {
        // Cleared first, so the reader leaves its loop when its pending request returns.
        running = false;
        if (permissionReceiver != null) {
            activity.unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
        if (connection != null) {
            connection.releaseInterface(claimed);
            connection.close();
            connection = null;
        }
        if (request != null) {
            request.close();
            request = null;
        }
    }

    // A CDC data or vendor class interface with a bulk IN endpoint
    private static UsbInterface serialInterfaceOf(UsbDevice device) {
        // Returns the first such interface in the device's order, or null when none qualifies.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            int cls = intf.getInterfaceClass();
            if ((cls == UsbConstants.USB_CLASS_CDC_DATA || cls == UsbConstants.USB_CLASS_VENDOR_SPEC) && bulkInOf(intf) != null) {
                return intf;
            }
        }
        return null;
    }

    /**
     * First endpoint that is both bulk and device-to-host, or null.
     */
    private static UsbEndpoint bulkInOf(UsbInterface intf) {
        for (int e = 0; e < intf.getEndpointCount(); e++) {
            UsbEndpoint ep = intf.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) return ep;
        }
        return null;
    }

    private void requestPermission(UsbDevice device) {
        // One request at a time: while a receiver is registered, later calls return at once, and
        // it stays registered until stop.
        if (permissionReceiver != null) return;
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A denied grant leaves the device closed; start must run again to ask once more.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(device);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The exported flag argument exists from API 33; marking the receiver not exported keeps
        // other apps from sending it this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(permissionReceiver, filter);
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName());
        // FLAG_MUTABLE lets the system add the device and the grant extra to the intent it fires.
        usbManager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private void open(UsbDevice device) {
        // Guards against a second open, such as when start and a granted permission both reach
        // here.
        if (running) return;
        UsbInterface intf = serialInterfaceOf(device);
        UsbEndpoint endpoint = bulkInOf(intf);
        UsbDeviceConnection conn = usbManager.openDevice(device);
        // openDevice gives null when the device cannot be opened; nothing is kept then.
        if (conn == null) return;
        UsbRequest req = new UsbRequest();
        // claimInterface with force true detaches any kernel driver; on either failure the opened
        // connection is closed.
        if (!conn.claimInterface(intf, true) || !req.initialize(conn, endpoint)) {
            conn.close();
            return;
        }
        connection = conn;
        claimed = intf;
        request = req;
        // Set before the thread starts, so the loop's first check passes.
        running = true;
        // The reader gets its request, connection and packet size as arguments rather than reading
        // the fields stop clears.
        new Thread(() -> read(req, conn, endpoint.getMaxPacketSize()), "UsbSerialScanner").start();
    }

    private void read(UsbRequest req, UsbDeviceConnection conn, int packetSize) {
        // Buffer holds one packet: an endpoint with 64-byte packets gives a 64-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(packetSize);
        // Kept across packets, so a code split over several reads is joined before its terminator.
        StringBuilder code = new StringBuilder();
        try {
            while (running) {
                buffer.clear();
                // The loop ends if queueing fails, another request completes, or stop ran
                // meanwhile; after a completed read the buffer's position counts the bytes
                // received.
                if (!req.queue(buffer, packetSize) || conn.requestWait() != req || !running) break;
                for (int i = 0; i < buffer.position(); i++) {
                    // Each byte maps to the char of the same value, 0 to 255, so ASCII digits pass
                    // through unchanged.
                    char c = (char) (buffer.get(i) & 0xFF);
                    if (c == '\r' || c == '\n') {
                        // Empty codes are skipped, so "4006381\r\n" types 4006381 and Enter once,
                        // not a second bare Enter.
                        if (code.length() > 0) type(code.toString());
                        code.setLength(0);
                    } else {
                        code.append(c);
                    }
                }
            }
        } catch (RuntimeException e) {
            android.util.Log.w("UsbSerialScan", "read ended: " + e.getMessage());
        }
    }

    // Key events for the code's characters, then Enter, into the WebView
    private void type(String code) {
        activity.runOnUiThread(() -> {
            WebView webView = activity.getBridge().getWebView();
            // getEvents gives a down and up event per character, or null when a character has no
            // key in the virtual keyboard map; then only Enter is sent.
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray());
            if (events != null) {
                for (KeyEvent event : events) webView.dispatchKeyEvent(event);
            }
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        });
    }
}

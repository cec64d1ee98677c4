/*
 * Attaches a built USB device to Robolectric's UsbManager and checks two USB commands: the serial
 * scanner typing codes into the WebView, and the keypad keep-alive pinging a HID device.
 * ShadowKeys records key codes dispatched to the WebView and ShadowPings counts HID GET_IDLE
 * control transfers, both in static fields the tests read.
 */
package com.elrevia.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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
import android.os.Parcelable;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = {AppTest.ShadowServiceWorkerController.class, UsbTest.ShadowPings.class, UsbTest.ShadowKeys.class})
public class UsbTest extends AppTest {
    @Test
    public void scannedCodesReachTheWebViewAsKeys() throws Exception {
        // A CDC data interface with a bulk IN endpoint at address 0x81 matches what
        // UsbSerialScanner looks for.
        attach(UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0));
        List<Integer> keys = ShadowKeys.keys;
        open(webView, "elrevia://serialscanner?enabled=true");
        UsbDeviceConnection connection = activity.serialScanner.connection;
        // Seven digits and CR make one code, typed as seven keys plus Enter.
        shadowOf(connection).writeIncomingData("4006381\r".getBytes(StandardCharsets.US_ASCII));
        // Typing goes from the reader thread through the main looper, so the test polls.
        await(() -> keys.size() >= 8);
        assertEquals(List.of(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER), keys);

        open(webView, "elrevia://serialscanner?enabled=false");
        assertNull(activity.serialScanner);
        assertFalse(prefs().getBoolean("serial_scanner", true));
        // Writing to the connection now throws, showing that disabling closed it.
        assertThrows(IllegalStateException.class, () -> shadowOf(connection).writeIncomingData(new byte[8]));
    }

    @Test
    public void keepAlivePingsAttachedKeypadsUntilStopped() {
        // A HID interface with an interrupt IN endpoint.
        attach(UsbConstants.USB_CLASS_HID, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10));
        open(webView, "elrevia://keypadawake?enabled=true");
        // Five seconds of main looper time gives one ping.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, ShadowPings.pings);
        open(webView, "elrevia://keypadawake?enabled=false");
        // Fifteen more seconds after disabling add no ping.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(1, ShadowPings.pings);
        assertNull(activity.keypadAwake);
    }

    private void attach(int interfaceClass, UsbEndpoint endpoint) {
        // One interface with the given class and one endpoint, in one configuration of one device.
        UsbInterface intf = new UsbInterface(0, 0, "usb", interfaceClass, 0, 0);
        intf.setEndpoints(new Parcelable[] {endpoint});
        UsbConfiguration config = new UsbConfiguration(1, "usb", 0x80, 50);
        config.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Device",
            "1.0", new UsbConfiguration[] {config}, "SN1", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "SN1";
                }
            });
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // true grants permission up front, so start opens the device without a request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    // Keeps the keys that reach the WebView; Robolectric's WebView has no page to type into
    @Implements(WebView.class)
    public static class ShadowKeys extends ShadowWebView {
        static final List<Integer> keys = new ArrayList<>();

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            // Only key-down events are kept, so each key appears once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(event.getKeyCode());
            return true;
        }
    }

    // Counts the HID GET_IDLE requests that reach a keypad
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPings extends ShadowUsbDeviceConnection {
        static int pings;

        @Implementation
        @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Request 0x02 with type 0xA1, a class request read from an interface, is HID
            // GET_IDLE.
            if (request == 0x02 && type == 0xA1) pings++;
            // Reports the full length as transferred.
            return length;
        }
    }
}

// Stand-in USB printer: a Robolectric shadow of UsbDeviceConnection that gives its device's serial, answers the printer-class GET_DEVICE_ID request
// on a printer interface and takes bulk-out data.
package standin.printer;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter {
    public static final String SERIAL = "CN12345678";
    public static final String MODEL = "HP Printer 8000";
    /** IEEE 1284 device id that the printer reports. */
    public static String sDeviceId = "MFG:HP;MDL:" + MODEL + ";CMD:PCL,PJL;CLS:PRINTER;";
    /** Everything the printer took on its bulk-out endpoint. */
    public static final ByteArrayOutputStream sReceived = new ByteArrayOutputStream();
    /** False once the printer is unplugged: every request then fails. */
    public static volatile boolean sAttached = true;

    /** Bytes taken by one bulk transfer, as a device with a 16 KiB transfer buffer. */
    private static final int MAX_TRANSFER = 16 * 1024;

    @RealObject
    private UsbDeviceConnection connection;

    /** The printer as the system lists it: vendor 0x03F0, a printer interface (7/1/2) with bulk OUT and IN. */
    public static UsbDevice device() {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x03F0, 0x1234, 0, 0, 0, "HP", MODEL, "1.00",
                new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    public static void reset() {
        sAttached = true;
        synchronized (sReceived) {
            sReceived.reset();
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return sAttached;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return sAttached;
    }

    @Implementation
    protected String getSerial() {
        return sAttached ? device(connection).getSerialNumber() : null;
    }

    /** The device that the connection was opened for (the connection keeps it to itself). */
    private static UsbDevice device(UsbDeviceConnection connection) {
        return ReflectionHelpers.getField(connection, "mDevice");
    }

    /** Whether the device has a printer-class interface with the number in the request's index (its high byte). */
    private boolean printerInterface(int index) {
        UsbDevice device = device(connection);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getId() == index >> 8 && intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Class request, device to host, to the device (0) or an interface (1); GET_DEVICE_ID is request 0.
        if (!sAttached || buffer == null || (requestType & ~0x1F) != (UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN)
                || (requestType & 0x1F) > 1 || request != 0 || !printerInterface(index)) {
            return -1;
        }
        byte[] id = sDeviceId.getBytes(StandardCharsets.US_ASCII);
        byte[] reply = new byte[id.length + 2];
        // The big-endian length counts its own two bytes.
        reply[0] = (byte) (reply.length >> 8);
        reply[1] = (byte) reply.length;
        System.arraycopy(id, 0, reply, 2, id.length);
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, count);
        return count;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (!sAttached || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return -1;
        }
        int count = Math.min(length, MAX_TRANSFER);
        synchronized (sReceived) {
            sReceived.write(buffer, offset, count);
        }
        return count;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}

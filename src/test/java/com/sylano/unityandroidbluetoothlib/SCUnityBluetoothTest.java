/*
 * Tests for SCUnityBluetooth, the singleton Bluetooth bridge that Unity calls, run against
 * Robolectric's shadow adapter, devices and sockets. The bridge reports to Unity as
 * "BluetoothReceiver|OnBluetoothMessage|..." status messages and "OnBluetoothData" messages that
 * carry received bytes. The main test takes a session through initialise, the pairing dialog,
 * filtered discovery, connect, read, write, a disconnect broadcast and de-initialise, in that
 * order. The worker threads are found by name, and stopThreads closes and joins any that remain so
 * none carries over into the next test.
 */
package com.sylano.unityandroidbluetoothlib;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.torrarel.zjtx.AppTestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SCUnityBluetoothTest {
    /**
     * Address of the device that the session connects to.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    private static final String MSG = "BluetoothReceiver|OnBluetoothMessage|";
    /**
     * Names of the threads the bridge starts; bluetoothThreads() recognises them by these names.
     */
    private static final List<String> THREADS = Arrays.asList("ContinuousConnectThread", "ConnectThread", "ListenerThread");

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
    }

    @After
    public void stopThreads() throws InterruptedException {
        // only after a failed test: the reader thread ends when the socket is closed
        if (!bluetoothThreads().isEmpty() && SCUnityBluetooth._instance != null) {
            // Interrupting a thread does not end its blocking read, but closing the socket does,
            // so the disconnect comes before the joins.
            SCUnityBluetooth._instance.androidBluetoothDisconnect();
        }
        for (Thread t : bluetoothThreads()) {
            t.interrupt();
            // The join is bounded, so a stuck thread cannot hang the test run.
            t.join(5000);
        }
    }

    @Test
    public void sessionFromInitialiseThroughDataToDeInitialise() throws Exception {
        Activity activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice line = adapter.getRemoteDevice(ADDR);
        shadowOf(line).setName("Brightline-1");
        BluetoothDevice headset = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(headset).setName("Headset");
        // The headset is listed first, so it is the filter, not the order, that leaves
        // Brightline-1 as the only device reported.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headset, line)));
        SCUnityBluetooth bt = SCUnityBluetooth.getInstance();

        // Initialise runs on a plain thread, so it must work on a thread with no Looper.
        Thread unity = new Thread(bt::androidBluetoothInitialize); // Unity's thread has no Looper
        unity.start();
        unity.join();
        // This call shows a pairing dialog titled "Pair with Device".
        bt.androidBluetoothInitiateUserBluetoothSettings();
        AlertDialog pair = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pair.isShowing());
        assertEquals("Pair with Device", shadowOf(pair).getTitle().toString());
        bt.androidBluetoothSetDeviceFilterString("Bright");
        // With the filter set to "Bright", discovery reports one Device Available message in the
        // form name~address, and nothing for the headset.
        bt.androidStartBluetoothDiscoverWithConnect("");
        assertEquals(Arrays.asList(MSG + "Initialized", MSG + "Device Available~Brightline-1~" + ADDR,
                MSG + "Device Discovery Complete"), bluetoothMessages());

        // A connect to an address that cannot be used is started first; the wait below ensures its
        // thread has finished before the real session opens.
        bt.androidBluetoothContinuousConnect("not-an-address"); // a failed connect must not block the next one
        AppTestSupport.idleUntil(() -> field(bt, "mThreadConnect") != null
                && !((Thread) field(bt, "mThreadConnect")).isAlive(), 5000);
        // OpenSession returns true right away; the connection itself is reported later through a
        // Unity message.
        assertTrue(bt.androidBluetoothOpenSession(ADDR));
        awaitUnity(MSG + "Device Connected~Brightline-1~" + ADDR);
        BluetoothSocket socket = (BluetoothSocket) field(bt, "mBTSocket");
        bt.androidBluetoothPause(true);
        bt.androidBluetoothNotificationInterval(60000);
        // Writing to the socket's input feeder stands for the remote device sending bytes.
        shadowOf(socket).getInputStreamFeeder().write("HELLO".getBytes());
        // The received bytes reach Unity as Base64 text followed by a newline.
        awaitUnity("BluetoothReceiver|OnBluetoothData|SEVMTE8=\n");
        bt.androidBluetoothSendData(new byte[]{1, 2, 3});
        byte[] sent = new byte[3];
        // The output sink holds exactly the three bytes that were sent.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{1, 2, 3}, sent);

        // only a drop of the connected device ends the session
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // The looper is idled so the receiver runs; the socket stays connected because the headset
        // is not the session's device.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(socket.isConnected());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, line));
        awaitUnity(MSG + "Device Disconnected~Brightline-1~" + ADDR);
        bt.androidBluetoothDeInitialize();
        List<String> got = bluetoothMessages();
        // DeInitialized is the last message the bridge sends.
        assertEquals(MSG + "DeInitialized", got.get(got.size() - 1));
        for (Thread t : bluetoothThreads()) t.join(5000);
        // All worker threads have ended after de-initialise.
        assertEquals(new ArrayList<Thread>(), bluetoothThreads());
    }

    @Test
    public void initialisesAgainOnTheSameThreadAfterDeInitialise() throws InterruptedException {
        Robolectric.buildActivity(ChinaMainActivity.class).setup();
        SCUnityBluetooth bt = SCUnityBluetooth.getInstance();

        // All three calls run on one Looper-less thread, showing that the same thread can
        // initialise again after de-initialising.
        Thread unity = new Thread(() -> {
            bt.androidBluetoothInitialize();
            bt.androidBluetoothDeInitialize();
            bt.androidBluetoothInitialize();
        });
        unity.start();
        unity.join();
        assertEquals(Arrays.asList(MSG + "Initialized", MSG + "DeInitialized", MSG + "Initialized"), bluetoothMessages());
    }

    @Test
    public void bytesStartingTesAreATestMessageFromNineBytesOn() {
        // The second argument is the number of bytes to use. Eight bytes starting with "Tes" are
        // forwarded as data, while nine bytes taken from the eleven given become a test message.
        SCUnityBluetooth.UnitySend("Tes45678".getBytes(), 8);
        SCUnityBluetooth.UnitySend("Tes456789xx".getBytes(), 9);

        assertEquals("BluetoothReceiver|OnBluetoothData|VGVzNDU2Nzg=\n", UnityPlayer.messages.get(0));
        assertTrue(UnityPlayer.messages.get(1),
                UnityPlayer.messages.get(1).matches("BluetoothReceiver\\|OnBluetoothMessage\\|Test Msg~\\d{4}-\\d\\d-\\d\\d~\\d\\d:\\d\\d:\\d\\d"));
    }

    private static List<String> bluetoothMessages() {
        List<String> out = new ArrayList<>();
        // The list is locked while it is copied, because worker threads may add messages to it at
        // the same time.
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages) if (m.startsWith("BluetoothReceiver|")) out.add(m);
        }
        return out;
    }

    private static List<Thread> bluetoothThreads() {
        List<Thread> out = new ArrayList<>();
        // getAllStackTraces() gives the set of live threads, which is filtered here by name.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (THREADS.contains(t.getName()) && t.isAlive()) out.add(t);
        return out;
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test and keeps the original exception as its cause.
            throw new AssertionError(e);
        }
    }
}

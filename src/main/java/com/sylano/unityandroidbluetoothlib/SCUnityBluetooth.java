/*
 * Connects a Unity player to a classic Bluetooth RFCOMM device on Android and reports results back
 * to Unity as text messages. Unity-facing calls on the singleton start a ContinuousConnectThread.
 * That thread launches a ConnectThread whenever no connect thread is alive and no IOThread exists.
 * A successful ConnectThread creates and starts the IOThread and clears itself; the IOThread polls
 * the socket, forwards each received chunk to Unity as Base64 and, on exit, clears mThreadIO so
 * the supervisor starts another attempt. The threads share mBTSocket, mBtDevice, mThreadIO,
 * mThreadConnect and _currentAddress through the outer instance. androidBluetoothInitialize must
 * run before connecting or listing devices, since it obtains the adapter and registers the
 * disconnect receiver that onDestroy unregisters.
 */
package com.sylano.unityandroidbluetoothlib;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SCUnityBluetooth
{
    /**
     * Log tag for the outer class and its connect threads; IOThread logs under IOTAG instead.
     */
    public static final String TAG = "SCUnityBluetooth";
    /**
     * Separates the fields of text messages sent to Unity, as in "Device Connected~name~address";
     * a device name containing "~" adds an extra field.
     */
    private static final String MessageDelimiter = "~";

    /**
     * Lazily created instance returned by getInstance; UnitySend(byte[], int) reaches
     * androidNotifyUser through it.
     */
    public static SCUnityBluetooth _instance;

    /**
     * Prefix a bonded device's name must start with to be reported as available; set through
     * androidBluetoothSetDeviceFilterString.
     */
    private String deviceFilterString = "";

    /**
     * Milliseconds after a notification before alreadyNotified() reports false again; zero until
     * androidBluetoothNotificationInterval sets it.
     */
    private int _notificationInterval;
    /**
     * Time of the last notification, stamped whenever alreadyNotified(true) is called.
     */
    private Date _notificationTime;

    /**
     * Set by androidBluetoothPause; stretches the supervisor poll to 5 s and gates
     * androidNotifyUser.
     */
    private boolean _isPaused = false;
    private boolean _alreadyNotified = false;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SCUnityBluetooth getInstance()
    {
        if(_instance == null)
            _instance = new SCUnityBluetooth();

        return _instance;
    }

    private boolean isPaused()
    {
        return _isPaused;
    }

    /**
     * Setting true stamps _notificationTime so the interval restarts from now; setting false
     * leaves the old stamp in place.
     */
    private void alreadyNotified(boolean val)
    {
        if(val)
            _notificationTime = new Date();

        _alreadyNotified = val;
    }
    /**
     * Expires the flag lazily on read. With an interval of 60000 and a notification 61 s ago,
     * elapsed is 61000, which exceeds 60000, so the flag is cleared and false is returned.
     * Math.abs keeps a clock set backwards from giving a negative elapsed time.
     */
    private boolean alreadyNotified()
    {
        if(_alreadyNotified && _notificationTime != null)
        {
            Date now = new Date();
            long elapsed = Math.abs(now.getTime() - _notificationTime.getTime());

            if(elapsed > _notificationInterval)
                _alreadyNotified = false;
        }

        return _alreadyNotified;
    }


    /**
     * One series of connection attempts to a single address: up to 30 tries, stopping at the first
     * success, on interrupt or after cancel(). It reads and writes the outer fields mBTSocket,
     * mBtDevice, mThreadIO and mThreadConnect directly.
     */
    protected class ConnectThread extends Thread
    {
        private String address;
        /**
         * Per-thread flag, separate from the outer mRunning; the loop condition and the check just
         * before connect() read it.
         */
        private AtomicBoolean mRunning = new AtomicBoolean(false);

        public ConnectThread(String addressValue, String deviceFilterString)
        {
            address = addressValue;
            setName("ConnectThread");
        }

        /**
         * Takes effect at the loop condition or at the check just before connect(); a connect()
         * already in progress is not cut short by it.
         */
        public void cancel()
        {
            mRunning.set(false);
        }

        public synchronized String getAddress()
        {
            return address;
        }

        @Override
        public void run()
        {
            // thread has started, set corresponding flag
            mRunning.set(true);

            // attempt to close sockets if existing for clean re-attempt
            try
            {
                // A socket left from an earlier connection is closed first. Each stream close
                // swallows its own failure so the socket close still runs. The onThreadDisconnect
                // call here only logs an empty exception.
                if(mBTSocket != null)
                {
                    try
                    {
                        mBTSocket.getInputStream().close();
                        mBTSocket.getOutputStream().close();
                    }
                    catch (Exception e)
                    {}

                    mBTSocket.close();

                    onThreadDisconnect(new Exception());
                }
            }
            catch(Exception e)
            {
                Log.e(TAG,"Attempting to close socket before connect failed.", e);
            }

            // Start time for the elapsed-seconds log written after the loop.
            long start = System.currentTimeMillis();

            // Get a BluetoothSocket for a connection with the given BluetoothDevice
            for(int i = 1;i <= 30 && mRunning.get();i++)
            {
                // Each pass is one attempt, and a continue still counts as one. An invalid address
                // or a missing device therefore uses up all 30 passes quickly without connecting.
                try
                {
                    // If application or activity has been exited, fall out without exception
                    if(Thread.interrupted())
                    {
                        // Thread.interrupted() clears the interrupt flag; the catch below turns
                        // this throw into a break, ending the thread without a log entry.
                        throw new InterruptedException();
                    }

                    // check that the specified address is a valid bluetooth address
                    // if not, discard this attempt
                    if(!BluetoothAdapter.checkBluetoothAddress(address))
                    {
                        // checkBluetoothAddress accepts only colon-separated upper-case hex pairs,
                        // so a lower-case address fails every attempt.
                        continue;
                    }

                    // get the corresponding bluetooth device for the specified address,
                    // re-use the previous device if it has the same address
                    if(mBtDevice == null || !mBtDevice.getAddress().trim().equals(address.trim()))
                    {
                        // Both sides are trimmed, so stray spaces around the stored or requested
                        // address do not force a new lookup.
                        mBtDevice = mBtAdapter.getRemoteDevice(address);
                    }

                    // check to see if we could get a BluetoothDevice object
                    // if not, discard this attempt
                    if(mBtDevice == null)
                    {
                        continue;
                    }

                    if(Thread.interrupted())
                    {
                        throw new InterruptedException();
                    }

                    // we have to wait until the BluetoothAdapter is on before
                    // we can create an RFCOMM socket; skip this attempt if interrupted
                    boolean adapterOn = false;
                    // This spins without sleeping until the adapter reports STATE_ON.
                    // isInterrupted() keeps the interrupt flag, so an interrupt seen here ends the
                    // thread at the check that starts the next attempt.
                    try
                    {
                        do
                        {
                            if(mBtAdapter.getState() == BluetoothAdapter.STATE_ON)
                            {
                                adapterOn = true;
                                break;
                            }
                        }
                        while(!isInterrupted());
                    }
                    catch(Exception e){}

                    // Reached only if the spin ended without STATE_ON, either through an interrupt
                    // or through an exception from getState().
                    if(!adapterOn)
                    {
                        continue;
                    }

                    // clean up before reconnecting
                    if(mBTSocket != null)
                    {
                        try
                        {
                            mBTSocket.getInputStream().close();
                        }
                        catch (Exception e)
                        {}

                        try
                        {
                            mBTSocket.getOutputStream().close();
                        }
                        catch (Exception e)
                        {}

                        if(mBTSocket != null)
                        {
                            mBTSocket.close();
                        }

                        // Nulling the field makes the code below create a fresh socket instead of
                        // reusing the closed one.
                        mBTSocket = null;
                    }

                    // stop discovery before connecting
                    mBtAdapter.cancelDiscovery();

                    //create an insecure socket using hidden API
                    try
                    {
                        // use reflection to call method to get an insecure socket
                        Method createInsecureSocket = mBtDevice.getClass().getMethod("createInsecureRfcommSocket",int.class);

                        // we have the method make another socket
                        mBTSocket = (BluetoothSocket) createInsecureSocket.invoke(mBtDevice, 1);
                    }
                    catch(Exception e)
                    {
                        // Any reflection failure, such as a missing method or an invocation error,
                        // leaves mBTSocket null so the secure fallback below runs.
                        mBTSocket = null;
                    }

                    // The fallback uses the fixed mUUID service record. It can throw IOException,
                    // which the catch below logs with the attempt number before the next pass.
                    if(mBTSocket == null)
                    {
                        // fall back to a secure socket if we couldn't use the insecure socket
                        mBTSocket = mBtDevice.createRfcommSocketToServiceRecord(mUUID);
                    }

                    // if we have a socket available,
                    // attempt to make a connection with the socket available
                    if(mBTSocket != null)
                    {
                        // got a socket, try to cancel discovery in case it is running
                        if(mBtAdapter.isDiscovering())
                        {
                            mBtAdapter.cancelDiscovery();
                        }

                        if(Thread.interrupted())
                        {
                            throw new InterruptedException();
                        }

                        // After cancel(), this continue reaches the loop condition, which then
                        // fails, so the loop ends without connecting.
                        if (!mRunning.get())
                        {
                            continue;
                        }

                        try
                        {
                            // try to connect to socket
                            mBTSocket.connect();
                        }
                        catch(Exception e)
                        {
                            // A failed connect() closes and drops the socket. If close() itself
                            // throws IOException, the outer catch logs the attempt and the next
                            // pass begins.
                            if(mBTSocket != null)
                                mBTSocket.close();

                            mBTSocket = null;
                        }

                        // A socket is handed over only when no IO thread is alive; otherwise the
                        // loop goes on to the next pass with the socket still in mBTSocket.
                        if(mBTSocket != null &&
                                (mThreadIO == null || !mThreadIO.isAlive()))
                        {
                            // The lock is this ConnectThread, the same monitor getAddress uses.
                            // The IOThread constructor fetches the socket streams, so a failure
                            // there throws IOException and is logged as a failed attempt.
                            synchronized (this)
                            {
                                // mThreadIO is set before this is cleared, so ContinuousConnectThread
                                // never sees both empty and starts another ConnectThread while
                                // connected.
                                mThreadIO = new IOThread(mBTSocket);
                                mThreadConnect = null;
                            }

                            // connected, start the IO thread and break out of this loop
                            // Maximum priority helps the read loop keep up with incoming data.
                            mThreadIO.setPriority(Thread.MAX_PRIORITY);
                            mThreadIO.start();

                            // store the current device address that we're connecting to
                            _currentAddress = mBtDevice.getAddress().trim();

                            // String.valueOf turns a null device name into the text "null" before
                            // trim, so the message always carries three fields.
                            UnitySend("Device Connected" + MessageDelimiter + String.valueOf(mBtDevice.getName()).trim() + MessageDelimiter + mBtDevice.getAddress().trim());

                            break;
                        }
                    }
                }
                catch(InterruptedException e)
                {
                    // An interrupt, for example from androidBluetoothDisconnect, ends the attempts
                    // at once.
                    break;
                }
                catch(IOException e)
                {
                    // log the failed attempt and continue with the next one
                    Log.e(TAG, "Attempt " + i + " to connect to " + address + " failed. ", e);
                }
                catch(Exception e)
                {
                    // Any other exception is printed and the loop moves on to the next attempt.
                    e.printStackTrace();
                }
            }

            long end = System.currentTimeMillis();

            // Logged in seconds: a run of 4500 ms logs "4.5".
            Log.d("TIME FOR CONNECTION", Float.toString((end - start) / 1000.0f));

            // Marks the thread finished; the supervisor decides by isAlive(), not by this flag.
            mRunning.set(false);
        }
    }

    /**
     * Supervisor that starts a ConnectThread whenever neither a live connect thread nor an IO thread
     * is present. It polls every 1 s, or every 5 s while paused or connected.
     */
    protected class ContinuousConnectThread extends Thread
    {
        /**
         * run() reads this field each time it creates a ConnectThread, so setAddress affects the
         * next attempt series, not one already in progress.
         */
        private String address;
        private AtomicBoolean mRunning = new AtomicBoolean(false);

        public ContinuousConnectThread(String addressValue, String deviceFilterString)
        {
            address = addressValue;
            setName("ContinuousConnectThread");
        }

        /**
         * The loop sees the cleared flag at its next check, up to 5 s later when sleeping. An
         * interrupt stops it sooner, because sleep throws InterruptedException and the catch ends
         * run().
         */
        public void cancel()
        {
            mRunning.set(false);
        }

        public synchronized String getAddress()
        {
            return address;
        }

        public synchronized void setAddress(String addressValue)
        {
            address = addressValue;
        }

        @Override
        public void run()
        {
            mRunning.set(true);

            try
            {
                while(mRunning.get())
                {
                    if(Thread.interrupted())
                    {
                        throw new InterruptedException();
                    }

                    // check to see if there isn't a live connect thread,
                    // and we don't have a running IO thread
                    if((mThreadConnect == null || !mThreadConnect.isAlive()) && mThreadIO == null)
                    {
                        // No sleep follows a start, so the next pass sees the new thread alive and
                        // takes the wait branch. The ConnectThread receives the address and filter
                        // current at that moment.
                        Log.d(TAG,"ContinuousConnectThread starting ConnectThread.");

                        mThreadConnect = new ConnectThread(address, deviceFilterString);
                        mThreadConnect.start();
                    }
                    else
                    {
                        // wait longer while paused or connected,
                        // otherwise check again shortly
                        if(isPaused() || mThreadIO != null)
                        {
                            Log.d(TAG, "ContinuousConnectThread long wait.");
                            sleep(5000);
                        }
                        else
                        {
                            Log.d(TAG,"ContinuousConnectThread short wait.");
                            sleep(1000);
                        }

                    }
                }
            }
            catch(Exception e)
            {

            }

            // thread has exited, set corresponding flag
            mRunning.set(false);
        }
    }


    /**
     * Set by androidBluetoothInitialize; every connect and listing path dereferences it, so
     * initialization must come first.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Last device resolved by ConnectThread. androidBluetoothDisconnect tears down the socket and
     * IO thread only when this is non-null.
     */
    private BluetoothDevice mBtDevice;
    /**
     * Outer flag, cleared by androidBluetoothDisconnect; each thread class uses its own mRunning
     * instead.
     */
    public AtomicBoolean mRunning = new AtomicBoolean();
    /**
     * Socket shared by ConnectThread, the recovery step in WriteToIOThread and the disconnect
     * path, each of which closes or replaces it.
     */
    private BluetoothSocket mBTSocket;
    private boolean mShutdownBt = false;

    /**
     * Current attempt thread; ConnectThread sets this to null itself once an IOThread is in place.
     */
    private ConnectThread mThreadConnect;
    private ContinuousConnectThread mThreadContinuousConnect;
    /**
     * Non-null while a link is up or being torn down. IOThread sets it to null as its last act,
     * which lets the supervisor start a new attempt.
     */
    private IOThread mThreadIO;

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in the secure fallback.
     */
    private static final UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Owns one connected socket: it polls for input, forwards chunks to Unity, and on exit closes
     * the socket and clears mThreadIO.
     */
    public class IOThread extends Thread
    {
        public static final String IOTAG = "IOThread";

        private InputStream streamIn;
        private OutputStream streamOut;
        private BluetoothSocket socket;
        private AtomicBoolean mRunning = new AtomicBoolean();
        private AtomicBoolean timeOutFlag;
        // store a queue of output stream objects to allow writes from the UI to be added to the stream queue
        private BlockingQueue<byte[]> ioQueue = null;


        private void onClose(Exception e)
        {
            onThreadDisconnect(e);
        }

        /**
         * The streams are fetched once here, so a socket whose getInputStream or getOutputStream
         * fails throws IOException before the thread exists.
         */
        public IOThread(BluetoothSocket socketValue) throws IOException
        {
            socket = socketValue;

            streamIn = socket.getInputStream();
            streamOut = socket.getOutputStream();
            setName("ListenerThread");

            mRunning.set(true);
        }

        public void cancel()
        {
            mRunning.set(false);
        }

        public AtomicBoolean getTimeOutFlag() {
            return timeOutFlag;
        }

        public void run()
        {
            // Largest chunk read per pass; bigger backlogs are delivered over several passes.
            byte[] buffer = new byte[5160];
            int iCallCount = 0;

            try
            {
                // Each pass waits for input, reads up to the buffer size and forwards the bytes;
                // the loop ends only by break or by exception.
                while(true)
                {
                    // check to see if there's something for us to write
                    byte[] aMessage = null;
                    if(ioQueue != null)
                    {
                        aMessage = ioQueue.peek();
                    }

                    if(aMessage != null)
                    {
                        // we have stream to write, so write it
                        try
                        {
                            WriteToIOThread(aMessage);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }


                    // Stays false when the wait ends through disconnect, a null stream or an
                    // interrupt, and that ends the outer loop.
                    boolean connectionGood = false;
                    int bytesAvailable = 0;
                    // wait for input while there is a stream and, on Android 4.0 and later, the socket is connected
                    while(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !socket.isConnected()) && streamIn != null)
                    {
                        // available() returns a count without blocking, so the read below only
                        // runs once data is already waiting.
                        bytesAvailable = streamIn.available();
                        if(bytesAvailable > 0)
                        {
                            connectionGood = true;
                            break;
                        }
                        else
                        {
                            // Sleep a little while waiting for input.
                            try
                            {
                                Thread.sleep(20);
                            }
                            catch (InterruptedException e)
                            {
                                // an interrupt from androidBluetoothDisconnect ends the link
                                break;
                            }
                        }
                    }

                    if(!connectionGood)
                    {
                        break;
                    }

                    // With 8000 bytes waiting, this pass reads 5160 and the next pass reads the
                    // remaining 2840.
                    bytesAvailable = Math.min(bytesAvailable, buffer.length);

                    // read may return fewer bytes than requested; only numBytesRead bytes are
                    // forwarded.
                    int numBytesRead = streamIn.read(buffer, 0, bytesAvailable);
                    if(numBytesRead > 0)
                    {
                        iCallCount++;
                        // Requests a garbage collection every 2000 forwarded chunks, then restarts
                        // the count.
                        if(iCallCount >= 2000)
                        {
                            System.gc();
                            iCallCount = 0;
                        }

                        // Passes the shared buffer with a count. The data path in UnitySend copies
                        // the first count bytes before encoding, so the next read can reuse the
                        // buffer.
                        UnitySend(buffer,numBytesRead);
                    }
                }
            }
            catch(IOException e)
            {
                // Every catch sits outside the loop, so any exception ends reading and falls
                // through to the clean-up below.
                mRunning.set(false);
                Log.e(IOTAG, "IOException occurred, closing thread", e);
            }
            catch(IndexOutOfBoundsException e)
            {
                Log.e(IOTAG, "IndexOutOfBounds Exception.  Continuing.", e);
            }
            catch(Exception e)
            {
                Log.e(IOTAG, "Exception occurred", e);
            }

            // clean up before exiting
            synchronized (this)
            {
                // Runs on every exit path. A close() failure is reported through onClose, which
                // only logs through onThreadDisconnect.
                try
                {
                    mRunning.set(false);
                    socket.close();
                }
                catch(Exception e)
                {
                    Log.e(IOTAG, "Exception in cleanup", e);

                    onClose(e);
                }
                finally
                {
                    // finally clears mThreadIO even if close() throws, and that is what lets
                    // ContinuousConnectThread start the next ConnectThread.
                    mThreadIO = null;
                }

                // In demo mode a disconnect is reported even after a clean close.
                if(mDemoMode.get())
                {
                    onClose(new Exception());
                }
            }

            // Re-read outside the lock: if ConnectThread has installed a new IOThread by now, the
            // new link's address is kept.
            if(mThreadIO == null)
                _currentAddress = "";
        }

        public void setTimeOutFlag(AtomicBoolean timeOutFlag) {
            this.timeOutFlag = timeOutFlag;
        }

        /**
         * Writes synchronously on the caller's thread, not on this IO thread.
         */
        public void write(byte[] buffer)
        {
            // write to the device
            try
            {
                streamOut.write(buffer);
            }
            catch(IOException e)
            {
                // Logs the payload decoded as text in the platform charset. onThreadDisconnect
                // only logs, so the link is not torn down here.
                Log.e(IOTAG, "Exception writing to dongle. " + new String(buffer), e);
                // something unexpected occurred, such as socket disconnect
                onThreadDisconnect(new NullPointerException());
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Trimmed address of the connected device; set by ConnectThread, cleared on disconnect and
     * matched by the ACL receiver.
     */
    private String _currentAddress = "";

    /**
     * Targets the Unity GameObject "BluetoothReceiver" and its method "OnBluetoothMessage"; every
     * status and test message goes through here.
     */
    public static void UnitySend(String message)
    {
        UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothMessage", message);
    }

    public static void UnitySend(byte[] bytes, int count)
    {
        // A chunk of at least 9 bytes starting with "Tes" is replaced by a "Test Msg" line
        // carrying the phone's date and its 12-hour time, since "hh" in DateFormat is the 12-hour
        // field.
        if(count >= 9 && bytes[0] == 'T' && bytes[1] == 'e' && bytes[2] == 's')
        {
            UnitySend("Test Msg" + SCUnityBluetooth.MessageDelimiter + DateFormat.format("yyyy-MM-dd",new Date()) + SCUnityBluetooth.MessageDelimiter + DateFormat.format("hh:mm:ss",new Date()));
        }
        else
        {
            // Other chunks go to "OnBluetoothData" as Base64 of the first count bytes.
            // Base64.DEFAULT wraps lines and ends with a newline, so the bytes 01 02 03 arrive as
            // "AQID" followed by a newline.
            UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothData", Base64.encodeToString(Arrays.copyOfRange(bytes, 0, count), Base64.DEFAULT));
        }

        // Runs for every chunk, test ones included; all it does is record a notification time
        // while paused.
        SCUnityBluetooth.getInstance().androidNotifyUser("LifeCycleTest needs to be launched.");
    }


    /* Broadcast Receiver for capturing bluetooth device changes in state */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // androidBluetoothInitialize registers this receiver with a filter for ACL_DISCONNECTED.
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device.getName().startsWith(deviceFilterString))
                {

                }

            }

            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                Log.d(TAG, "ACTION_ACL_DISCONNECTED");

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // check that the current address matches the reported address
                if(_currentAddress.compareTo(device.getAddress().trim()) == 0)
                {
                    try
                    {
                        Log.d(TAG, "ACTION_ACL_DISCONNECTED with good address");
                        androidBluetoothDisconnect();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    };

    /**
     * setDemoMode replaces this object instead of setting it, so a reference obtained earlier from
     * getDemoMode keeps the old value.
     */
    private AtomicBoolean mDemoMode = new AtomicBoolean(false);

    public void setDemoMode(boolean demoMode) {
        mDemoMode = new AtomicBoolean(demoMode);
    }

    public AtomicBoolean getDemoMode() {
        return mDemoMode;
    }

    /**
     * Synchronized on the outer instance, so sends are serialized; in demo mode the bytes are
     * dropped silently.
     */
    private synchronized void WriteToIOThread(byte[] byteArray) throws RemoteException
    {
        if(getDemoMode().get())
        {
            return;
        }

        try
        {
            // write to the device
            mThreadIO.write(byteArray);
            // Logs the sent bytes as hex, so {0x0A, 0xFF} logs "0AFF".
            Log.d("Log for Marlow", bytesToHex(byteArray));
        }
        catch(Exception e)
        {
            // IOThread.write catches its own exceptions, so this branch is reached when the call
            // itself fails. A message containing "NullPointerException" leads to a new IOThread
            // over the current socket, which is assigned but not started here. Any exception
            // during that step is rethrown as RemoteException carrying the original error text.
            try
            {
                if(e.getMessage().contains("NullPointerException"))
                {
                    mThreadIO = new IOThread(mBTSocket);
                }
            }
            catch(Exception e2)
            {
                Log.e(TAG,"Error starting new thread with open socket", e2);
                throw new RemoteException(e.toString());
            }

            Log.w(TAG, "Error writing to IOThread", e);
        }
    }

    /**
     * Masks with 0xFF to drop sign extension, so byte -1 becomes 255 and is written "FF". The high
     * nibble comes first, so 0x0A gives "0A".
     */
    public static String bytesToHex(byte[] bytes)
    {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ )
        {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String( hexChars );
    }

     //region public interface

    public int getResourseIdByName(String packageName, String className, String name) {
        // Loads packageName + ".R", finds the nested class whose name after "$" equals className
        // (for example "R$drawable" for "drawable") and reads its static int field called name.
        // Returns 0 when the class or field is missing or reflection fails.
        int id = 0;
        try {
            Class r = Class.forName(packageName + ".R");

            Class[] classes = r.getClasses();
            Class desireClass = null;

            for(int i = 0; i < classes.length; i++) {
                if(classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];

                    break;
                }
            }

            if(desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Requires an earlier androidBluetoothInitialize, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that was never registered.
     */
    public void onDestroy()
    {
        androidBluetoothDisconnect();

        if(mBtAdapter != null && mShutdownBt)
        {
            mBtAdapter.disable();
        }

        // unregister the BroadcastReceiver On finish
        UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
    }

    public void androidLog(String message)
    {
        Log.i(TAG, message);
    }


    /**
     * Only logs; callers use it as the disconnect notice for socket closes and write failures.
     */
    public synchronized void onThreadDisconnect(Exception e)
    {
        try
        {
            Log.e(TAG, "OnThreadDisconnect:: ", e);
        }
        catch(Exception f)
        {
            Log.e(TAG, "Error in OnThreadDisconnect:: ", f);
        }
    }

    /**
     * An existing link is dropped first, which also stops a live supervisor, so an address given
     * here starts a fresh ContinuousConnectThread. Without an address, only bonded devices are
     * listed; no radio scan runs.
     */
    public void androidStartBluetoothDiscoverWithConnect(String deviceAddress)
    {
        Log.d(TAG, deviceAddress != null ? ("androidStartBluetoothDiscoverWithConnect" + " " + deviceAddress) : ("androidStartBluetoothDiscoverWithConnect"));

        if(mThreadIO != null)
            androidBluetoothDisconnect();

        if(deviceAddress != null && deviceAddress.length() > 0)
        {
            androidBluetoothContinuousConnect(deviceAddress);
        }
        else
        {
            // Get a Set of currently paired devices
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

            // report the paired devices matching the filter
            if (pairedDevices.size() > 0)
            {
                for(BluetoothDevice device : pairedDevices)
                {
                    Log.d(TAG, "Device Found" + MessageDelimiter + device.getName() + MessageDelimiter + device.getAddress() + " device filter string: " + deviceFilterString);

                    // Devices with a null name are skipped before the prefix check.
                    if(device.getName() != null && device.getName().startsWith(deviceFilterString))
                    {
                        Log.d(TAG, "Device Available" + MessageDelimiter + device.getName() + MessageDelimiter + device.getAddress());
                        // Sends "Device Available~name~address" for each match; a single "Device
                        // Discovery Complete" follows even when nothing matched.
                        UnitySend("Device Available" + MessageDelimiter + device.getName() + MessageDelimiter + device.getAddress());
                    }
                }
            }

            Log.d(TAG, "Device Discovery Complete");
            UnitySend("Device Discovery Complete");
        }
    }

    /**
     * Creates the supervisor when the field is null; otherwise it only updates the address that
     * the next ConnectThread it starts will use.
     */
    public void androidBluetoothContinuousConnect(String deviceAddress)
    {
        Log.d(TAG, deviceAddress != null ? ("androidBluetoothContinuousConnect" + " " + deviceAddress) : ("androidBluetoothContinuousConnect"));

        try
        {
            // try to create continuous connect thread if one doesn't exist
            if(mThreadContinuousConnect == null)
            {
                mThreadContinuousConnect = new ContinuousConnectThread(deviceAddress, deviceFilterString);
                mThreadContinuousConnect.start();
            }
            else
            {
                // already have a continuous connection thread running, set the new address in case it is different
                mThreadContinuousConnect.setAddress(deviceAddress);
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, "Exception closing Connect Thread", e);
        }
    }

    /**
     * True on Android 4.0 (API 14) and later, the same level at which IOThread begins checking
     * isConnected().
     */
    public boolean androidCanPause()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Affects later device listings and connect threads created after this call.
     */
    public void androidBluetoothSetDeviceFilterString(String deviceFilterString)
    {
        Log.d(TAG, ("androidBluetoothSetDeviceFilterString" + " " + deviceFilterString));
        this.deviceFilterString = deviceFilterString;
    }

    public void androidBluetoothInitialize()
    {
        Log.d(TAG, "androidBluetoothInitialize");

        // Looper.prepare throws if the calling thread already has a Looper, so a thread that
        // initializes again keeps the one it has.
        if(Looper.myLooper() == null)
            Looper.prepare();

        // getDefaultAdapter returns null on hardware without Bluetooth, and the connect and
        // listing paths then fail on it.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Paired with unregisterReceiver in onDestroy.
        UnityPlayer.currentActivity.registerReceiver(mReceiver, filter);

        // Sent only after the adapter is obtained and the receiver is registered.
        UnitySend("Initialized");
    }

    public void androidBluetoothPause(boolean isPaused)
    {
        // Read by the supervisor on its next poll and by androidNotifyUser.
        _isPaused = isPaused;
    }

    public void androidBluetoothNotificationInterval(int interval)
    {
        // Milliseconds, compared with the elapsed time in alreadyNotified().
        _notificationInterval = interval;
    }


    public void androidBluetoothDeInitialize()
    {
        Log.d(TAG, "androidBluetoothDeInitialize");
        // Disconnects and unregisters the receiver before telling Unity.
        onDestroy();

        UnitySend("DeInitialized");
    }

    /**
     * Stops the threads in order: the supervisor first so it cannot start a new attempt, then the
     * connect thread, then the IO thread, then the socket. Each join waits at most 3 s or 5 s; a
     * thread still alive after that gets a second interrupt and its field is dropped.
     */
    public void androidBluetoothDisconnect()
    {
        // shutdown the continuous connect thread if it is running
        try
        {
            if(mThreadContinuousConnect != null && mThreadContinuousConnect.isAlive())
            {
                mThreadContinuousConnect.interrupt();

                mThreadContinuousConnect.join(3000);

                if(mThreadContinuousConnect.isAlive())
                {
                    mThreadContinuousConnect.interrupt();
                }

                mThreadContinuousConnect = null;
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, "Exception closing Connect Thread", e);
        }

        // If no device was ever resolved, only the supervisor is stopped and no "Device
        // Disconnected" message is sent.
        if(mBtDevice != null)
        {
            // shutdown the connect thread
            try
            {
                if(mThreadConnect != null && mThreadConnect.isAlive())
                {
                    mThreadConnect.interrupt();
                    mThreadConnect.join(3000);

                    if(mThreadConnect.isAlive())
                    {
                        mThreadConnect.interrupt();
                    }

                    mThreadConnect = null;
                }
            }
            catch(Exception e)
            {
                Log.w(TAG, "Exception closing Connect Thread", e);
            }

            mRunning.set(false);

            //Android Bluetooth
            if(mThreadIO != null)
            {
                // The read loop ends on the interruption raised in its 20 ms sleep and closes
                // the socket, so this join returns shortly.
                mThreadIO.interrupt();

                try
                {
                    mThreadIO.join(5000);
                }
                catch(Exception e)
                {

                }
            }

            // Android Bluetooth
            if(mBTSocket != null)
            {
                try
                {
                    mBTSocket.getInputStream().close();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception in onDestroy closing Input Stream", e);
                }

                try
                {
                    mBTSocket.getOutputStream().close();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception in onDestroy closing Input Stream", e);
                }

                try
                {
                    mBTSocket.close();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception in onDestroy closing Input Stream", e);
                }
            }

            try
            {
                onThreadDisconnect(new Exception());
            }
            catch (Exception e)
            {
                Log.w(TAG,e);
            }

            // Cleared so a later ACL_DISCONNECTED for this device does not run the teardown again.
            _currentAddress = "";

            Log.d(TAG, "Device Disconnected" + MessageDelimiter + mBtDevice.getName() + MessageDelimiter + mBtDevice.getAddress());
            // A null device name appears as "null" in the message.
            UnitySend("Device Disconnected" + MessageDelimiter + mBtDevice.getName() + MessageDelimiter + mBtDevice.getAddress());
        }
    }


    /**
     * Always returns true; the outcome arrives later as Unity messages.
     */
    public boolean androidBluetoothOpenSession(String deviceAddress)
    {
        androidStartBluetoothDiscoverWithConnect(deviceAddress);

        return true;
    }

    public void androidBluetoothSendData(byte[] bytes)
    {
        // Null arrays are ignored, and write failures surface only in the logs.
        if(bytes != null)
        {
            try
            {
                WriteToIOThread(bytes);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void androidBluetoothInitiateUserBluetoothSettings()
    {
        // Posted to the UI thread, so this call returns before the dialog is shown.
        Log.d(TAG, "androidBluetoothInitiateUserBluetoothSettings");
        // create an alert dialog saying that the user must pair with the specified bluetooth device
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The dialog cannot be cancelled, so it closes only through OK, whose listener
                // adds nothing to the default dismiss.
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle("Pair with Device")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Please use the Android Bluetooth settings to pair with your Brightline device.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        }).setCancelable(false).show();
            }
        });
    }

    //endregion

    public void androidNotifyUser(String message)
    {
        // Records a notification only while paused, and at most once per interval: the first call
        // stamps the time and later calls within the interval do nothing. Nothing is shown to the
        // user here.
        if(isPaused())
        {
            if(!alreadyNotified())
            {
                alreadyNotified(true);
            }
        }
    }
}

package com.lanrelin.sdklib.comms.connections;

import android.os.Handler;
import android.os.Message;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.batch.CalibrationChangeResponse;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

// -------------------------------------------------------------------------------------------------------------------
// --- CLASS : GaugeConnectionManager
// --- Handles the connections to gauges.
// -------------------------------------------------------------------------------------------------------------------
public class GaugeConnectionManager {

// -------------------------------------------------------------------------------------------------------------------
// --- CLASS : ConnectionListener
// --- Interface that is used to receive events regarding connections/disconnections.
// -------------------------------------------------------------------------------------------------------------------
public interface ConnectionListener {
/**
 * Called when a gauge has been connected.
 */
    void onConnection(GaugeConnection connection);

/**
 * Called when a gauge has been disconnected.
 */
    void onDisconnection(GaugeConnection connection);
}

// --- CLASS : ConnectionManagerLoader ---------------------------------------------------------------------------------
    private static class ConnectionManagerLoader {
        /**
         * The holder class is only initialised on the first getInstance() call, and JVM class
         * initialisation makes that creation happen exactly once even with concurrent callers.
         */
        private static final GaugeConnectionManager INSTANCE = new GaugeConnectionManager();
    }

// -------------------------------------------------------------------------------------------------------------------
// --- CLASS VARIABLES
// -------------------------------------------------------------------------------------------------------------------

    // Synchronisation lock
    private Object                            mLock                = new Object();

    // List of active connections
    private ArrayList<GaugeConnection>        mConnectionList      = new ArrayList<GaugeConnection>();

    // Listener that is used to receive events regarding connections/disconnections.
    private ConnectionListener                mConnectionListener;

// --- Calibration change ----------------------------------------------------------------------------------------------
    
    // The handler to send calibration change requests to.
    private Handler                           mCalibrationHandler;
    
    // Responses to the calibration messages
    private HashMap<Integer, CalibrationChangeResponse> mCalibrationResponses = new HashMap<Integer, CalibrationChangeResponse>();
    
    private int mResponseId = 0;

// -------------------------------------------------------------------------------------------------------------------
// --- METHODS
// -------------------------------------------------------------------------------------------------------------------

/**
 * Constructor.
 */
    private GaugeConnectionManager() {
        // While INSTANCE is being built, the holder field is still null, so the first construction
        // passes this check. Any later construction, such as through reflection, throws.
        if (ConnectionManagerLoader.INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

/**
 * Returns the singleton object.
 */
    public static GaugeConnectionManager getInstance() {
        return ConnectionManagerLoader.INSTANCE;
    }

/**
 * Returns the connection class to be used for the gauge connection.
 */
    private Class<? extends GaugeConnection> getConnectionClass(GaugeConnectionInfo iInfo) {
        // With no name there is nothing to match, so open() returns null without creating an
        // endpoint or a connection.
        if (iInfo.Name == null) {
            return null;
        }

        // The first matching prefix wins. A shorter or more general prefix placed above a longer
        // one would take its names.
        if (MiscUtil.startsWith(iInfo.Name, "LANRELIN-130", true)) {
            return GaugeConnection130.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "E-130", true)) {
            return GaugeConnection130MK2.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "Lanrelin-456/4", true)
               || MiscUtil.startsWith(iInfo.Name.toUpperCase(), "E-456/4", true))
        {
            return GaugeConnection456MK4.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "E-311", true)) {
            return GaugeConnection311.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "E-415", true)) {
            return GaugeConnection311.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "Lanrelin 456", true)) {
            return GaugeConnection456MK3.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "Lanrelin 319", true)
               || MiscUtil.startsWith(iInfo.Name.toUpperCase(), "E-319/4", true))
        {
            return GaugeConnection319MK3.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "Lanrelin 224", true)) {
            return GaugeConnection224.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "Lanrelin-224/2", true)
               || MiscUtil.startsWith(iInfo.Name.toUpperCase(), "E-224/2", true))
        {
            return GaugeConnection224MK2.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "E-510", true)) {
            return GaugeConnection510.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "E-480", true)) {
            return GaugeConnection480.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "E-MTG", true)
              || MiscUtil.startsWith(iInfo.Name, "E-PTG", true)
              || MiscUtil.startsWith(iInfo.Name, "E-304", true)
              || MiscUtil.startsWith(iInfo.Name, "E-307", true))
        {
            return GaugeConnectionMTG.class;
        }
        else if (MiscUtil.startsWith(iInfo.Name, "E-500", true)) {
            return GaugeConnection500.class;
        }
        // For an unrecognised name, open() lists nothing, starts nothing and does not notify the
        // listener.
        return null;
    }

/**
 * Opens the connection for the specified gauge information block.
 * A gauge connection is returned if the connection was instantiated or null if no connection
 * class matches the gauge name.
 */
    public GaugeConnection open(GaugeConnectionInfo iInfo) {
        GaugeConnection     connection  = null;
        GaugeEndPoint       endpoint    = null;
        
        // Lookup, list insertion and start all happen under mLock, and the connection is added
        // before its thread starts. A thread that ends at once blocks in removeThread until this
        // block exits, and then finds itself in the list.
        synchronized(mLock) {

            // Get the base connection class from the connection information name.
            Class<? extends GaugeConnection> connectionClass = getConnectionClass(iInfo);

            if (connectionClass != null) {

                // Get the default exception message.
                String defaultExceptionMsg  = ElcoMasterSDK.getContext().getResources().getString(R.string.unable_to_connect).toString();

                // Instantiate the endpoint for the connection.
                if (iInfo.ConnectionType == GaugeConnectionType.BluetoothClassic) {
                    
                    endpoint = new BluetoothGaugeEndPoint(iInfo);
                }
                else if (iInfo.ConnectionType == GaugeConnectionType.BluetoothLE) 
                {
                    endpoint = new BluetoothLEGaugeEndPoint(iInfo);
                }

                // Create the connection thread.
                Constructor<? extends GaugeConnection> constructor;

                try {
                    // Each connection class must declare a public constructor taking exactly one
                    // GaugeEndPoint, because getConstructor only finds public constructors.
                    constructor = connectionClass.getConstructor(GaugeEndPoint.class);  // throws NoSuchMethodException
                } catch (SecurityException e) {
                    throw new GaugeConnectionException(defaultExceptionMsg);
                } catch (NoSuchMethodException e) {
                    throw new GaugeConnectionException(defaultExceptionMsg);
                }

                try {
                    // Every reflection failure, including an exception thrown inside the
                    // constructor (wrapped as InvocationTargetException), becomes the same
                    // localised message, and the cause is dropped.
                    connection = (GaugeConnection) constructor.newInstance(endpoint);   // throws IllegalAccessException, InstantiationException, IllegalArgumentException, InvocationTargetException
                } catch (IllegalAccessException e) {
                    throw new GaugeConnectionException(defaultExceptionMsg);
                } catch (InstantiationException e) {
                    throw new GaugeConnectionException(defaultExceptionMsg);
                } catch (IllegalArgumentException e) {
                    throw new GaugeConnectionException(defaultExceptionMsg);
                } catch (InvocationTargetException e) {
                    throw new GaugeConnectionException(defaultExceptionMsg);
                }

                // Store it.
                mConnectionList.add(connection);

                // Start the connection.
                connection.start();
            }
        } // synchronized
        
        // Call the connection listener.
        if (mConnectionListener != null) {
            // The listener runs outside mLock, so a callback can call back into the manager
            // without deadlocking.
            if (connection != null) {
                mConnectionListener.onConnection(connection);
            }
        }
        
        return connection;
    }

/**
 * Removes the connection thread.
 * Called from connection thread to remove themselves.
 */
    void removeThread(GaugeConnection iConnection) {
        boolean removed = false;
        synchronized(mLock) {
            removed = mConnectionList.remove(iConnection);
            System.gc();
        }
        
        // Call the connection listener.
        if (mConnectionListener != null) {
            // Only the call that actually removed the connection fires onDisconnection. A repeated
            // call for the same connection fires nothing.
            if (removed) {
                mConnectionListener.onDisconnection(iConnection);
            }
        }
    }

/**
 * Sets the connection listener.
 */
    public void setConnectionListener(ConnectionListener iListener) {
        mConnectionListener = iListener;
    }

/**
 * Closes the connection to a gauge.
 */
    public void close(GaugeConnection iConnection) {
        synchronized(mLock) {
            // This only interrupts the thread. The list entry stays until that thread calls
            // removeThread.
            iConnection.interrupt();
        }
    }

/**
 * Closes all the connections to gauges.
 */
    public void closeAll() {
        synchronized(mLock) {
            // interrupt() does not change the list, and removeThread has to wait for mLock, so the
            // loop cannot see the list modified.
            for (GaugeConnection connection : mConnectionList) {
                connection.interrupt();
            }
        }
    }

/**
 * Returns a copy of the list of active connections.
 */
    public ArrayList<GaugeConnection> getConnections() {
        ArrayList<GaugeConnection> temp;
        synchronized(mLock) {
            // Callers get a snapshot they can iterate without the lock. Later opens or removals do
            // not show in it.
            temp = new ArrayList<GaugeConnection>(mConnectionList);
        }
        return temp;
    }

/**
 * Returns a connection based on the connection address.
 * Returns null if the connection is not found.
 */
    public GaugeConnection getConnection(String ioAddress) {
        synchronized(mLock) {
            for (GaugeConnection connection : mConnectionList) {
                // Addresses match regardless of case, and the first match is returned. A null
                // ioAddress throws NullPointerException from compareToIgnoreCase.
                if (connection.getDeviceAddress().compareToIgnoreCase(ioAddress) == 0) {
                    return connection;
                }
            }
        }
        return null;
    }
    
/**
 * Sets the handler that will handle calibration changes.
 */
    public void setCalibrationHandler(Handler iHandler) {
        synchronized(mLock) {
            mCalibrationHandler = iHandler;
        }
    }
    
/**
 * Causes a calibration change response to be executed.
 * @return        True if the handler has been set, else false if the handler has not yet been set.
 */
    public boolean showCalibrationChange(CalibrationChangeResponse iResponse) {
        synchronized(mLock) {
            if (mCalibrationHandler != null) {
                // The response is stored before the message is sent, so the handler can fetch it
                // with getCalibrationResponse(message.arg1). Ids start at 0 and rise by one per
                // accepted request.
                mCalibrationResponses.put(mResponseId, iResponse);

                // Send a message to the main handler.
                Message message = new Message();
                message.obj     = iResponse;
                message.arg1    = mResponseId;
                mCalibrationHandler.sendMessage(message);

                // Increment the response id.
                mResponseId++;
                
                // On false, nothing is stored and no id is used up.
                return true;
            }
            else return false;
        }
    }
    
/**
 * Returns a response if there is one.
 */
    public CalibrationChangeResponse getCalibrationResponse(int iResponseId) {
        // This read is under mLock. It returns null for an unknown id or one already
        // completed.
        synchronized(mLock) {
            return mCalibrationResponses.get(iResponseId);
        }
    }
    
/**
 * Removes a calibration response.
 */
    public void completedCalibrationResponse(int iResponseId) {
        // Responses stay in the map until this is called for their id.
        synchronized(mLock) {
            mCalibrationResponses.remove(iResponseId);
        }
    }
}

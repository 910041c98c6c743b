/*
 * Keeps one shared list of DeviceEntry records and four flags, reached through getInstance, and
 * persists them to a private app file with Java object serialization. An entry is identified by
 * its address and name together: addDevice skips a pair already present, and findDevice matches a
 * BLE peripheral's address and name against that pair. save writes the list and then the flags,
 * and load reads them back in that same order. The methods that touch the list lock on the store
 * instance.
 */
package app.storage;

import android.content.Context;

import com.norrano.alpconnect.application.MyApplication;
import app.ble.BlePeripheral;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ConnectionStore {

    private static ConnectionStore instance;
    private ArrayList<DeviceEntry> devices;
    private DeviceEntry selected;
    private boolean ready;
    private boolean autoConnect;
    private boolean notifications;
    private boolean logging;

    public ConnectionStore() {

        devices = new ArrayList<DeviceEntry>();
        selected = null;
        ready = false;
        autoConnect = false;
        notifications = false;
        logging = false;

    }

    public static ConnectionStore getInstance() {

        // Locking on the class object makes the null check and the creation one step, so threads
        // calling for the first time at once all get the same instance.
        synchronized(ConnectionStore.class) {

            if (instance == null) {

                instance = new ConnectionStore();

            }

        }

        return instance;

    }

    public synchronized void addDevice(DeviceEntry entry) {

        // A null entry is ignored; existing entries must have non-null address and name, because
        // equals is called on them.
        if (entry != null) {

            boolean insert = true;

            for (DeviceEntry e : devices) {

                if (e.getAddress().equals(entry.getAddress()) == true) {

                    // A duplicate needs both address and name to match, so a known address with a
                    // new name is added as a separate entry.
                    if (e.getName().equals(entry.getName()) == true) {

                        insert = false;
                        break;

                    }

                }

            }

            if (insert == true) {

                devices.add(entry);

            }

        }

    }

    /**
     * Synchronized like addDevice and load, so it cannot interleave with them on other threads.
     */
    public synchronized void resetConnections() {

        for (DeviceEntry e : devices) {

            e.setConnected(false);

        }

    }

    public synchronized DeviceEntry findDevice(BlePeripheral blePeripheral) {

        DeviceEntry entry = null;

        if (blePeripheral != null) {

            for (DeviceEntry e : devices) {

                // Returns the first entry whose address and name equal the peripheral's device
                // address and device name, or null when none matches or the peripheral is null.
                if (e.getAddress().equals(blePeripheral.getDevice().getAddress()) == true) {

                    if (e.getName().equals(blePeripheral.getDeviceName()) == true) {

                        entry = e;
                        break;

                    }

                }

            }

        }

        return(entry);

    }

    public synchronized DeviceEntry getConnectedDevice() {

        for (DeviceEntry e : devices) {

            // Only the first connected entry in list order is returned, even if several are
            // flagged.
            if (e.isConnected() == true) {

                return(e);

            }

        }

        return(null);

    }

    public boolean isReady() {return ready;}

    /**
     * If any step fails, including a missing file, the error is printed and fields not yet
     * assigned keep their old values, though the list may already be replaced.
     */
    public synchronized void load(){
        Context context = MyApplication.getInstance().getApplicationContext();

        FileInputStream file = null;
        ObjectInputStream object = null;

        try {

            file = context.openFileInput("ConnectionData");
            object = new ObjectInputStream(file);

            // Each element is cast to DeviceEntry, so a file holding another type throws
            // ClassCastException, which the catch below handles.
            ArrayList<Object> temp = (ArrayList<Object>) object.readObject();
            devices = new ArrayList<DeviceEntry>(temp.size());
            for (Object o : temp) {

                devices.add((DeviceEntry)o);

            }
            // The flags are read in the order save writes them, so both methods must change
            // together.
            ready = object.readBoolean();
            autoConnect = object.readBoolean();
            notifications = object.readBoolean();
            logging = object.readBoolean();

            object.close();
            file.close();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {

                if (object != null) {

                    object.close();

                }

                if (file != null) {

                    file.close();

                }

            } catch (Exception ee) {

                ee.printStackTrace();

            }

        }

    }

    public synchronized void save() {

        Context context = MyApplication.getInstance().getApplicationContext();

        FileOutputStream file = null;
        ObjectOutputStream object = null;

        try {

            // MODE_PRIVATE replaces any earlier file, so each save overwrites all stored state.
            file = context.openFileOutput("ConnectionData", Context.MODE_PRIVATE);
            object = new ObjectOutputStream(file);

            object.writeObject(devices);
            object.writeBoolean(ready);
            object.writeBoolean(autoConnect);
            object.writeBoolean(notifications);
            object.writeBoolean(logging);

            object.close();
            file.close();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {

                if (object != null) {

                    object.close();

                }

                if (file != null) {

                    file.close();

                }

            } catch (Exception ee) {

                ee.printStackTrace();

            }

        }

    }

    public void setSelectedDevice(DeviceEntry entry) {

        this.selected = entry;

    }

    /**
     * Returns this so calls can be chained; the value stays in memory only until save runs.
     */
    public ConnectionStore setReady(boolean value) {

        ready = value;
        return(this);

    }
}

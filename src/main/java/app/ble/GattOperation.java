package app.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Abstract base class for all GATT operations.
 * Every operation must implement {@link #execute(BluetoothGatt, boolean)}.
 */
public abstract class GattOperation {

    /**
     * Called by the operation queue when it's this operation's turn to run.
     *
     * @param gatt     the active {@link BluetoothGatt} instance
     * @param canWrite flag passed on by the peripheral; when true, write
     *                 operations use write-without-response
     */
    public abstract void execute(BluetoothGatt gatt, boolean canWrite);
}

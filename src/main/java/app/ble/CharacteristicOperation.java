package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A {@link GattOperation} that reads from or writes to a
 * {@link android.bluetooth.BluetoothGattCharacteristic}.
 */
public class CharacteristicOperation extends GattOperation {

    /** Operation type: 0 = write, 1 = read. */
    private final int mode;
    /** Target characteristic. */
    private final BluetoothGattCharacteristic characteristic;
    /** Byte payload to write; ignored for reads. */
    private final byte[] value;

    /**
     * Creates a GATT characteristic operation.
     *
     * @param mode           operation mode: 0 for write, 1 for read
     * @param characteristic the target {@link BluetoothGattCharacteristic}
     * @param value          payload to write (ignored if {@code mode == 1})
     */
    public CharacteristicOperation(int mode, BluetoothGattCharacteristic characteristic, byte[] value) {
        this.mode = mode;
        this.characteristic = characteristic;
        this.value = value;
    }

    /**
     * Executes the characteristic operation on the provided {@link BluetoothGatt}.
     * <p>
     * If mode == 0 writes the value, as write-without-response when {@code canWrite} is true.
     * If mode == 1 triggers a read. Other modes do nothing.
     *
     * @param gatt     the active {@link BluetoothGatt} instance
     * @param canWrite selects write-without-response (used only for mode==0)
     */
    @Override
    public void execute(BluetoothGatt gatt, boolean canWrite) {
        // The mode values come from the constructor unchecked. Only 0 and 1 reach the GATT, and
        // any other value returns without touching it.
        switch (mode) {
            case 0:
                try {
                    if (canWrite) {
                        // The write type is stored on the shared characteristic object, so a later
                        // write to the same characteristic keeps NO_RESPONSE even when canWrite is
                        // false.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    // The value must be staged on the characteristic before writeCharacteristic,
                    // which sends whatever value the characteristic holds.
                    characteristic.setValue(value);
                    gatt.writeCharacteristic(characteristic);
                } catch (SecurityException e) {
                    // On a permission failure nothing is sent, and the caller gets no signal of
                    // it.
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    gatt.readCharacteristic(characteristic);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                break;
            default:
                // no-op for unsupported modes
                break;
        }
    }
}

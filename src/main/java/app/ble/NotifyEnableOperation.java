package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import ble.protocol.BleUuids;

/**
 * A {@link GattOperation} that enables notifications or indications
 * on a {@link BluetoothGattCharacteristic} by writing to its CCCD
 * (client characteristic configuration descriptor) and setting the
 * write-type based on the characteristic properties.
 */
public class NotifyEnableOperation extends GattOperation {

    /** The characteristic to configure for notifications/indications. */
    private final BluetoothGattCharacteristic characteristic;

    /**
     * Creates a notification-enable operation.
     *
     * @param characteristic the characteristic whose CCCD should be written
     */
    public NotifyEnableOperation(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    /**
     * Executes the notify enable operation.
     * <p>
     * Writes the CCCD to enable notifications or indications based on
     * {@link BluetoothGattCharacteristic#getProperties()}, and sets
     * the characteristic write-type for write-no-response / write-with-response.
     *
     * @param gatt     active {@link BluetoothGatt}
     * @param canWrite unused here
     */
    @Override
    public void execute(BluetoothGatt gatt, boolean canWrite) {
        // Get the standard CCCD so we can enable notifications/indications.
        BluetoothGattDescriptor configDesc =
                characteristic.getDescriptor(BleUuids.clientConfigDescriptorUuid);

        // The property bits decide which of the blocks below run. A characteristic may set
        // several of them; notifications are preferred over indications.
        int prop = characteristic.getProperties();

        // Enable notifications if supported by the characteristic
        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            try {
                // Local notification routing and the CCCD write both happen here. The peripheral
                // only starts sending once the descriptor write lands.
                gatt.setCharacteristicNotification(characteristic, true);
                // configDesc comes from getDescriptor and is used without a null check. The
                // characteristic must carry the client configuration descriptor.
                configDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(configDesc);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Enable indications if supported and notifications are not, as one descriptor write
        // may be pending at a time
        if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0
                && (prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            try {
                gatt.setCharacteristicNotification(characteristic, true);
                configDesc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(configDesc);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Prepare the characteristic for the preferred write type.
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            // Both write checks run in order. A characteristic that supports both write kinds ends
            // with WRITE_TYPE_DEFAULT.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }
}

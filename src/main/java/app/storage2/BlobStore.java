/*
 * Persists a byte array with its length and chunk count in app-private storage using Java
 * serialization, and reads them back in the same order. load, save and delete are synchronized on
 * the instance. They catch every exception and print its stack trace, so a failed load can leave
 * earlier values in place or only some fields updated. Subclasses supply the log tag.
 */
package app.storage2;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BlobStore {
    protected byte[]        data        = null;
    protected int           length      = 0;
    protected int           chunkCount  = 0;


    // Subclasses supply the log tag
    protected String getTag() { throw null; }


    public byte[] getData() { return data; }

    public int getSize() { return length; }


    /**
     * Reads data, length and chunkCount in exactly the order save writes them, so changing either
     * side breaks files written by the other. The base getTag throws, which the catch absorbs.
     */
    public synchronized void load(Context context, String fileName) {
        try (FileInputStream            fis = context.openFileInput(fileName);
             ObjectInputStream          ois = new ObjectInputStream(fis)) {

            data                            = (byte[])ois.readObject();
            length                          = ois.readInt();
            chunkCount                      = ois.readInt();

            Log.e(getTag(), "Load: " + fileName + " | Length: " + length);
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * The log call runs before the file is opened. MODE_PRIVATE replaces any existing file of that
     * name rather than appending.
     */
    public synchronized void save(Context context, String fileName) {
        try {
            Log.e(getTag(), "Save: " + fileName + " | Length: " + length);

            try (FileOutputStream       fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                 ObjectOutputStream     oos = new ObjectOutputStream(fos)) {
                oos.writeObject(data);
                oos.writeInt(length);
                oos.writeInt(chunkCount);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }


    public synchronized void delete(Context context, String fileName) {
        try {
            Log.e(getTag(), "Delete: " + fileName);
            // deleteFile returns false when no such file exists; that result is ignored.
            context.deleteFile(fileName);
        } catch (Exception e) { e.printStackTrace(); }
     }
}

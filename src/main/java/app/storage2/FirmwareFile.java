/*
 * Wraps a firmware image as a BlobStore padded with zeros to whole 4096-byte chunks.
 */
package app.storage2;

public class FirmwareFile extends BlobStore {
    private String tag = FirmwareFile.class.getSimpleName();


    @Override
    protected String getTag() { return tag; }


    public FirmwareFile() {
        super();

        data        = null;
        length      = 0;
        chunkCount  = 0;
    }


    public FirmwareFile(byte[] input) {
        super();

        // Calculate the number of 4096-byte pieces
        chunkCount      = (input.length / 4096);
        // Example: 5000 bytes gives 5000/4096 = 1 plus one for the remainder 904, so 2 chunks and
        // a length of 8192. Exactly 4096 bytes gives 1 chunk, and an empty input gives 0 chunks
        // and an empty array.
        if (input.length % 4096 > 0) chunkCount++;
        length          = chunkCount * 4096;

        // Make a zero-padded copy
        byte[] result   = new byte[length];
        System.arraycopy(input, 0, result, 0, input.length);

        data            = result;
    }
}

package firmware;

// The reply the updater waits for: a command and, for block results, the sector and block echoed.
public class PendingAck {
    public int command;
    private int sector;
    private int block;

    public PendingAck(int command, int sector, int block) {
        this.command = command;
        this.sector = sector;
        this.block = block;
    }

    public boolean matchesCommand(int command) {
        return this.command == command;
    }

    public boolean matchesBlock(int command, int sector, int block) {
        return this.command == command && this.sector == sector && this.block == block;
    }
}

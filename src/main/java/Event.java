/*
 * Loads scripted content from bundled binary resources. loadEvent finds one event in
 * /bin/event<slot>.bin and decodes its commands into GameRenderer.argList, reading each field with
 * the width that getFieldTypes gives for the command id. loadTileSets finds a keyed block in
 * another resource, fills pageInfo and returns the block's pages as arrays of unsigned 16-bit
 * values.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Event {
    int total;
    int[] params;
    int count;
    short id;
    // One row of six shorts per dialog page (loadTileSets), and the pages' text lines
    short[][] pageInfo;
    int[][][] pageText;
    boolean done;

    /**
     * Each construction, including each command that loadEvent creates, rewinds the shared script
     * state: program counter 0, stack size 1 and no pending turn wait.
     */
    public Event() {
        GameRenderer.scriptPc = 0;
        GameRenderer.scriptStackSize = 1;
        GameRenderer.waitTurn = false;
        this.done = false;
    }


    public void loadEvent(int targetId, int slot) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bin/event").append(slot).append(".bin").toString()));

        try {
            stream.readShort();
            // Skips the leading short, then whole 10-byte entries (short id, int count, int
            // address) up to entry targetId.
            stream.skipBytes(targetId * 10);

            // If the entry holds a different id, nothing is loaded and argList keeps its old
            // commands.
            if (targetId != stream.readShort()) {
                return;
            }

            int count = stream.readInt();
            int address = stream.readInt();

            // address counts from the end of the entry just read.
            stream.skipBytes(address);

            byte[][] fieldTypes = this.getFieldTypes();

            GameRenderer.argList = null;
            GameRenderer.argList = new Event[count];


            for (int index = 0; index < count; index++) {
                GameRenderer.argList[index] = new Event();
                GameRenderer.argList[index].id = stream.readShort();
                // The id selects a row of getFieldTypes. Only ids 0 to 28 have rows, and any other
                // id raises an index exception that the IOException handler does not catch.
                GameRenderer.argList[index].count = fieldTypes[GameRenderer.argList[index].id].length;
                GameRenderer.argList[index].params = new int[GameRenderer.argList[index].count];

                for (int idx = 0; idx < GameRenderer.argList[index].count; idx++) {
                    // Field codes are 0 for a signed byte, 1 for a signed short, 2 for an int and
                    // 3 for a boolean stored as 1 or 0.
                    switch (fieldTypes[GameRenderer.argList[index].id][idx]) {
                    case 0:
                        GameRenderer.argList[index].params[idx] = stream.readByte();
                        break;

                    case 1:
                        GameRenderer.argList[index].params[idx] = stream.readShort();
                        break;

                    case 2:
                        GameRenderer.argList[index].params[idx] = stream.readInt();
                        break;

                    case 3:
                        GameRenderer.argList[index].params[idx] = stream.readBoolean() ? 1 : 0;
                    }
                }
            }
        } catch (IOException e) {
            // On a read error argList keeps the commands built so far, with null entries after
            // them; the finally block still closes the stream.
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * Row n lists the field codes of command id n in stream order, and every row begins with a
     * boolean.
     */
    private byte[][] getFieldTypes() {
        byte[][] types = new byte[][] {
            {3, 1, 0, 0, 0, 1, 0, 0}, {3, 1, 1, 1, 0}, {3, 1, 1, 1, 0, 0, 0, 0}, {3, 1}, {3, 1}, {3, 1}, 
            {3, 1}, {3, 1, 0}, {3, 1, 0}, {3, 1, 0}, {3, 1, 0, 0}, {3, 1, 0}, {3, 1, 1}, 
            {3, 0, 1, 1, 1, 1, 1, 1}, {3, 1, 1, 1, 1, 0}, {3, 3, 0, 1}, {3, 1, 1, 1, 1, 0, 1, 0}, {3, 0}, 
            {3, 0, 1, 2}, {3, 0, 2}, {3, 0}, {3}, {3, 1, 0, 1}, {3, 0, 1, 1, 2}, 
            {3, 1}, {3, 1, 1, 1, 1, 0, 1, 0}, {3, 0, 1, 1, 1}, {3, 0}, {3, 1, 1, 1, 0, 0, 0, 0}
        };
        return types;
    }

    public int[][][] loadTileSets(String screeen, int scrollingMode) {
        int[][][] tileSets = (int[][][]) null;
        try {
            // Layout: a short key count, the keys, one int per key, then the data blocks.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(screeen));


            boolean found = false; 
            short size = stream.readShort();

            for (short i = 0; i < size; i++) {
                // On a match, scrollingMode is reused to hold the key's index and the remaining
                // keys are skipped.
                if (scrollingMode == stream.readShort()) {
                    found = true;
                    scrollingMode = i;
                    stream.skip((size - 1 - i) * 2);
                    break;
                }
            }

            if (!found) {
                stream.close();
                return (int[][][]) null;
            }

            int address = 0;

            // The block offset for key index i comes from table entry i-1, or is 0 for index 0.
            // For 3 keys and index 2, entry 0 is skipped, entry 1 is read as address and entry 2
            // is dropped.
            if (scrollingMode != 0) {
                stream.skip((scrollingMode - 1) * 4);
                address = stream.readInt();
            }

            stream.readInt();

            stream.skip((size - scrollingMode - 1) * 4);


            // address is measured from the end of the offset table.
            stream.skip(address);


            short size2 = stream.readShort();
            tileSets = new int[size2][][];
            this.pageInfo = new short[size2][6];

            stream.readInt();
            short i = 0;

            // The block's own table of size2 ints is passed over without being used.
            stream.skip((size2 - 1) * 4);


            for (i = 0; i < size2; i++) {
                short j;
                for (j = 0; j < 6; j++) {
                    this.pageInfo[i][j] = stream.readShort();
                }

                short count;
                int add;
                for (j = stream.readShort(), tileSets[i] = new int[j][], count = 0; count < j; count++) {
                    // Each line is prefixed with its length in bytes, so a length of 10 gives 5
                    // values.
                    add = stream.readShort() / 2;
                    tileSets[i][count] = new int[add];

                    for (int k = 0; k < add; k++) {
                        tileSets[i][count][k] = stream.readUnsignedShort() & 65535;
                    }
                }
            }

            stream.close();
        } catch (IOException e) {
            // On a read error the partly filled tileSets is returned, or null if the failure comes
            // before the page count.
            e.printStackTrace();
        }

        return tileSets;
    }
}

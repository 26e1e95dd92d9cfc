/*
 * Keeps one shared resource input stream and one shared in-memory output stream in static fields.
 * Callers open a resource with openResource, pull values through the read helpers, and close it
 * with closeInput. Writing starts with beginWrite, appends through writeBytes and writeInt, and
 * collects the bytes with takeWritten. Each open or beginWrite replaces the previous stream, so
 * only one read and one write can be under way at once. The record-store helpers keep a single
 * byte array per named store as its record 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/** static helpers for reading resources, building byte data and storing records */
public final class DataStore {
	/**
	 * Shared by every read helper and null until openResource runs, so reading before that throws
	 * NullPointerException.
	 */
	private static DataInputStream input;
	private static ByteArrayOutputStream byteSink;
	private static DataOutputStream dataSink;

	/**
	 * Replaces the shared input without closing the earlier one, so every later read comes from
	 * this resource.
	 */
	public static void openResource(String resource) {
		input = new DataInputStream(M.getInstance().getClass().getResourceAsStream(resource));
	}

	public static DataInputStream getInput() {
		return input;
	}
	
	/**
	 * Opens the resource only to test for it and closes it at once; any exception counts as
	 * absent.
	 */
	public static boolean resourceExists(String name) {
		boolean success = false;
		try {
			InputStream is = M.getInstance().getClass().getResourceAsStream(name);
			if (is != null) {
				success = true;
				is.close();
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}
	
	public static void closeInput() throws IOException {
		input.close();
	}
	
	public static void skipBytes(long bytes) throws IOException {
		input.skip(bytes);
	}
	
	public static boolean atEnd() throws IOException {
		if (input.available() == 0)
			return true;
		return false;
	}
	
	public static void readFully(byte[] buffer) throws IOException {
		input.read(buffer);
	}
	
	public static byte readByte() throws IOException {
		return input.readByte();
	}
	
	public static int readInt() throws IOException {
		return input.readInt();
	}
	
	public static short readShort() throws IOException {
		return input.readShort();
	}

	/**
	 * Decodes two bytes per character, low byte first, so 0x41 0x00 gives 'A'. Carriage returns
	 * are dropped, and a newline ends the line and stays in the result. End of stream or an odd
	 * leftover byte also ends it, so an empty result means nothing was left.
	 */
	public static final String readLine() throws IOException {
		boolean done = false;
		StringBuffer buffer = new StringBuffer();
		while (!done) {
			int b1 = input.read();
			int b2 = input.read();
			if (b1 != -1 && b2 != -1) {
				char c = (char)(((b2 & 0xff) << 8) | (b1 & 0xff));
				if (c != '\r') {
					if (c == '\n')
						done = true;
					buffer.append(c);
				}
			} else {
				done = true;
			}
		}
		return buffer.toString();
	}
	
	public static int readUnsignedByte() throws IOException {
		return input.readUnsignedByte();
	}
	
	/**
	 * Reads a one-byte length from 0 to 255, then that many bytes, so a length byte of 3 yields
	 * the next three bytes.
	 */
	public static byte[] readSizedBytes() throws IOException {
		byte[] data = new byte[input.readUnsignedByte()];
		input.readFully(data);
		return data;
	}
	
	public static int[] readUnsignedBytes(int count) throws IOException {
		int[] data = new int[count];
		for(int i = 0; i < count; i++) {
			data[i] = input.readUnsignedByte();
		}
		return data;
	}
	
	public static byte[] readBytes(int count) throws IOException {
		byte[] data = new byte[count];
		input.readFully(data);
		return data;
	}
	
	public static short[] readShorts(int count) throws IOException {
		short[] data = new short[count];
		for(int i = 0; i < count; i++) {
			data[i] = input.readShort();
		}
		return data;
	}

	/**
	 * Must run before writeBytes or writeInt; each call discards whatever was written since the
	 * last one.
	 */
	public static void beginWrite() {
		byteSink = new ByteArrayOutputStream();
		dataSink = new DataOutputStream(byteSink);
	}
	
	public static void writeBytes(byte[] bytes) throws IOException {
		dataSink.write(bytes);
	}
	
	public static void writeInt(int value) throws IOException {
		dataSink.writeInt(value);
	}
	
	/**
	 * Returns the bytes written since beginWrite; the sink stays open, so later writes add to the
	 * same buffer.
	 */
	public static byte[] takeWritten() {
		return byteSink.toByteArray();
	}
	
	/**
	 * Returns zero instead of throwing when the input fails.
	 */
	public static int available() {
		int av = 0;
		try {
			av = input.available();
		} catch(Exception ex) {
			av = 0;
		}
		return av;
	}

	/**
	 * Returns record 1 of the named store, or null when the store is missing or reading fails; an
	 * opened store is closed before returning.
	 */
	public static byte[] readRecord(String recordStoreName) {
        RecordStore recordStore = null;
        byte[] data = null;
        if (DataStore.recordStoreExists(recordStoreName)) {
            try {
                //  open and try to read the store
                recordStore = RecordStore.openRecordStore(recordStoreName, false);
                data = recordStore.getRecord(1);
            } catch (Exception ex) {
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return data;
    }
	
    /**
     * Deletes any existing store before recreating it, so the single added record is record 1
     * again and readRecord finds it; null data just deletes the store.
     */
    public static void writeRecord(String recordStoreName, byte[] data) {
        if (DataStore.recordStoreExists(recordStoreName)) {
            try {
                //  delete the old store
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ex) {
            }
        }
        RecordStore recordStore = null;
        if (data != null) {
            try {
                //  open the new store and save the data to it
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                recordStore.addRecord(data, 0, data.length);
            } catch (Exception ex) {
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Opening without the create flag throws when the store is absent, which is how absence is
     * detected.
     */
    private static boolean recordStoreExists(String recordStoreName) {
        boolean exists = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            recordStore.closeRecordStore();
            exists = true;
        } catch (Exception ex) {
            exists = false;
        }
        return exists;
    }

}

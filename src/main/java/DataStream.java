/*
 * Wraps Java's big-endian DataInputStream and DataOutputStream behind one class whose constructor
 * picks the mode. The byte-array and InputStream constructors set up only the reader, and the
 * no-argument constructor sets up only a writer into a growing in-memory buffer. Calling a method
 * for the other mode hits a null stream and throws NullPointerException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class DataStream {
	private ByteArrayOutputStream baos;
	private DataInputStream dis;
	private DataOutputStream dos;
	private byte buf[];
	
	/**
	 * Reads from the given array, and buf keeps that reference until close clears it.
	 */
	public DataStream(byte data[]) {
		buf = data;
		dis = new DataInputStream(new ByteArrayInputStream(buf));
	}
	
	public DataStream(InputStream is) {
		dis = new DataInputStream(is);
	}
	
	/**
	 * Write mode: every write lands in baos, which toByteArray later snapshots.
	 */
	public DataStream() {
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
	}
	
	public int read() throws Exception {
		return dis.read();
	}
	
	public void writeLong(long l) throws Exception {
		dos.writeLong(l);
	}
	
	public long readLong() throws Exception {
		return dis.readLong();
	}
	
	public void writeByte(byte b) throws Exception {
		dos.writeByte(b);
	}
	
	public byte readByte() throws Exception {
		return dis.readByte();
	}
	
	public void writeInt(int i) throws Exception {
		dos.writeInt(i);
	}
	
	public int readInt() throws Exception {
		return dis.readInt();
	}
	
	public short readShort() throws Exception {
		return dis.readShort();
	}
	
	public void writeBoolean(boolean b) throws Exception {
		dos.writeBoolean(b);
	}
	
	public boolean readBoolean() throws Exception {
		return dis.readBoolean();
	}
	
	public void writeUTF(String s) throws Exception {
		dos.writeUTF(s);
	}
	
	public String readUTF() throws Exception {
		return dis.readUTF();
	}
	
	/**
	 * Works only in write mode, and must be called before close, because close sets baos to null.
	 */
	public byte[] toByteArray() {
		return baos.toByteArray();
	}
	
	/**
	 * Closes whichever stream exists and prints any failure instead of throwing it. Afterwards
	 * reads and toByteArray fail with NullPointerException.
	 */
	public void close() {
		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
			if (dos != null) {
				dos.close();
				baos = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		buf = null;
	}
}

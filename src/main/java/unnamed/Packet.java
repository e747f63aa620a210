/*
 * Builds a message frame: a ten-byte header (type, version 3, four device-id bytes, status, mode,
 * little-endian payload length), the UTF-8 payload, then a two-byte CRC low byte first.
 */
package unnamed;

import java.nio.charset.Charset;

public final class Packet {

	public byte type;
	public byte version;
	public byte[] deviceId;
	public byte status;
	public byte mode;
	public int payloadLength;
	public String payload;
	public int crc;
	final Charset utf8 = Charset.forName("UTF-8");

	public int passwordState = 0;
	public int versionState = 0;
	
	public Packet() {
		type = 0;
		version = 3;
		deviceId = new byte[4];
		status = 0;
		mode = 0;
		payloadLength = 0;
		payload = null;
		crc = 0;
		passwordState = 0;
		versionState = 0;
	}
	
	public Packet(byte type, byte status, byte mode) {
		this.type = type;
		version = 3;
		deviceId = new byte[4];
		this.status = status;
		this.mode = mode;
		payloadLength = 0;
		payload = null;
		crc = 0;
		passwordState = 0;
		versionState = 0;
	}
	
	public final byte[] toBytes(){
		byte[] message;
		byte[] payloadBytes = payload!=null ? payload.getBytes(utf8) : null;
		// The field is overwritten with the actual UTF-8 byte count; only its low 16 bits reach
		// the frame.
		payloadLength = payloadBytes!=null ? payloadBytes.length : 0;
		// Example: payload "ab" gives length 2 and a 14-byte frame; a null payload gives 12 bytes.
		message = new byte[10 + payloadLength + 2];
		message[0] = type;
		message[1] = version;
		System.arraycopy(deviceId, 0, message, 2, 4);
		message[6] = status;
		message[7] = mode;
		message[8] = (byte)payloadLength;
		message[9] = (byte)(payloadLength >> 8);
		if (payloadLength > 0) {
			System.arraycopy(payloadBytes, 0, message, 10, payloadLength);
		}
		// The CRC covers the header and payload, everything before the two CRC bytes.
		final int crc = Crc16.crc16(message, 10+payloadLength);
		message[10 + payloadLength] = (byte) crc;
		message[10 + payloadLength + 1] = (byte)(crc >> 8);
		
		return message;
	}
}

/*
 * Serves one Bluetooth stream connection on its own thread. run reads bytes into a 512-byte
 * buffer, splits them into framed packets, checks each packet's CRC and version, and either passes
 * text to the BluetoothService or answers with a status packet. A frame has a 10-byte header with
 * a little-endian payload length in bytes 8 and 9, then the payload, then a 2-byte CRC. When the
 * stream ends, an IOException occurs or stopRequested is set, run closes the streams, sends a
 * final status-7 packet, closes the connection and removes itself from the service.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class ClientThread implements Runnable {
	public ClientThread(StreamConnection connection, BluetoothService service) {
		worker = null;
		this.service = service;
		this.connection = connection;
		stopRequested = false;
	}

	/**
	 * Sets the flag tested at the top of the read loop and interrupts the thread running run, if
	 * there is one.
	 */
	public final void stop() {
		stopRequested = true;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
	}

    @Override
    public final void run() {
		System.out.println("ClientThread.run: enter");
		worker = Thread.currentThread();
		final byte[] kRecvBuffer = new byte[512];
		final byte[] kRecvPacket = new byte[512];
		int recvWriteOffset = 0;
        InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = connection.openInputStream();
			outStream = connection.openOutputStream();
			while(!stopRequested) {
				//----------------------------------------
				// read incoming data
				//----------------------------------------
				int inSize = inStream.read(kRecvBuffer, recvWriteOffset, kRecvBuffer.length - recvWriteOffset);
				if (inSize < 0) {
					// Lost connection
					break;
				}
				inSize += recvWriteOffset;
				recvWriteOffset = 0;

				//----------------------------------------
				// handle incoming data
				//----------------------------------------
				int packetStartIndex = 0;
				while (packetStartIndex < inSize) {
					// Example: 20 bytes are present and the header declares a payload length of 5,
					// giving a 17-byte packet; that packet is handled, and the remaining 3 bytes
					// get -1 and are kept.
					int packetSize = parseCommandPacketSize(kRecvBuffer, packetStartIndex, inSize);
					if (packetSize == 0) {
						//----------------------------------------
						// drop packets that cannot fit the buffer
						//----------------------------------------
						System.err.println("Receive invalid package!");
						// Clears the carry-over and leaves the inner loop, dropping the rest of
						// this read.
						recvWriteOffset = 0;
						break;
					}
					if (packetSize < 0) {
						//----------------------------------------
						// stop if there are half-cooked packets
						//----------------------------------------
						recvWriteOffset = inSize - packetStartIndex;
						System.arraycopy(kRecvBuffer, packetStartIndex, kRecvBuffer, 0, recvWriteOffset);
						break;
					}

					System.arraycopy(kRecvBuffer, packetStartIndex, kRecvPacket, 0, packetSize);
					packetStartIndex += packetSize;
					final Packet pkt = parseCommandPacket(kRecvPacket, packetSize);
					if (pkt != null) {
						// Checks run in this order: password rejection (state 2, code 6),
						// unsupported version (state 4, code 30), then text with status 4; any
						// other packet gets a plain acknowledgement that echoes its type.
						if (pkt.passwordState == 2) {
							sendPacket(outStream, pkt.type, (byte)0, (byte)2);
							service.sendCode(6);
							System.out.println("Packet-password_reject: id=" + String.valueOf(pkt.type&0xFF) + ", type=" + String.valueOf(pkt.status&0xFF) +
									", length=" + String.valueOf(pkt.payloadLength) + ", content=" + pkt.payload + ", chksum=" + String.valueOf(pkt.crc));
						} else if (pkt.versionState == 4) {
							sendPacket(outStream, pkt.type, (byte)0, (byte)4);
							service.sendCode(30);
							System.out.println("unsupport_version: id=" + String.valueOf(pkt.type&0xFF) + ", version=" + String.valueOf(pkt.version&0xFF));
						} else if (pkt.status == 4) {
							// Version 2 text is passed on whole, while version 1 text counts
							// against a limit of 30 characters kept in service.textCount.
							if (pkt.version == 2) {
								sendPacket(outStream, pkt.type, (byte)0, (byte)0);
								if (pkt.payload != null) {
									service.addText(pkt.payload);
								}
							} else {
								// version 1 clients may push at most 30 characters
								if (service.textCount >= 30) {
									sendPacket(outStream, pkt.type, (byte)0, (byte)3);
									service.sendCode(7);
								} else {
									if (pkt.payload != null) {
										int addLen = pkt.payload.length();
										// Example: with textCount 25 and an 8-character payload, 5
										// characters are left, so only the first 5 are added and
										// textCount reaches 30; the next text packet is rejected
										// with state 3 and code 7.
										int leftLen = 30 - service.textCount;
										if (addLen > leftLen) {
											if (leftLen > 0) {
												pkt.payload = pkt.payload.substring(0, leftLen);
											} else {
												pkt.payloadLength = 0;
												pkt.payload = null;
											}
											addLen = leftLen;
										}
										service.textCount += addLen;
									}
									if (pkt.payload != null) {
										service.addText(pkt.payload);
									}
								}
							}
						} else {
							// acknowledge any other packet
							sendPacket(outStream, pkt.type, (byte)0, (byte)0);
						}
					} else {
						System.err.println("Receive invalid package!");
					}
				}
			}
		} catch (IOException e) {
			System.err.println("ClientThread: " + e.toString());
		}

        // Close streams
        try {
            if (inStream != null)
                inStream.close();
		} catch (IOException e) {
			System.err.println("ClientThread:inStream.close(): " + e.toString());
        }
		try {
            if (outStream != null) {
				// Farewell packet with id 0 and status 7, flushed before the stream is closed; a
				// failure here is only logged.
				sendPacket(outStream, (byte)0, (byte)7, (byte)0);
				outStream.flush();
			}
		} catch (IOException e) {
			System.err.println("ClientThread:outStream.sendPacket(): " + e.toString());
        }
		try {
            if (outStream != null)
                outStream.close();
		} catch (IOException e) {
			System.err.println("ClientThread:outStream.close(): " + e.toString());
        }
		try {
			connection.close();
		} catch (IOException e) {
			System.err.println("ClientThread:connection.close(): " + e.toString());
		}

		//Remove client from service
		service.removeClient(this);

		stopRequested = true;
        worker = null;
        System.out.println("ClientThread.run: exit");
	}

	/**
	 * Returns the size of the complete packet starting at offset, -1 if the
	 * buffer does not yet hold a complete packet, or 0 if the declared packet
	 * size exceeds the buffer.
	 */
	private static int parseCommandPacketSize(byte[] buffer, int offset, int length) {
		// At least 12 bytes from offset are needed to read the length field. The size counts 10
		// header bytes, the payload and 2 CRC bytes, so a payload above 500 bytes exceeds the
		// 512-byte buffer and yields 0.
		if (length <= 0) {
			return -1;
		}
		if (length - offset < 12) {
			return -1;
		}
		// 10 header bytes + payload length (little endian) + 2 checksum bytes
		final int size = ((buffer[offset + 9] & 0xFF) << 8) + (buffer[offset + 8] & 0xFF) + 10 + 2;
		if (size > buffer.length) {
			return 0;
		}
		return (length - offset < size) ? -1 : size;
	}

	/**
	 * Decodes a complete packet, or returns null if it is invalid.
	 */
	private static Packet parseCommandPacket(byte[] data, int size) throws IOException {
		final Packet pkt = new Packet();
		if (size <= 0) {
			return null;
		}
		if (size < 12) {
			return null;
		}
		// The CRC sits little-endian in the last two bytes and covers every byte before them.
		final int crc = ((data[size - 1] & 0xFF) << 8) + (data[size - 2] & 0xFF);
		if (Crc16.crc16(data, size - 2) != crc) {
			return null;
		}
		pkt.type = data[0];
		pkt.version = data[1];
		switch (pkt.version) {
			case 1:
				break;
			case 2: {
				// Version 2 carries a little-endian 32-bit value in bytes 2 to 5: zero sets
				// passwordState 1 and anything else sets 2, and the same four bytes are copied
				// into deviceId.
				final int password = (data[5] & 0xFF) << 24 | (data[4] & 0xFF) << 16
						| (data[3] & 0xFF) << 8 | data[2] & 0xFF;
				if (password == 0) {
					pkt.passwordState = 1;
				} else {
					pkt.passwordState = 2;
				}
				System.arraycopy(data, 2, pkt.deviceId, 0, 4);
				break;
			}
			default:
				// Unknown versions still decode; run answers them with state 4 unless the password
				// check has already rejected them.
				pkt.versionState = 4;
				System.err.println("unsupport_version: version = " + String.valueOf(pkt.version));
				break;
		}
		pkt.status = data[6];
		pkt.mode = data[7];
		pkt.payloadLength = ((data[9] & 0xFF) << 8) + (data[8] & 0xFF);
		if (pkt.payloadLength == 0) {
			pkt.payload = null;
		} else {
			// Decodes the bytes between the header and the CRC, which are exactly payloadLength
			// long because the size was derived from that field.
			pkt.payload = new String(data, 10, size - 12, pkt.utf8);
		}
		pkt.crc = crc;
		return pkt;
	}

	private static void sendPacket(OutputStream out, byte id, byte status, byte state) throws IOException {
		final byte[] packet = new Packet(id, status, state).toBytes();
		out.write(packet);
	}

    public StreamConnection connection;
	/**
	 * Volatile so that a change made by stop on another thread is seen by the read loop.
	 */
	public volatile boolean stopRequested;
	private BluetoothService service;
    private Thread worker;
}

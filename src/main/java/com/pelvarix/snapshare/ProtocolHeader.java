package com.pelvarix.snapshare;

// The 10-byte header in front of every AirChat slice (see SenderBroadcast.sendOneFile):
// [0] flags|type  [1] session  [2-3] slices  [4-5] max packet size  [6-7] slice  [8-9] size
public class ProtocolHeader {
	public int sessionFlag = 0;
	public int dataType = 0;
	public short session = 0;
	public int slices = 0;
	public int maxPacketSize = 0;
	public int slice = 0;
	public int size = 0;

	public ProtocolHeader(byte[] data) {
		sessionFlag = data[0] & (SenderBroadcast.SESSION_START | SenderBroadcast.SESSION_END);
		dataType = data[0] & SenderBroadcast.SESSION_TYPE_MASK;
		session = (short) (data[1] & 0xff);
		slices = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		maxPacketSize = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
		slice = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
		size = ((data[8] & 0xff) << 8) | (data[9] & 0xff);
	}
}

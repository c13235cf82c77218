/*
 * Decodes a UDP datagram. The constructor only wraps the bytes, so the fields keep their defaults
 * until parse runs. parse reads a 13-byte header, then the body, and sets a category from the
 * protocol type: 1 for type 9, 2 for type 14. The header is a 2-byte type, a 1-byte version, a
 * 4-byte total length, a 2-byte checksum and a 4-byte extend field. For category 2 it also sets a
 * frame type. parseDeviceInfo turns a "key$value&key$value" text body into a DeviceInfo.
 */
package com.bradavan.dtcloud.device.packet;

import com.bradavan.dtcloud.device.dispatch.DeviceInfo;
import com.bradavan.dtcloud.util.ByteUtils;
import com.bradavan.dtcloud.util.LogBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UdpReceivePacket extends ReceivePacket {
	
	/*
	0x09 -- 设备信息
	0x0e -- 设备数据
	*/
	public int protocolType;
	public int version = 1;
	public int totalLength;
	public String checksum;
	public int extend = 0;
	public byte[] body;
	
	private DataInputStream stream;
	/**
	 * Both read paths take the same widths: 2 bytes for the type field and 4 bytes for the length
	 * fields. This flag only chooses between DataInputStream's own reads and the ByteUtils
	 * conversions.
	 */
	private boolean wideLength = false;
	private String tag = "UdpReceivePacket";
	private LogBuffer logger;
	
	public UdpReceivePacket(byte[] dataStream,LogBuffer logObject) {
		ByteArrayInputStream byteDataStream = new ByteArrayInputStream(dataStream);
		stream = new DataInputStream(byteDataStream);
		logger = logObject;
	}

	
	public void parse() throws IOException {
		StringBuffer sb = new StringBuffer();
		protocolType = readProtocolType(stream);
		sb.append("--protocolType=" + protocolType);
		if(protocolType==9){
			category = 1;
		}else if(protocolType==14){
			category = 2;
		}
		
		version = readVersion(stream);
		sb.append("--version="+version);
		totalLength = readTotalLength(stream);
		sb.append("--totalLength="+totalLength);
		
		byte[] sumbytes = readBytes(stream,2);
		checksum = ByteUtils.bytesToHex(sumbytes);
		sb.append("--checksum="+checksum);
		
		extend = readTotalLength(stream);
		sb.append("--extend="+extend);
		
		// totalLength includes the 13 header bytes, so a totalLength of 20 gives a 7-byte body. A
		// negative length, or one longer than the bytes left, logs the header fields and throws.
		int bodyLength = totalLength - 13;
		sb.append("--bodyLength="+bodyLength);
		
		if (bodyLength < 0 || bodyLength > stream.available()) {
			logger.append(sb.toString());
			throw new IOException("invalid body length: " + bodyLength);
		}
		
		body = readBytes(stream,bodyLength);
		
		String bodyStr = "";
		// Type 14 bodies are logged as hex because they are binary; all other bodies are logged as
		// text.
		if (protocolType == 14) {
			bodyStr = ByteUtils.bytesToHex(body);
		}else {
			bodyStr = new String(body);
		}

		sb.append("--bodyStr="+bodyStr);
		logger.append(sb.toString());
		
		// A category-2 body starting with "TT" is frame 102 and any other is 101. This matches the
		// hex-text decoding that DeviceDataHandler applies to frame 101.
		if (category == 2)
		{
			if (body[0] == 84 && body[1] == 84) { // "TT"
				frameType = 102;
			} else
			{
				frameType = 101;
			}
		}
	}

	private int readProtocolType(DataInputStream is) throws IOException
	{
	    int value;
	    if (wideLength)
	    {
	        value = is.readUnsignedShort();
	    }
	    else
	    {
	        value = readShortField(is);
	    }
	    return value;
	}
	private short readShortField(DataInputStream is) throws IOException
	{
	    byte[] bytes = new byte[2];
	    is.read(bytes);
	    return ByteUtils.bytesToShort(bytes);
	}
	
	private int readTotalLength(DataInputStream is) throws IOException
	{
	    int value;
	    if (wideLength)
	    {
	        value = is.readInt();
	    }
	    else
	    {
	        value = readIntField(is);
	    }
	    return value;
	}
	private int readIntField(DataInputStream is) throws IOException
	{
	    byte[] bytes = new byte[4];
	    is.read(bytes);
	    return ByteUtils.bytesToInt(bytes);
	}
	
	private int readVersion(DataInputStream is) throws IOException
	{
	    return is.readUnsignedByte();
	}
	
	private byte[] readBytes(DataInputStream is, int count) throws IOException
	{
	    byte[] buffer = new byte[count];
	    is.read(buffer, 0, count);
	    return buffer;
	}
	
	/*
	 * body 解析
	 */
	public DeviceInfo parseDeviceInfo(byte[] bodyBytes ) throws UnsupportedEncodingException{
		StringBuffer sb = new StringBuffer();
		
		String body = new String(bodyBytes,"utf-8");
		String[] keyValues = body.split("&");
		DeviceInfo deviceBasicInfo = new DeviceInfo();
		for (String keyValue : keyValues) {
			// -1 keeps an empty value ("k6$") as "", so the reply is still read
			String[] keyValueArray = keyValue.split("\\$", -1);
			if(keyValueArray[0].trim().equalsIgnoreCase("ip")){
				sb.append("--ip="+keyValueArray[1]);
				deviceBasicInfo.setModuleIp(keyValueArray[1]);
			}else if(keyValueArray[0].trim().equalsIgnoreCase("mac")){
				deviceBasicInfo.setMac(keyValueArray[1]);
				sb.append("--mac="+keyValueArray[1]);
			}else if(keyValueArray[0].trim().equalsIgnoreCase("k2")){
				try {
					// A non-numeric k2 or k10 value has its stack trace printed and is skipped,
					// but the rest of the body is still read.
					deviceBasicInfo.setState(Integer.valueOf(keyValueArray[1]));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				sb.append("--state="+keyValueArray[1]);
			}else if(keyValueArray[0].trim().equalsIgnoreCase("type")){
				// Only the type key allows a missing or empty value; in that case it stores the
				// literal text "null".
				if (keyValueArray.length>1 && keyValueArray[1].length()>0) {
					deviceBasicInfo.setType(keyValueArray[1]);
					sb.append("--type="+keyValueArray[1]);
				}else {
					deviceBasicInfo.setType("null");
					sb.append("--type=null");
				}
				
			}else if(keyValueArray[0].trim().equalsIgnoreCase("k6")){
				deviceBasicInfo.setCmdUser(keyValueArray[1]);
				sb.append("--cmdUser="+keyValueArray[1]);
			}else if(keyValueArray[0].trim().equalsIgnoreCase("k10")){
				try {
					deviceBasicInfo.setFirmwareResult(Integer.valueOf(keyValueArray[1]));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				sb.append("--firmwareResult="+keyValueArray[1]);
			}
		}
		return deviceBasicInfo;
	}
	
	
}

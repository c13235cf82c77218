package com.bradavan.dtcloud.device.packet;

public class ReceivePacket {

	/*
	1 -- 设备信息 (protocol type 0x09)
	2 -- 设备数据 (protocol type 0x0e)
	*/
	public int category;

	/*
	101 -- hex text, 102 -- "TT", 103 -- "TG", 104 -- 0xEE 0xEE
	*/
	public int frameType;
}

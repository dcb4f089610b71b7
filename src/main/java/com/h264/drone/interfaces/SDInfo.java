package com.h264.drone.interfaces;

/**
 * The drone's SD card as the device reports it: state bits (found, loaded, normal, formatting)
 * and sizes in bytes.
 */
public class SDInfo {
	public byte state = 0;
	public long totalSize = 0;
	public long usedSize = 0;
}

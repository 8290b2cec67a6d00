/*
 * Holds the fields shared by link-layer and transport-layer frames: packet serial number, this
 * frame's index, frame count, lengths, payload and device address. Subclasses parse raw bytes into
 * these fields in wrapBytes. frameLength and totalLength have no setters here, so only subclasses
 * assign them. setPayload keeps the given array rather than a copy.
 */
package com.calrovia.android.ble.core.serializer.protocol;

import java.nio.ByteBuffer;

public abstract class BaseFrame {
   protected byte[] packetSerialNumber;
   protected int frameSerialNumber;
   /**
    * Starts at 0, and LLayer stores nothing from a first frame whose count is 0.
    */
   protected int totalFrame = 0;
   protected  int frameLength;
   protected int totalLength;
   protected byte[] payload;
   protected String mac;

   public abstract void wrapBytes(ByteBuffer buffer);

   public byte[] getPayload() {
      return this.payload;
   }

   public void setPayload(byte[] payload) {
      this.payload = payload;
   }

   public int getFrameLength() {
      return this.frameLength;
   }

   public int getFrameSerialNumber() {
      return this.frameSerialNumber;
   }

   public byte[] getPacketSerialNumber() {
      return this.packetSerialNumber;
   }

   public int getTotalFrame() {
      return this.totalFrame;
   }

   public int getTotalLength() {
      return this.totalLength;
   }

   public void setPacketSerialNumber(byte[] packetSerialNumber) {
      this.packetSerialNumber = packetSerialNumber;
   }

   public void setFrameSerialNumber(int frameSerialNumber) {
      this.frameSerialNumber = frameSerialNumber;
   }

   public void setTotalFrame(int totalFrame) {
      this.totalFrame = totalFrame;
   }

   public String getMac() {
      return this.mac;
   }

   public void setMac(String mac) {
      this.mac = mac;
   }
}

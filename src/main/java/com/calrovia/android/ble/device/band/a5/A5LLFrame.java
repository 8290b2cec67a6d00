/*
 * Parses one received link-layer packet into an A5LLFrame. A first byte with its top bit set opens
 * a header packet holding a two-byte packet serial number, the total length and a frame number,
 * while any other packet carries just a frame number before its payload.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A5LLFrame extends LLFrame<A5LLFrame>
{
    private byte[] packetSerialNumber;

    @Override
    public A5LLFrame fromBytes(byte[] bytes, int mtu)
    {


        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte firstByte = byteBuffer.get();
        if (UnsignedBytes.toInt(firstByte)>>7==1) {
            packetSerialNumber = new byte[2];
            packetSerialNumber[0] = firstByte;
            packetSerialNumber[1] = byteBuffer.get();
            totalLength = UnsignedBytes.toInt(byteBuffer.get());
            frameSerialNumber =UnsignedBytes.toInt(byteBuffer.get())-1;
            payload = new byte[bytes.length - 4];
            byteBuffer.get(payload);
            // Counts frames from the header's mtu − 4 payload bytes and mtu − 1 per later packet:
            // mtu 20 and total 50 give ceil(34 / 19) + 1 = 3.
            totalFrame=(int) Math.ceil((totalLength - (mtu - 4)) / ((mtu - 1) * 1d))+ 1;
        } else {
            frameSerialNumber = UnsignedBytes.toInt(firstByte)-1;
            payload = new byte[bytes.length - 1];
            byteBuffer.get(payload);
            frameLength = payload.length;
        }
        byteBuffer.clear();
        return this;
    }

    @Override
    public void wrapBytes(ByteBuffer buffer)
    {

    }

    @Override
    public int getTotalLength()
    {
        return totalLength;
    }

    @Override
    public byte[] getPacketSerialNumber()
    {
        return this.packetSerialNumber;
    }
}

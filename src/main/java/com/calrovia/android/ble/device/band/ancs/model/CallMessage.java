/*
 * Serializes a call notification according to the call state. Any state other than ringing gives a
 * fixed four-byte frame. Ringing gives a frame with the contact name and a two-byte checksum.
 */
package com.calrovia.android.ble.device.band.ancs.model;

import android.telephony.TelephonyManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CallMessage implements ANCSMessage {

    private String contact;
    private int state;

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public byte[] serialize() {

        ByteBuffer buffer;
        if(TelephonyManager.CALL_STATE_RINGING!=state){
            // Sent as 01 02 00 03, with no checksum.
            buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 1);
            buffer.put((byte) 2);
            buffer.put((byte) 0);
            buffer.put((byte) 3);
        }else{
            byte[] contactBytes = contact.getBytes();
            // A name over 33 bytes is cut to its first 11 characters, and the field keeps the
            // shortened value for later calls.
            if (contactBytes.length > 33) {
                contact = contact.substring(0, 11);
                contactBytes = contact.getBytes();
            }
            buffer = ByteBuffer.allocate(4 + contactBytes.length);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 1);
            buffer.put((byte) 0);
            buffer.put(contactBytes);

            int sum = calBytesSum(buffer);

            buffer.put(ByteBuffer.allocate(2).putShort((short) sum).array());

        }

        return buffer.array();
    }

    private int calBytesSum(ByteBuffer buffer) {
        int sum = 0;
        ((Buffer) buffer).flip();
        while (buffer.hasRemaining()) {
            // Unlike AppMessage, bytes are added as signed values, so a byte 0xC1 would add -63.
            sum += buffer.get();
        }
        ((Buffer) buffer).limit(buffer.capacity());
        return sum;
    }

}

/*
 * Decodes a pedometer control frame into a ControlState. decode reads only the unsigned byte at
 * index 3 and passes it to ControlState.valueOf; the rest of the frame is ignored. getCommand ties
 * this type to the PEDOMETER_CONTROL command.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.ControlState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class ControlCommand extends AbstractMeasureData {

    private ControlState controlState;

    public void setControlState(ControlState controlState) {
        this.controlState = controlState;
    }

    @Override
    public String toString() {
        return "ControlCommand(controlState=" + this.getControlState() + ")";
    }

    public ControlState getControlState() {
        return this.controlState;
    }

    @Override
    public void decode(byte[] raw) {
        /*
         * dd dd 0000 08 00 68a5 01 02 036c81 00 00 00 00 00 00 72be 5515
         * dd d5 0000 08 00 68a5 01 02 0297b6 00 00 00 00 00 00 01c1 7647
         * dd d5 0000 08 00 68a5 01 02 0297b4 00 00 00 00 00 00 b6eb ad08
         * ff ff 0000 08 00 68a5 01 02 015b77 00 00 00 00 00 00 f9b7 b1b1
         */
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(3);
        // A frame of 3 bytes or fewer throws from position or get before any state is set.
        this.controlState = ControlState.valueOf(UnsignedBytes.toInt(buffer.get()));
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Arrays.asList(A5Command.PEDOMETER_CONTROL);
    }
}

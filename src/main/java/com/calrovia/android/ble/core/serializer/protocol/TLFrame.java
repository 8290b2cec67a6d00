/*
 * A complete transport-layer frame: LLayer builds it from the reassembled payload, the subclass
 * parses it in acceptPayloadFromDevice, and process then acts on the command set on it. With no
 * command nothing happens. A command without an action decodes the frame into measurement data and
 * passes each item to the peripheral in order, while a command with an action runs that action on
 * this frame instead. In both cases, the action of the command that nextCommand returns then runs
 * with this frame.
 */
package com.calrovia.android.ble.core.serializer.protocol;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.command.IAction;

import java.util.List;

public abstract class TLFrame<T extends BasicCommand> extends BaseFrame {

    protected T command;
    protected boolean isAckFrame;

    public void setCommand(T command) {
        this.command = command;
    }

    public void setAckFrame(boolean ackFrame) {
        isAckFrame = ackFrame;
    }

    // 准备数据 封装完整数据
    public abstract void acceptPayloadFromDevice(byte[] payload);

    public void process(final Peripheral peripheral) {
        if (this.command == null) {
            return;
        }

        if (this.command.getAction() == null) {
            // A null or empty decode result notifies nothing.
            final List<AbstractMeasureData> decode = this.command.decode(this, peripheral);
            if (null != decode && decode.size() > 0) {
                Log.i(EventType.APP, peripheral.getId(), "measure data:" + decode.toString());
                // 逐条通知测量数据
                Stream.of(decode).forEach(it -> peripheral.notifyMeasureData(it));
            }
        } else {
            this.command.getAction().doAction(this, peripheral);
        }

        // 执行下一个命令的回调
        BasicCommand nextCommand = this.command.nextCommand(peripheral);
        if (null != nextCommand) {
            IAction action = nextCommand.getAction();
            if (null != action) {
                action.doAction(this, peripheral);
            }
        }
    }

    public BasicCommand getBasicCommand(){
        return this.command;
    }

    public boolean isAckFrame() {
        return isAckFrame;
    }

}

package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;

import java.util.List;

/**
 * One protocol command: how to decode its frames, what comes after it, and its action.
 */
public interface BasicCommand<P extends Peripheral, T extends TLFrame> {

    /**
     * The numeric command code this command handles.
     */
    int getCommandValue();

    /**
     * 解析数据
     *
     * @param frame
     * @param peripheral
     * @return 解析结果
     */

    List<AbstractMeasureData> decode(T frame, P peripheral);



    /**
     * 后续指令
     *
     * @param peripheral
     * @return
     */
    BasicCommand nextCommand(P peripheral);

    /**
     * 等待指令
     *
     * @param peripheral
     * @return
     */
    BasicCommand getWaitCommand(P peripheral);

    /**
     * The action to run against the peripheral for this command.
     */
    IAction<P> getAction();

}

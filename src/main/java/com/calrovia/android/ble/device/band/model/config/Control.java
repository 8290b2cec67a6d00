/*
 * Wraps one device control action and serialises it as five bytes for the control-status command:
 * four zero bytes from putInt(0), then the action's ordinal. equals and hashCode follow getCommand
 * alone, which is a constant, so any two Control objects are equal whatever state they hold.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

public class Control extends AbstractConfig {

    /**
     * The ordinal is the value sent, LOGIN 0 through FIND 9, so reordering or inserting constants
     * changes what the device receives.
     */
    public enum State{

        LOGIN,
        DISCONNECT,
        UNBIND,
        REBOOT,
        RECOVERY,
        SHUTDOWN,
        DISCOVER,
        STOP_DISCOVER,
        STOP_DISCOVER_MOBILE,
        FIND

    }

    private State state;

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    public ByteBuffer createBuffer() {
        // state must be set first; with a null state, ordinal() throws NullPointerException.
        return ByteBuffer.allocate(5)
                .putInt(0)
                .put((byte)state.ordinal());
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_CONTROL_STATUS ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Control control = (Control) o;

        return getCommand() != null ? getCommand().equals(control.getCommand()) : control.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}

package com.calrovia.android.ble.device.band.model.enums;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One pause of a sport: its start and end time.
 */
@Getter
@Setter
public class SportState implements Serializable {

    /**
     * Lombok generates the accessors for start and end.
     */
    private int start;

    private int end;
}

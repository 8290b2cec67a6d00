/*
 * Serializable battery reading: a state, a voltage and a percentage, with Lombok-generated getters
 * and setters.
 */
package com.calrovia.android.ble.core.application.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Battery implements Serializable {

    private int state;

    private float voltage;

    private int batteryPercent;
}

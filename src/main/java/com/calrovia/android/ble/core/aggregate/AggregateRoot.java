/*
 * Base aggregate holding a string id, with Lombok accessors and id-based equality; publishEvent
 * does nothing here.
 */
package com.calrovia.android.ble.core.aggregate;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter(AccessLevel.PUBLIC)
@EqualsAndHashCode
public class AggregateRoot {
    protected String id;

    public AggregateRoot() {

    }

    public void publishEvent() {

    }
}

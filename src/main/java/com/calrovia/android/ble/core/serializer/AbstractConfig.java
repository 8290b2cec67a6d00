/*
 * Base for serializable configuration items: each encodes itself into a ByteBuffer, names its
 * command and supplies default instances.
 */
package com.calrovia.android.ble.core.serializer;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class AbstractConfig implements Serializable {

    public abstract ByteBuffer createBuffer();

    public abstract BasicCommand getCommand();

    public abstract List<? extends AbstractConfig> defaultValue();
}

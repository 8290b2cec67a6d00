/*
 * Describes a custom watch-face file and encodes its identifying strings into the FILE_DIAL_PUSH
 * payload. createBuffer writes index, uniqueId, dialPlateType, dialPlateName and
 * backgroundImageName, with each string preceded by a one-byte length, and ends with two zero
 * bytes. filePath is kept on the object but is not written. defaultValue returns null.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class FileDialPlate extends AbstractConfig {

    /**
     * 手机表盘自定的id
     */
    private String uniqueId;
    /**
     * 位置
     */
    private int index;
    /**
     * 表盘类型
     */
    private int dialPlateType;
    /**
     * 表盘名称
     */
    private String dialPlateName;
    /**
     * 表盘路径
     */
    private String filePath;
    /**
     * 背景图片名称
     */
    private String backgroundImageName;

    @Override
    public String toString() {
        return "FileDialPlate(uniqueId=" + this.getUniqueId() + ", index=" + this.getIndex() + ", dialPlateType=" + this.getDialPlateType() + ", dialPlateName=" + this.getDialPlateName() + ", filePath=" + this.getFilePath() + ", backgroundImageName=" + this.getBackgroundImageName() + ")";
    }

    @Override
    public ByteBuffer createBuffer() {

        // The 7 covers the five single bytes and the two trailing zeros; uniqueId "a1", name "Sky"
        // and background "bg.png" give 7 + 2 + 3 + 6 = 18 bytes. All three strings must be
        // non-null, and each length byte only holds values up to 255.
        return ByteBuffer.allocate(7 + (uniqueId.getBytes().length + dialPlateName.getBytes().length + backgroundImageName.getBytes().length))
                .put((byte) index)
                .put((byte) uniqueId.getBytes().length)
                .put(uniqueId.getBytes())
                .put((byte) dialPlateType)
                .put((byte) dialPlateName.getBytes().length)
                .put(dialPlateName.getBytes())
                .put((byte) backgroundImageName.getBytes().length)
                .put(backgroundImageName.getBytes())
                // 暂无内容长度
                .put((byte) 0x00)
                // 内容数据为空
                .put((byte) 0x00);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.FILE_DIAL_PUSH;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }
}

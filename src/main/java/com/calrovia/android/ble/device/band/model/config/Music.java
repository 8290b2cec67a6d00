/*
 * Carries playback state and three text labels set through plain setters, and createBuffer packs
 * them into one big-endian payload sent under A5Command.MUSIC_CONTROL. Each text field goes out as
 * a length byte, then its bytes, then a zero byte, so the payload size depends on the strings at
 * the moment createBuffer runs. No default list is supplied, so an instance has to be filled
 * before it is encoded.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Music extends AbstractConfig {

    private int playStatus;
    private int volume;
    /**
     * These two are written as two bytes each, unlike the int fields, which are narrowed to one
     * byte.
     */
    private short playTime;
    private short songTime;
    private int storeFlag;
    private String songName;
    private String artistName;
    private String editionName;
    private int songNameType;
    private int musicVolumeMax;

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setEditionName(String editionName) {
        this.editionName = editionName;
    }

    public void setMusicVolumeMax(int musicVolumeMax) {
        this.musicVolumeMax = musicVolumeMax;
    }

    public void setPlayStatus(int playStatus) {
        this.playStatus = playStatus;
    }

    public void setPlayTime(short playTime) {
        this.playTime = playTime;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setSongNameType(int songNameType) {
        this.songNameType = songNameType;
    }

    public void setSongTime(short songTime) {
        this.songTime = songTime;
    }

    public void setStoreFlag(int storeFlag) {
        this.storeFlag = storeFlag;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public int getVolume() {
        return volume;
    }

    public short getPlayTime() {
        return playTime;
    }

    public short getSongTime() {
        return songTime;
    }

    public int getStoreFlag() {
        return storeFlag;
    }

    public String getSongName() {
        return songName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getEditionName() {
        return editionName;
    }

    public int getSongNameType() {
        return songNameType;
    }

    public int getMusicVolumeMax() {
        return musicVolumeMax;
    }

    @Override
    public ByteBuffer createBuffer() {
        // The 17 fixed bytes are 7 for status, volume, both times and the store flag, 6 for the
        // three length-plus-terminator pairs, and 4 for name type, max volume and a zero short.
        // For example, names of 2, 1 and 0 bytes give a 20-byte buffer. getBytes uses the platform
        // default charset, and all three names must be non-null or this throws
        // NullPointerException.
        final ByteBuffer buffer = ByteBuffer.allocate(17 + songName.getBytes().length + artistName.getBytes().length + editionName.getBytes().length).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) playStatus).put((byte) volume)
            .putShort(playTime).putShort(songTime).put((byte) storeFlag)
            .put((byte) songName.getBytes().length)
            .put(songName.getBytes())
            .put((byte) 0)
            .put((byte) artistName.getBytes().length)
            .put(artistName.getBytes())
            .put((byte) 0)
            .put((byte) editionName.getBytes().length)
            .put(editionName.getBytes())
            .put((byte) 0)
            .put((byte) songNameType)
            .put((byte) (musicVolumeMax))
            .putShort((short) 0);
        // The buffer is returned with its position at the end of the written bytes, since nothing
        // rewinds it here.
        return buffer;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.MUSIC_CONTROL;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }
}

/*
 * Reads a whole file into memory once, in the constructor, and exposes it along with a
 * fixed-length header slice that defaults to 120 bytes. readData sizes its buffer from available()
 * and keeps reading until read returns 0 or -1. On an exception it returns the buffer as filled so
 * far, or null if the stream could not be opened.
 */
package com.calrovia.android.ble.device.band.a5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DfuUpgradeFile {

    private static final int FILE_HEAD_LENGTH_DEFAULT = 120;

    private byte[] data;

    private int fileHeadLength;

    public DfuUpgradeFile(File file) {
        this(file, FILE_HEAD_LENGTH_DEFAULT);
    }

    public DfuUpgradeFile(File file, int length) {
        fileHeadLength = length;
        this.data = this.readData(file);
    }

    /**
     * The header array is always fileHeadLength bytes long. It is filled only when the data is
     * strictly longer than that; otherwise it stays zero-filled, so a file of exactly 120 bytes
     * gets an unfilled header.
     */
    public byte[] getFileHeader() {
        byte[] header = new byte[fileHeadLength];
        if (this.data != null && fileHeadLength < this.data.length) {
            System.arraycopy(this.data, 0, header, 0, fileHeadLength);
        }
        return header;
    }

    /**
     * Returns the internal array itself, which is null if the file could not be opened.
     */
    public byte[] getFileData() {
        return this.data;
    }

    private byte[] readData(File file) {
        byte[] buffer = null;

        FileInputStream input = null;

        try {
            input = new FileInputStream(file);
            // available() is taken as the file size, and the buffer is never grown past it.
            buffer = new byte[input.available()];
            // 读取整个文件
            int read = 0;
            int count;
            // Once the buffer is full, the requested length is 0, so read returns 0 and the loop
            // ends.
            while ((count = input.read(buffer, read, buffer.length - read)) > 0) {
                read += count;
            }

            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return buffer;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

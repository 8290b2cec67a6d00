/*
 * Builds the byte frames for an app notification in one of two forms, chosen by isGetContent. One
 * form is a single header frame with the app id, unread count, id and a short title. The other is
 * a run of blocks of up to 250 bytes that carry the title and content fields. Every frame or chunk
 * ends with a two-byte sum of the bytes before it. The id from the static counter is written into
 * every frame, so the parts of one message share it.
 */
package com.calrovia.android.ble.device.band.ancs.model;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.utils.StringUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppMessage implements ANCSMessage {
    private MessageType messageType;
    private String title;
    private String content;
    private int unreadCount;
    /**
     * With -1 the field is left out of the content blocks; any other value is the byte limit
     * passed to trimWithByteLen.
     */
    private int titleLength = -1;
    private int contentLength = -1;
    private boolean isGetContent = false;
    private boolean writeSuccess = false;
    /**
     * Taken from the static counter at construction, so the first instance gets 1; setId can
     * replace it.
     */
    private int id = ++autoId;
    private static int autoId;
    private int resendCount;

    public AppMessage() {
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setTitleLength(int titleLength) {
        this.titleLength = titleLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public void setGetContent(boolean getContent) {
        isGetContent = getContent;
    }

    public void setWriteSuccess(boolean writeSuccess) {
        this.writeSuccess = writeSuccess;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }


    @Override
    public byte[] serialize() {

        ByteBuffer buffer;
        if (!isGetContent) {
            // Layout: 04 00, app id (2), unread count (1, low 8 bits only), id (4), title length
            // (2), title, checksum (2). The 11 fixed bytes plus the 2 checksum bytes give the 13
            // in the allocation.
            byte[] titleData = StringUtils.trimWithByteLen(title, 32).getBytes();
            buffer = ByteBuffer.allocate(13 + titleData.length);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 0x04);
            buffer.put((byte) 0x00);
            buffer.putShort((short) messageType.getAppId());
            buffer.put((byte) unreadCount);

            buffer.putInt(id);
            buffer.putShort((short) (titleData.length));
            buffer.put(titleData);

            int sum = calBytesSum(buffer);
            buffer.put(ByteBuffer.allocate(2).putShort((short) sum).array());

        } else {
            buffer = createContent();
            ((Buffer) buffer).flip();
        }

        return buffer.array();
    }

    private ByteBuffer createContent() {
        String content=this.content;
        String title=this.title;
        byte[] titleBytes = null;
        byte[] contentBytes =null;
        if (titleLength!=-1){
            titleBytes = StringUtils.trimWithByteLen(title, titleLength).getBytes();
            // A title that trims to nothing is sent as one space, so the field is never empty.
            if (titleBytes.length==0){
                titleBytes=" ".getBytes();
            }
        }

        if (contentLength!=-1){
            content= StringUtils.trimWithByteLen(content, contentLength);
            contentBytes=content.getBytes();
            if (contentBytes==null||contentBytes.length==0){
                contentBytes=" ".getBytes();
            }
        }

        // If neither length was set, both blocks are skipped and serialize returns an empty array.
        List<ByteBuffer> list = new ArrayList<>();
        // block type 2 carries the title, type 3 the content
        createBlock(list, (byte) 2, titleBytes);
        createBlock(list, (byte) 3, contentBytes);

        ByteBuffer merged = ByteBuffer.allocate(250 * list.size() + list.size());
        Stream.of(list).forEach(byteBuffer -> {

            ((Buffer) byteBuffer).flip();
            // One byte longer than the block's data, so a zero byte follows each block: a block
            // filled to position 76 is emitted as 77 bytes.
            byte[] block = new byte[byteBuffer.limit() + 1];
            byteBuffer.get(block, 0, block.length - 1);
            merged.put(block);

        });


        ((Buffer) merged).flip();
        byte[] b = new byte[merged.limit()];
        merged.get(b, 0, b.length);
        return ByteBuffer.wrap(b);
    }

    private void createBlock(List<ByteBuffer> blocks, byte type, byte[] contentBuffer) {
        if (contentBuffer == null) {
            return;
        }
        int start = 0;
        int maxPosition = 248;
        int length = contentBuffer.length;

        while (start < length) {
            ByteBuffer dataBuffer = null;
            if (!blocks.isEmpty()) {
                dataBuffer = blocks.get(blocks.size() - 1);
            }
            // A block is full when a field header and one byte no longer fit before 248, the
            // checksum after each chunk counted. Otherwise the next field or chunk continues in
            // the same block.
            if (dataBuffer == null || dataBuffer.position() + 3 >= maxPosition) {
                // Block header: C1 04, then the id (4), the total block count at offset 6 and this
                // block's 1-based index at offset 7. Fields start at offset 8.
                dataBuffer = ByteBuffer.allocate(250);
                dataBuffer.put((byte) 0xC1);
                dataBuffer.put((byte) 0x04);
                dataBuffer.putInt(id);
                // skip the total block count byte, filled in below
                ((Buffer) dataBuffer).position(dataBuffer.position() + 1);
                blocks.add(dataBuffer);
                dataBuffer.put((byte) blocks.size());
            }

            // The length written is the size of the whole field, repeated in every chunk, not the
            // size of the chunk.
            dataBuffer.put(type).putShort((short) length);
            // Example: a 300-byte field in a fresh block starts its data at 11 and takes 237 bytes
            // to reach 248, and the checksum ends the block at 250. The next block carries the
            // other 63 bytes and ends at 76.
            int end = Math.min(maxPosition - dataBuffer.position(), length - start) + start;
            dataBuffer.put(Arrays.copyOfRange(contentBuffer, start, end));
            start = end;
            // After each chunk, the count byte at offset 6 of every block is set to the current
            // number of blocks, and each block's position is put back.
            Stream.of(blocks).forEach(block -> {
                int position = block.position();
                ((Buffer) block).position(6);
                block.put((byte) blocks.size());
                ((Buffer) block).position(position);
            });
            // Sum of every byte in the block so far, including earlier checksums.
            dataBuffer.putShort((short) calBytesSum(dataBuffer));


        }
    }

    /**
     * Adds bytes as unsigned values from index 0 up to the current position. It then sets the
     * limit back to capacity and leaves the position at the old end, so writing can go on after
     * the sum.
     */
    private int calBytesSum(ByteBuffer buffer) {
        int sum = 0;
        ((Buffer) buffer).flip();
        while (buffer.hasRemaining()) {
            sum += buffer.get() & 0xFF;
        }
        ((Buffer) buffer).limit(buffer.capacity());
        return sum;
    }


    public int getId() {
        return id;
    }

    public int getResendCount() {
        return resendCount;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return "AppMessage{" +
                "id=" + id +
                ", messageType=" + messageType +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", unreadCount=" + unreadCount +
                '}';
    }
}

/*
 * Sends the band's display language as a NUL-terminated code string for the PUSH_LANGUAGE command.
 * The language comes from a fixed enum whose constants carry their code text. defaultValue selects
 * the mainland Chinese code, and equality depends only on the constant command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 语言设置
 */
public class Language extends AbstractConfig {

    private LanguageCode languageCode;

    public void setLanguageCode(LanguageCode languageCode) {
        this.languageCode = languageCode;
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    @Override
    public ByteBuffer createBuffer() {
        // languageCode must be set first because it is dereferenced here; the appended NUL ends
        // the string on the wire.
        String temp = languageCode.getCode() + "\0";
        // The size is four bytes more than the encoded string, and only the string is written, so
        // the last four bytes stay zero: "en" plus NUL takes 3 bytes in a 7-byte buffer. On
        // Android's UTF-8 default charset, these ASCII codes take one byte per character.
        int size = 2 + 2 + temp.getBytes().length;
        return ByteBuffer.allocate(size).put(temp.getBytes());
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        this.languageCode = LanguageCode.CHINESE_CN;
        return Lists.newArrayList(this);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_LANGUAGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Language that = (Language) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    /**
     * 语言
     */
    public enum LanguageCode {
        /**
         * 中文-中国大陆
         */
        CHINESE_CN("zh-CN"),
        /**
         * 中文-中国台湾
         */
        CHINESE_TW("zh-TW"),
        /**
         * 英语
         */
        ENGLISH("en"),
        /**
         * 日语
         */
        JAPANESE("ja"),
        /**
         * 韩语
         */
        KOREAN("ko"),
        /**
         * 法语
         */
        FRENCH("fr");

        private String code;

        LanguageCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}

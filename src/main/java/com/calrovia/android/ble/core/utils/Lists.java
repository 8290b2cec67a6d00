package com.calrovia.android.ble.core.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists 工具类
 *
 */
public class Lists {

    /**
     * 构建数组列表
     *
     * @param items 初始元素
     * @param <T>   元素类型
     * @return 数组列表
     */
    public static <T> ArrayList<T> newArrayList(T... items) {
        // Copied into a new ArrayList so the result can grow, unlike Arrays.asList.
        return new ArrayList<>(Arrays.asList(items));
    }
}

package com.java.wifiquicktrans;

import java.util.ArrayList;

/**
 * 文件描述
 */
public class FileDescription {

    /**
     * 文件名
     */
    public final ArrayList<String> fileName = new ArrayList<>();

    /**
     * 文件类型
     */
    public final ArrayList<String> fileType = new ArrayList<>();

    /**
     * 文件长度
     */
    public final ArrayList<Long> fileSize = new ArrayList<>();

    /**
     * 文件路径
     */
    public final ArrayList<String> filePath = new ArrayList<>();

    /**
     * 文件个数
     */
    public int fileCount;
}

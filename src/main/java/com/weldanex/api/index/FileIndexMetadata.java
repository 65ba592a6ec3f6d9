package com.weldanex.api.index;

/**
 * 文件索引元数据基类
 */
public class FileIndexMetadata {
}

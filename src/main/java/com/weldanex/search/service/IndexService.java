package com.weldanex.search.service;

/**
 * Lifecycle operations on the Elasticsearch index used by search.
 */
public interface IndexService {

    /**
     * 初始化 Elasticsearch 索引
     */
    void initIndex();

    /**
     * 检查 Elasticsearch 索引是否存在
     */
    boolean existsIndex();

    /**
     * 删除 Elasticsearch 索引
     */
    void deleteIndex();

    /**
     * 刷新 Elasticsearch 索引，使已写入的更改可被检索
     */
    void refreshIndex();
}

package com.weldanex.search.service;

import com.weldanex.search.dto.SearchReqDTO;
import com.weldanex.search.dto.SearchResultVO;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 医学文档搜索服务接口
 * 定义了对文档的检索、索引同步及远程查看能力
 */
public interface DocSearchService {

    /**
     * 执行统一检索
     * 
     * @param req      检索请求参数，包含查询词、过滤条件等
     * @param userId   当前操作人ID
     * @return 检索结果视图对象
     */
    SearchResultVO search(SearchReqDTO req, String userId);

    /**
     * 数据同步操作
     * 将数据变更（新增或更新）同步至搜索引擎
     * 
     * @param docId 文档唯一标识（同时也是索引ID）
     * @param data  待索引的文档数据
     */
    void syncDocument(String docId, Object data);

    /**
     * 删除索引中的文档记录
     * 
     * @param docId 文档唯一标识
     */
    void deleteDocument(String docId);

    /**
     * 异地文档流式查看
     * 
     * @param docId        文档ID
     * @param userId       调阅用户ID
     * @param httpResponse HTTP响应对象，用于设置响应头并写入数据流
     * @return 流式响应体
     */
    StreamingResponseBody viewForeignDocument(String docId, String userId, HttpServletResponse httpResponse);
}

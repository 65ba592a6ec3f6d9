/*
 * Produces Elasticsearch highlight settings using the Java client's builder types.
 * buildDefaultHighlight and buildFromConfig return a per-field HighlightField with unified
 * highlighting, mark tags, 5 fragments and 150 characters, unless a HighlightConfig overrides
 * them. buildFullHighlight returns a whole Highlight over a list of fields, or null when the
 * request needs no highlighting. No state is kept between calls.
 */
package com.weldanex.search.service;

import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.HighlightField;
import co.elastic.clients.elasticsearch.core.search.HighlighterType;

import com.weldanex.search.dto.HighlightConfig;
import com.weldanex.search.dto.SearchReqDTOV2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 高亮配置构建器
 * 
 * <h3>功能说明</h3>
 * 统一管理 ES 高亮配置的构建逻辑，支持默认使用和自定义配置两种模式。
 * 
 * <h3>使用场景</h3>
 * <ul>
 *   <li>用户未传高亮配置时：使用默认配置（mark标签、5片段、unified类型）</li>
 *   <li>用户传了高亮配置时：按用户配置构建（片段数、片段长度、标签、字段）</li>
 *   <li>无需高亮时：返回 null</li>
 * </ul>
 * 
 */
@Component
public class HighlightBuilder {

    private static final Logger log = LoggerFactory.getLogger(HighlightBuilder.class);

    /** 默认高亮片段数 */
    private static final int DEFAULT_FRAGMENTS = 5;

    /** 默认高亮片段长度 */
    private static final int DEFAULT_FRAGMENT_SIZE = 150;

    /**
     * 构建默认高亮配置
     * <p>mark标签、5个片段、unified类型</p>
     * 
     * @return 高亮字段配置
     */
    public HighlightField buildDefaultHighlight() {
        log.debug("[HighlightBuilder] 使用默认高亮配置");
        return HighlightField.of(hf -> hf
                .numberOfFragments(DEFAULT_FRAGMENTS)
                .fragmentSize(DEFAULT_FRAGMENT_SIZE)
                .preTags("<mark>")
                .postTags("</mark>")
                .type(HighlighterType.Unified));
    }

    /**
     * 基于用户配置构建高亮
     * <p>根据用户传入的 HighlightConfig 构建高亮配置，未指定的字段使用默认值</p>
     * 
     * @param config 用户高亮配置（可为 null）
     * @return 高亮字段配置
     */
    public HighlightField buildFromConfig(HighlightConfig config) {
        // A null config gives exactly the default settings.
        if (config == null) {
            return buildDefaultHighlight();
        }

        // 应用用户自定义配置，未指定的使用默认值
        int fragments = (config.getNumberOfFragments() > 0) ? config.getNumberOfFragments() : DEFAULT_FRAGMENTS;
        // Zero or negative numbers count as unset; for example, numberOfFragments 0 and
        // fragmentSize -1 give 5 fragments of 150. Tags fall back only when null, so any non-null
        // tag is used as given.
        int fragSize = (config.getFragmentSize() > 0) ? config.getFragmentSize() : DEFAULT_FRAGMENT_SIZE;
        String preTag = (config.getPreTag() != null) ? config.getPreTag() : "<mark>";
        String postTag = (config.getPostTag() != null) ? config.getPostTag() : "</mark>";

        log.debug("[HighlightBuilder] 自定义高亮配置: fragments={}, size={}, tags=[{},{}]",
                fragments, fragSize, preTag, postTag);

        return HighlightField.of(hf -> hf
                .numberOfFragments(fragments)
                .fragmentSize(fragSize)
                .preTags(preTag)
                .postTags(postTag)
                .type(HighlighterType.Unified));
    }

    /**
     * 构建完整高亮请求（多字段支持）
     * <p>返回完整的 Highlight 对象</p>
     * 
     * @param req 检索请求
     * @return Highlight 对象，若禁用高亮则返回 null
     */
    public Highlight buildFullHighlight(SearchReqDTOV2 req) {
        // needHighlight alone decides; when it returns false, the config is never read.
        if (!req.needHighlight()) {
            return null;
        }

        HighlightConfig config = req.getHighlight();
        // The request's field list is used only when it is non-null and non-empty; otherwise the
        // six default fields apply.
        List<String> fields = (config != null && config.getFields() != null && !config.getFields().isEmpty())
                ? config.getFields()
                : getDefaultHighlightFields();

        log.debug("[HighlightBuilder] 构建完整高亮请求: fieldCount={}", fields.size());

        Highlight.Builder builder = new Highlight.Builder();
        // With requireFieldMatch off, each listed field is highlighted for the query terms even
        // when the query matched a different field.
        builder.requireFieldMatch(false);
        // Fragment size is a fixed 200 here, and the config's fragment count and fragment size are
        // not read in this path; only tags and fields come from it.
        builder.fragmentSize(200);

        // 应用自定义标签，未指定时使用默认 mark 标签
        String preTag = (config != null && config.getPreTag() != null) ? config.getPreTag() : "<mark>";
        String postTag = (config != null && config.getPostTag() != null) ? config.getPostTag() : "</mark>";
        builder.preTags(preTag);
        builder.postTags(postTag);

        // 添加高亮字段配置
        for (String field : fields) {
            // Each field gets an empty HighlightField, so it inherits the top-level tags and
            // fragment size.
            builder.fields(field, HighlightField.of(hf -> hf));
        }

        return builder.build();
    }

    /**
     * 获取默认高亮字段列表
     * 
     * @return 字段列表
     */
    private List<String> getDefaultHighlightFields() {
        // pages.content is the dotted path to the page text inside the pages list written at
        // indexing time.
        return List.of(
                "docTitle",
                "orgName",
                "patientName",
                "creatorName",
                "creatorDeptName",
                "pages.content");
    }
}

/*
 * Turns a search request's aggregation settings into Elasticsearch Java client Aggregation
 * objects, and turns the returned Aggregate map back into lists of AggBucket. buildAggregation is
 * called before the search and parseAggregationResult after it, with the same SearchReqDTOV2,
 * because both sides derive each aggregation name the same way: field plus "_agg" for aggFields,
 * and the config name or field_type for aggConfigs. Building dispatches on the config type string
 * to one builder per kind, and buildSubAggMap recurses through buildSingleAggregation for child
 * aggregations; parsing dispatches on the same strings through parseAggByType. The static
 * AGG_FIELD_CONFIGS table is shared by both modes: it limits which simple fields are accepted and
 * renames request fields to ES fields in resolveFieldName. Errors while reading a result are
 * logged and give an empty list for that aggregation.
 */
package com.weldanex.search.service;

import cn.hutool.core.util.StrUtil;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.CalendarInterval;
import co.elastic.clients.elasticsearch._types.aggregations.DateHistogramBucket;
import co.elastic.clients.elasticsearch._types.aggregations.NestedAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.RangeBucket;
import co.elastic.clients.elasticsearch._types.aggregations.StatsAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.StringTermsAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.StringTermsBucket;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.SourceFilter;
import co.elastic.clients.json.JsonData;

import com.weldanex.search.dto.AggBucket;
import com.weldanex.search.dto.AggConfig;
import com.weldanex.search.dto.FilterCondition;
import com.weldanex.search.dto.SearchReqDTOV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 聚合构建与解析服务
 * 
 * 使用 ES Java Client 的 Lambda 模式构建聚合请求，
 * 以及解析 Aggregate/Bucket 类型的聚合结果。
 * 
 * @see AggBucket 聚合通用返回对象
 * @see SearchReqDTOV2 搜索请求参数
 */
@Slf4j
@Component
public class AggregationBuilder {

    /**
     * 聚合字段配置（ES字段名 + 默认bucket size）
     * 
     * @param fieldName   ES字段名
     * @param size        默认返回桶数量
     * @param description 字段描述
     */
    public record AggFieldConfig(String fieldName, int size, String description) {
    }

    /** 聚合字段名称 -> ES聚合配置映射 */
    private static final Map<String, AggFieldConfig> AGG_FIELD_CONFIGS = new HashMap<>();

    static {
        // Keys are the names accepted in aggFields and looked up by resolveFieldName; values give
        // the ES field and the bucket size used in simple mode, e.g. "docType" builds a terms
        // aggregation on docType with at most 20 buckets. Advanced terms aggregations ignore this
        // size and use their own default of 10.
        AGG_FIELD_CONFIGS.put("docType", new AggFieldConfig("docType", 20, "文档类型"));
        AGG_FIELD_CONFIGS.put("visitType", new AggFieldConfig("visitType", 10, "就诊类型"));
        AGG_FIELD_CONFIGS.put("creatorDeptName", new AggFieldConfig("creatorDeptName", 15, "科室"));
        AGG_FIELD_CONFIGS.put("diagnosisCode", new AggFieldConfig("diagnosisCode", 30, "诊断编码"));
        // Text fields are grouped through their .keyword subfield, since terms aggregations work
        // on keyword values; a request for "diagnosisName" therefore groups on
        // diagnosisName.keyword.
        AGG_FIELD_CONFIGS.put("diagnosisName", new AggFieldConfig("diagnosisName.keyword", 20, "诊断名称"));
        AGG_FIELD_CONFIGS.put("genderCode", new AggFieldConfig("genderCode", 5, "性别"));
        AGG_FIELD_CONFIGS.put("docCategory", new AggFieldConfig("docCategory", 10, "文档分类"));
        AGG_FIELD_CONFIGS.put("isForeign", new AggFieldConfig("isForeign", 5, "是否外院"));
        AGG_FIELD_CONFIGS.put("creatorName", new AggFieldConfig("creatorName", 15, "创建者"));
        AGG_FIELD_CONFIGS.put("orgId", new AggFieldConfig("orgId", 20, "机构"));
        AGG_FIELD_CONFIGS.put("sourceFormat", new AggFieldConfig("sourceFormat", 10, "源格式"));
        AGG_FIELD_CONFIGS.put("patientName", new AggFieldConfig("patientName.keyword", 10, "患者姓名"));
        AGG_FIELD_CONFIGS.put("docTitle", new AggFieldConfig("docTitle.keyword", 10, "文档名称"));
    }

    /**
     * 特殊聚合字段的字段名->处理函数映射
     */
    private static final Map<String, Function<List<String>, Map<String, String>>> AGG_FIELD_HANDLERS = new HashMap<>();

    static {
        // patientId 的处理函数目前仅为占位，返回 null
        AGG_FIELD_HANDLERS.put("patientId", keys -> null);
    }

    /**
     * 构建 ES 聚合请求
     * 
     * 支持两种聚合配置方式：
     * <ul>
     * <li>简单模式（aggFields）：基于预定义 AGG_FIELD_CONFIGS 配置构建词条聚合</li>
     * <li>高级模式（aggConfigs）：根据 AggConfig 构建复杂聚合</li>
     * </ul>
     * 
     * @param req 搜索请求参数
     * @return ES 聚合 Map，结构为 { "agg_name" → Aggregation }
     */
    public Map<String, Aggregation> buildAggregation(
            SearchReqDTOV2 req) {
        // 不需要聚合时返回 null
        if (!req.needAggregations()) {
            // Null, not an empty map, signals no aggregations, matching the null returned below
            // when nothing could be built.
            return null;
        }

        // Insertion order is kept, so simple aggregations come before advanced ones and each group
        // follows request order; a later entry with the same name replaces an earlier one.
        Map<String, Aggregation> aggregationMap = new LinkedHashMap<>();

        // ========== 1. 简单聚合（aggFields 模式）==========
        // 根据 aggFields 列表中的每个字段，构建对应的词条聚合
        if (req.getAggFields() != null && !req.getAggFields().isEmpty()) {
            // Both modes may be used in one request; their entries share this one map.
            buildSimpleAggregations(req.getAggFields(), aggregationMap);
        }

        // ========== 2. 高级聚合（aggConfigs 模式）==========
        // 根据 aggConfigs 配置构建支持嵌套、范围、日期、统计等高级聚合
        if (req.hasAggConfigs()) {
            buildAdvancedAggregations(req.getAggConfigs(), aggregationMap);
        }

        log.debug("[AggregationBuilder] 构建聚合请求完成: aggCount={}", aggregationMap.size());
        // If every field was unknown and every config failed to build, the map is empty and null
        // is returned, e.g. aggFields ["foo"] alone gives null.
        return aggregationMap.isEmpty() ? null : aggregationMap;
    }

    /**
     * 构建简单聚合（基于预定义字段配置的词条聚合）
     * 
     * <p>
     * 根据 aggFields 中指定的字段名称，
     * 从 AGG_FIELD_CONFIGS 中查找对应的 ES 字段名和默认 bucket size，
     * 构建 Terms Aggregation。
     * </p>
     * 
     * @param aggFields    简单聚合字段名称列表
     * @param aggregationMap 输出映射（聚合名称 → ES聚合对象）
     */
    private void buildSimpleAggregations(List<String> aggFields,
            Map<String, Aggregation> aggregationMap) {
        // Each name is looked up in AGG_FIELD_CONFIGS, so only the keys listed in the static block
        // can produce an aggregation here.
        for (String aggField : aggFields) {
            // 第一步：从预定义映射中查找字段配置
            AggFieldConfig config = AGG_FIELD_CONFIGS.get(aggField);
            if (config == null) {
                // 不认识的字段名，输出警告后跳过
                log.warn("[AggregationBuilder] 未知的聚合字段: {}", aggField);
                // The skipped field is still listed by parseAggregationResult, where it gets an
                // empty bucket list because no aggregation was sent under its name.
                continue;
            }

            // 第二步：使用字段名+_agg作为聚合名称（与解析逻辑保持一致）
            String aggName = aggField + "_agg";

            // 第三步：构建 Terms Aggregation
            // terms.field: ES 中的实际字段名（可能带 .keyword 后缀）
            // terms.size:  最多返回的桶数量
            aggregationMap.put(aggName,
                    Aggregation.of(a -> a
                            .terms(t -> t
                                    .field(config.fieldName())
                                    .size(config.size()))));

            log.debug("[AggregationBuilder] 添加词条聚合: name={}, field={}, size={}",
                    aggName, config.fieldName(), config.size());
        }
    }

    /**
     * 构建高级聚合（基于 AggConfig 配置构建支持多种类型的聚合）
     * 
     * <p>
     * 支持以下聚合类型：
     * </p>
     * <ul>
     * <li>terms — 词条聚合（最常用）</li>
     * <li>nested — 嵌套聚合（用于处理 nested 类型字段）</li>
     * <li>range — 范围聚合（数值区间分组）</li>
     * <li>date_histogram — 日期直方图</li>
     * <li>stats — 统计聚合（min/max/avg/sum/count）</li>
     * <li>filter — 过滤聚合</li>
     * <li>top_hits — 顶部命中聚合</li>
     * </ul>
     * 
     * @param aggConfigs      高级聚合配置列表
     * @param aggregationMap 输出映射
     */
    private void buildAdvancedAggregations(List<AggConfig> aggConfigs,
            Map<String, Aggregation> aggregationMap) {
        // 遍历每个高级聚合配置，分别构建
        for (AggConfig config : aggConfigs) {
            // Naming rule shared with buildSubAggMap, parseAggregationResult and
            // parseFilterAggregate; e.g. field "visitTime", type "date_histogram" and no name give
            // "visitTime_date_histogram". Changing it in one place breaks the lookup of results.
            String aggName = StrUtil.isNotBlank(config.getName())
                    ? config.getName()
                    : config.getField() + "_" + config.getType();

            // 根据不同的聚合类型调用对应的构建方法
            Aggregation agg = buildSingleAggregation(config);
            // Configs that build to null (no type, unknown type, filter without condition) are
            // dropped here; parsing later finds nothing under their name and returns an empty
            // list.
            if (agg != null) {
                aggregationMap.put(aggName, agg);
                log.debug("[AggregationBuilder] 添加高级聚合: name={}, type={}, field={}",
                        aggName, config.getType(), config.getField());
            }
        }
    }

    /**
     * 根据聚合类型构建单个聚合
     * 
     * 支持的聚合类型：nested / terms / range / date_histogram / stats / filter / top_hits
     * 
     * @param config 聚合配置
     * @return 构建好的 ES 聚合对象，类型不支持或构建失败返回 null
     */
    private Aggregation buildSingleAggregation(AggConfig config) {
        // 空类型检查
        if (config.getType() == null) {
            // The null check must come before the switch, since switching on a null String throws.
            log.warn("[AggregationBuilder] 聚合类型为空: field={}", config.getField());
            return null;
        }

        // Matching is exact and case-sensitive, so "Terms" falls to the default branch and is
        // dropped.
        return switch (config.getType()) {
            // nested: 嵌套聚合，处理 ES 中 nested 类型字段
            case "nested" -> buildNestedAggregation(config);
            // terms: 词条聚合，按字段值分桶统计
            case "terms" -> buildTermsAggregation(config);
            // range: 范围聚合，按数值区间分桶
            case "range" -> buildRangeAggregation(config);
            // date_histogram: 日期直方图
            case "date_histogram" -> buildDateHistogramAggregation(config);
            // stats: 统计聚合，计算 min/max/avg/sum/count
            case "stats" -> buildStatsAggregation(config);
            // filter: 过滤聚合，基于条件过滤后的子聚合
            case "filter" -> buildFilterAggregation(config);
            // top_hits: 顶部命中文档
            case "top_hits" -> buildTopHitsAggregation(config);
            default -> {
                log.warn("[AggregationBuilder] 不支持的聚合类型: {}", config.getType());
                yield null;
            }
        };

    }

    /**
     * Returns the top documents of the enclosing bucket with _source cut down to the configured
     * field; size defaults to 1, so each bucket carries one sample document. The field is used as
     * given, without the alias mapping of resolveFieldName.
     */
    private Aggregation buildTopHitsAggregation(AggConfig config) {
        String field = config.getField();
        int size = config.getSize() != null ? config.getSize() : 1;
        SourceConfig sourceConfig = SourceConfig.of(
                sc -> sc.filter(SourceFilter.of(sf -> sf.includes(field))));
        return Aggregation.of(
                a -> a.topHits(t -> t.source(sourceConfig).size(size)));
    }

    /**
     * 构建嵌套聚合
     * 
     * 用于处理 ES 中 path 为 nested 类型的字段。
     * 嵌套聚合包含一层 agg 别名和子聚合。
     * 
     * <pre>
     * 生成的 DSL 示例：
     * "diagnosis_agg": {
     *   "nested": { "path": "diagnosis" },
     *   "aggs": {
     *     "agg": { "terms": { "field": "diagnosis.code" } }
     *   }
     * }
     * </pre>
     * 
     * @param config 嵌套聚合配置
     * @return 嵌套聚合
     */
    private Aggregation buildNestedAggregation(
            AggConfig config) {
        // 解析字段名（处理可能的别名）
        String field = resolveFieldName(config.getField());

        // 如果有子聚合配置，则递归构建
        if (config.hasSubAggs()) {
            // Children are keyed by their own names under the nested aggregation;
            // parseNestedAggregation reads the child named "agg", or else the first one, so a
            // nested config without children yields no buckets when parsed.
            Map<String, Aggregation> subAggMap = buildSubAggMap(
                    config.getSubAggs());
            return Aggregation.of(
                    a -> a.nested(t -> t.path(field))
                            .aggregations(subAggMap));
        }

        // 无子聚合时的简化形式
        return Aggregation.of(
                a -> a.nested(t -> t.path(field)));
    }

    /**
     * 构建词条聚合（高级模式）
     * 
     * 支持：
     * <ul>
     * <li>字段名映射（通过 AGG_FIELD_CONFIGS）</li>
     * <li>自定义 bucket size</li>
     * <li>子聚合嵌套</li>
     * </ul>
     * 
     * @param config 词条聚合配置
     * @return 词条聚合
     */
    private Aggregation buildTermsAggregation(AggConfig config) {
        // 解析字段名（通过 AGG_FIELD_CONFIGS 映射，可能带 .keyword 后缀）
        String field = resolveFieldName(config.getField());

        // 使用配置的 size 或默认值 10
        int size = config.getSize() != null ? config.getSize() : 10;

        // 存在子聚合时使用子聚合构建方式
        if (config.hasSubAggs()) {
            // Each terms bucket gets these children; parseTermsAggregate keeps only string-terms
            // and top_hits children in the bucket's subList.
            Map<String, Aggregation> subAggMap = buildSubAggMap(
                    config.getSubAggs());
            // 主聚合（term）+ 子聚合（terms/top_hits等）
            return Aggregation.of(
                    a -> a.terms(t -> t.field(field).size(size))
                            .aggregations(subAggMap));
        }

        // Example: {type:"terms", field:"diagnosisName"} without size groups on
        // diagnosisName.keyword with at most 10 buckets.
        return Aggregation.of(
                a -> a.terms(t -> t.field(field).size(size)));
    }

    /**
     * 构建范围聚合
     * 
     * 支持按数值区间对文档进行分组统计。
     * 
     * @param config 范围聚合配置
     * @return 范围聚合
     */
    private Aggregation buildRangeAggregation(AggConfig config) {
        String field = resolveFieldName(config.getField());

        // 没有范围定义时只设置字段
        if (config.getRanges() == null || config.getRanges().isEmpty()) {
            // Without range definitions only the field is set, and no subAggs are attached even if
            // configured.
            return Aggregation.of(
                    a -> a.range(r -> r.field(field)));
        }

        if (config.hasSubAggs()) {
            Map<String, Aggregation> subAggMap = buildSubAggMap(
                    config.getSubAggs());
            return Aggregation.of(
                    a -> a.range(r -> {
                        r.field(field);
                        r.format(config.getFormat());
                        // 遍历范围定义，逐个添加
                        for (AggConfig.RangeDef rangeDef : config.getRanges()) {
                            // Each ranges(...) call appends one range in list order. From and to
                            // are sent as strings, and an omitted bound leaves that side open;
                            // e.g. {to:18}, {from:18,to:60}, {from:60} cover every value, with ES
                            // counting from as inclusive and to as exclusive, so 18 lands in the
                            // middle range.
                            r.ranges(range -> {
                                // Without a key, ES names the bucket from its bounds, and
                                // parseRangeAggregate returns that name as the bucket key.
                                if (rangeDef.getKey() != null) {
                                    range.key(rangeDef.getKey());
                                }
                                if (rangeDef.getFrom() != null) {
                                    range.from(rangeDef.getFrom().toString());
                                }
                                if (rangeDef.getTo() != null) {
                                    range.to(rangeDef.getTo().toString());
                                }
                                return range;
                            });
                        }
                        return r;
                    })
                            .aggregations(subAggMap));
        }

        // 无子聚合的范围聚合
        return Aggregation.of(
                a -> a.range(r -> {
                    // Builds the same range list as the branch above but without children; bound
                    // handling has to stay identical in both branches.
                    r.field(field);
                    r.format(config.getFormat());
                    for (AggConfig.RangeDef rangeDef : config.getRanges()) {
                        r.ranges(range -> {
                            if (rangeDef.getKey() != null) {
                                range.key(rangeDef.getKey());
                            }
                            if (rangeDef.getFrom() != null) {
                                range.from(rangeDef.getFrom().toString());
                            }
                            if (rangeDef.getTo() != null) {
                                range.to(rangeDef.getTo().toString());
                            }
                            return range;
                        });
                    }
                    return r;
                }));
    }

    /**
     * 构建日期直方图聚合（date_histogram）
     * 
     * 按时间区间对文档进行分组。支持：
     * <ul>
     * <li>自定义时间间隔（1h/1d/1w/1m/1y）</li>
     * <li>自定义日期格式</li>
     * <li>子聚合嵌套</li>
     * </ul>
     * 
     * @param config 日期直方图配置
     * @return 日期直方图聚合
     */
    private Aggregation buildDateHistogramAggregation(
            AggConfig config) {
        String field = resolveFieldName(config.getField());

        // 默认按月聚合
        String interval = config.getInterval() != null ? config.getInterval() : "1M";
        // The format shapes both the request and the keyAsString that parseDateHistogramAggregate
        // returns, e.g. "2024-03-01" style keys under the default.
        String format = config.getFormat() != null ? config.getFormat() : "yyyy-MM-dd";

        if (config.hasSubAggs()) {
            Map<String, Aggregation> subAggMap = buildSubAggMap(
                    config.getSubAggs());
            // With no interval, "1M" is used; mapCalendarInterval lowercases it to "1m" and picks
            // Month.
            return Aggregation.of(
                    a -> a.dateHistogram(dh -> dh
                            .field(field)
                            .calendarInterval(mapCalendarInterval(interval))
                            .format(format)
                            // minDocCount(0) 表示即使某个时间段没有数据也返回空桶
                            .minDocCount(0))
                            .aggregations(subAggMap));
        }

        // Same field, interval, format and empty-bucket setting as above, without children.
        return Aggregation.of(
                a -> a.dateHistogram(dh -> dh
                        .field(field)
                        .calendarInterval(mapCalendarInterval(interval))
                        .format(format)
                        .minDocCount(0)));
    }

    /**
     * 构建统计聚合
     * 
     * 计算字段的 min/max/avg/sum/count 等统计指标。
     * 
     * @param config 统计聚合配置
     * @return 统计聚合
     */
    private Aggregation buildStatsAggregation(AggConfig config) {
        // Stats produces metrics only; parseStatsAggregate reads count, min, max, avg and sum and
        // does not read child results.
        String field = resolveFieldName(config.getField());

        if (config.hasSubAggs()) {
            Map<String, Aggregation> subAggMap = buildSubAggMap(
                    config.getSubAggs());
            return Aggregation.of(
                    a -> a.stats(s -> s.field(field))
                            .aggregations(subAggMap));
        }

        return Aggregation.of(
                a -> a.stats(s -> s.field(field)));
    }

    /**
     * 构建过滤聚合
     * 
     * 先按条件过滤文档，然后基于过滤后的子集进行聚合。
     * 适用于需要在分组统计前先筛选数据的场景。
     * 
     * @param config 过滤聚合配置
     * @return 过滤聚合
     */
    private Aggregation buildFilterAggregation(AggConfig config) {
        // Returning null makes buildAdvancedAggregations drop this config, so its result key later
        // holds an empty list.
        if (config.getFilter() == null) {
            log.warn("[AggregationBuilder] 过滤聚合缺少filter条件: name={}", config.getName());
            return null;
        }

        // 构建过滤查询（复用 FilterCondition 条件）
        Query filterQuery = buildFilterQuery(config.getFilter());

        // Children are computed over the filtered documents only; parseFilterAggregate appends
        // their buckets after the match_count bucket.
        if (config.hasSubAggs()) {
            Map<String, Aggregation> subAggMap = buildSubAggMap(
                    config.getSubAggs());
            return Aggregation.of(
                    a -> a.filter(filterQuery)
                            .aggregations(subAggMap));
        }

        return Aggregation.of(
                a -> a.filter(filterQuery));
    }

    /**
     * 构建子聚合映射（递归）
     * 
     * 用于嵌套聚合中处理子级聚合配置。
     * 对每个子聚合配置递归调用 buildSingleAggregation 构建。
     * 
     * @param subAggs 子聚合配置列表
     * @return 子聚合映射（聚合名称 → ES聚合对象）
     */
    @SuppressWarnings("unchecked")
    private Map<String, Aggregation> buildSubAggMap(
            List<AggConfig> subAggs) {
        // Insertion order is kept, and two children with the same derived name leave only the
        // later one.
        Map<String, Aggregation> subAggMap = new LinkedHashMap<>();

        // Recursion depth follows the nesting of subAggs in the request; each level goes back
        // through buildSingleAggregation and so through the same type dispatch.
        for (AggConfig subAgg : subAggs) {
            String subAggName = StrUtil.isNotBlank(subAgg.getName())
                    ? subAgg.getName()
                    : subAgg.getField() + "_" + subAgg.getType();

            Aggregation subAggregation = buildSingleAggregation(
                    subAgg);
            // Children that can't be built are left out, with only the warning logged in
            // buildSingleAggregation.
            if (subAggregation != null) {
                subAggMap.put(subAggName, subAggregation);
            }
        }

        return subAggMap;
    }

    /**
     * 构建过滤聚合用的查询条件
     * 
     * 复用 FilterCondition 中的 operator 逻辑。
     * <p>
     * 支持 eq / in / range 三种操作符。
     * </p>
     * 
     * @param filter 过滤条件配置
     * @return ES 查询对象
     */
    private Query buildFilterQuery(FilterCondition filter) {
        // The field goes through the same alias table, so "diagnosisName" filters on
        // diagnosisName.keyword and exact terms match.
        String field = resolveFieldName(filter.getField());
        // A missing operator means equality.
        String operator = filter.getOperator() != null ? filter.getOperator() : "eq";
        Object value = filter.getValue();

        return switch (operator) {
            // The value is compared as a string in an exact term query, e.g. 1 becomes "1".
            case "eq" -> Query.of(qb -> qb.term(t -> t.field(field).value(FieldValue.of(value.toString()))));
            case "in" -> {
                // A List value becomes a terms query matching any of its elements, e.g.
                // ["01","02"] matches either code.
                if (value instanceof List<?> list) {
                    List<FieldValue> values = list.stream()
                            .map(Object::toString)
                            .map(FieldValue::of)
                            .toList();
                    yield Query.of(qb -> qb.terms(
                            t -> t.field(field).terms(tq -> tq.value(values))));
                }
                // A non-list value under "in" is treated like "eq".
                yield Query.of(qb -> qb.term(t -> t.field(field).value(FieldValue.of(value.toString()))));
            }
            // Range ignores value and takes its bounds from params; e.g. params [{gte,18},{lt,60}]
            // gives 18 <= x < 60. Params with other operators are skipped, and bounds are sent as
            // JSON strings.
            case "range" -> Query.of(qb -> qb.range(r -> {
                r.field(field);
                // range 的上下界取自 params 子条件（gt / gte / lt / lte）
                filter.getParams().forEach(p -> {
                    switch (p.getOperator()) {
                        case "gt" -> r.gt(JsonData.of(p.getValue().toString()));
                        case "gte" -> r.gte(JsonData.of(p.getValue().toString()));
                        case "lt" -> r.lt(JsonData.of(p.getValue().toString()));
                        case "lte" -> r.lte(JsonData.of(p.getValue().toString()));
                    }
                });
                return r;
            }));
            // Any other operator string is treated as "eq".
            default -> Query.of(qb -> qb.term(t -> t.field(field).value(FieldValue.of(value.toString()))));
        };
    }

    /**
     * 解析 ES 聚合结果
     * 
     * 根据请求中聚合的类型（简单/高级），调用对应的解析方法，
     * 将 ES 原始的 aggregations 响应结构转换为统一的 AggBucket 列表。
     * <p>
     * 支持聚合结果 Map 为空的情况（返回空 Map）。
     * </p>
     * 
     * @param aggResult ES 的 aggregations 部分（可能为 null）
     * @param req       本次查询请求参数（用于确定解析逻辑）
     * @return Map&lt;聚合名称, List&lt;AggBucket&gt;&gt;
     */
    public Map<String, List<AggBucket>> parseAggregationResult(
            Map<String, Aggregate> aggResult, SearchReqDTOV2 req) {

        if (aggResult == null || aggResult.isEmpty()) {
            // Map.of() is immutable, so callers can't add entries to this empty result.
            return Map.of();
        }

        Map<String, List<AggBucket>> result = new LinkedHashMap<>();

        // ========== 1. 解析简单聚合（aggFields 模式）==========
        if (req.getAggFields() != null) {
            // Result keys are the bare field names, while lookups use the "_agg" names built in
            // buildSimpleAggregations.
            for (String aggField : req.getAggFields()) {
                // 约定：简单模式下聚合名称 = 字段名_agg
                String aggName = aggField + "_agg";
                // Every requested field gets an entry, even an unknown one, which maps to an empty
                // list.
                List<AggBucket> buckets = parseTermsAggResult(aggResult, aggName, aggField);
                result.put(aggField, buckets);
            }
        }

        // ========== 2. 解析高级聚合（aggConfigs 模式）==========
        if (req.hasAggConfigs()) {
            for (AggConfig config : req.getAggConfigs()) {
                String aggName = StrUtil.isNotBlank(config.getName())
                        ? config.getName()
                        : config.getField() + "_" + config.getType();
                // Results are stored under the name, or else the field, not under the aggregation
                // name; e.g. an unnamed date_histogram on "visitTime" is read from
                // "visitTime_date_histogram" and stored as "visitTime". Two unnamed configs on one
                // field, or a simple field and a config on it, share a key and the later one wins.
                String resultKey = StrUtil.isNotBlank(config.getName()) ? config.getName() : config.getField();
                List<AggBucket> buckets = parseAggByType(aggResult, aggName, config);
                result.put(resultKey, buckets);
            }
        }

        return result;
    }

    /**
     * 解析词条聚合结果
     * 
     * 将 ES 词条聚合响应转换为 AggBucket 列表。
     * 每个 bucket 代表一个词条值及其文档计数。
     * <p>
     * 示例 ES 响应：
     * 
     * <pre>
     * "aggregations": {
     *   "visitType_agg": {
     *     "buckets": [
     *       {"key": "门诊", "doc_count": 100},
     *       {"key": "住院", "doc_count": 50}
     *     ]
     *   }
     * }
     * </pre>
     * 转换为：[{"key":"门诊","count":100},{"key":"住院","count":50}]
     * </p>
     * 
     * @param aggResult ES 聚合响应
     * @param aggName   聚合名称
     * @param field     字段名（用于日志）
     * @return Bucket 列表
     */
    private List<AggBucket> parseTermsAggResult(Map<String, Aggregate> aggResult, String aggName, String field) {
        // An aggregation absent from the response gives an empty list rather than an error.
        Aggregate aggregate = aggResult.get(aggName);
        if (aggregate == null) {
            log.debug("[AggregationBuilder] 聚合结果为空: aggName={}", aggName);
            return List.of();
        }

        try {
            // 使用类型安全的 sterms() 方法获取词条聚合结果
            StringTermsAggregate sterms = aggregate.sterms();
            // sterms() throws when the result holds another kind, e.g. numeric terms; the catch
            // below turns that into an empty list.
            List<StringTermsBucket> buckets = sterms.buckets().array();
            List<AggBucket> bucketList = new ArrayList<>();

            if (buckets != null) {
                for (StringTermsBucket bucket : buckets) {
                    bucketList.add(AggBucket.builder()
                            .key(bucket.key().stringValue())
                            .count(bucket.docCount())
                            .build());
                }
            }

            log.debug("[AggregationBuilder] 解析词条聚合: field={}, bucketCount={}", field, bucketList.size());
            return bucketList;

        } catch (Exception e) {
            // Failing softly keeps one unreadable aggregation from failing the whole result map.
            log.error("[AggregationBuilder] 词条聚合解析异常: aggName={}", aggName, e);
            return List.of();
        }
    }

    /**
     * 解析高级聚合结果（按聚合类型分派到对应解析方法）
     * 
     * 根据 AggConfig 中声明的类型，调用对应的解析逻辑。
     * 支持 nested / terms / range / date_histogram / stats / filter / top_hits 七种。
     * 
     * @param aggResult ES 聚合响应
     * @param aggName   聚合名称
     * @param config    聚合配置
     * @return Bucket 列表
     */
    private List<AggBucket> parseAggByType(
            Map<String, Aggregate> aggResult, String aggName, AggConfig config) {
        // Looks up by the same derived name used when building, then dispatches on the same type
        // strings as buildSingleAggregation.
        Aggregate aggregate = aggResult.get(aggName);
        if (aggregate == null) {
            log.debug("[AggregationBuilder] 高级聚合结果为空: aggName={}", aggName);
            return List.of();
        }

        try {
            return switch (config.getType()) {
                case "nested" -> parseNestedAggregation(aggregate);
                case "terms" -> parseTermsAggregate(aggregate);
                case "range" -> parseRangeAggregate(aggregate);
                case "date_histogram" -> parseDateHistogramAggregate(aggregate);
                case "stats" -> parseStatsAggregate(aggregate, config);
                case "filter" -> parseFilterAggregate(aggregate, config);
                case "top_hits" -> parseTopHitsAggregate(aggregate);
                default -> List.of();
            };
        } catch (Exception e) {
            // Any exception from the type-specific parsers, including a kind mismatch, ends here
            // and yields an empty list for this aggregation only.
            log.error("[AggregationBuilder] 高级聚合解析异常: aggName={}, type={}",
                    aggName, config.getType(), e);
            return List.of();
        }
    }

    /**
     * Reads a nested aggregation's child named "agg", or when absent the first child in the map,
     * and returns its string-terms buckets; other children are ignored, and a child that is not
     * string terms throws inside parseTermsAggregate, which parseAggByType turns into an empty
     * list.
     */
    private List<AggBucket> parseNestedAggregation(Aggregate aggregate) {
        NestedAggregate nestedAggregate = aggregate.nested();
        // ========== 第一级聚合 ==========
        // nested aggregation 自身不产生 buckets，它的子聚合直接作为 nested 的 aggregations 存在
        // 所以这里直接从 nested 的 aggregations 中取名为 agg 的子聚合，没有时取第一个子聚合
        Map<String, Aggregate> aggregateMap = nestedAggregate.aggregations();
        List<AggBucket> bucketList = new ArrayList<>();
        if (aggregateMap.size() > 0) {
            // The default argument is evaluated before the lookup, so the size check above must
            // come first: on an empty map iterator().next() would throw.
            Aggregate firstAgg = aggregateMap.getOrDefault("agg", aggregateMap.values().iterator().next());
            if (firstAgg != null) {
                bucketList.addAll(parseTermsAggregate(firstAgg));
            }
        }
        return bucketList;
    }



    /**
     * 解析词条聚合结果（递归解析子聚合）
     * <p>
     * 正确解析多级嵌套 terms 聚合：
     * <ol>
     * <li>第一级：按字段分桶，获取 buckets</li>
     * <li>遍历每个 bucket，获取其 aggregations map 中的子聚合结果</li>
     * <li>子聚合为 terms 时递归调用 parseTermsAggregate，为 top_hits 时解析命中文档</li>
     * </ol>
     * </p>
     */
    private List<AggBucket> parseTermsAggregate(Aggregate aggregate) {
        // Builds a tree: each bucket has a key and doc count, and its children's buckets go into
        // subList, recursing through nested terms levels.
        List<AggBucket> bucketList = new ArrayList<>();
        List<StringTermsBucket> buckets = aggregate.sterms().buckets().array();
        if (buckets != null) {
            for (StringTermsBucket bucket : buckets) {
                AggBucket aggBucket = AggBucket.builder()
                        .key(bucket.key().stringValue())
                        .count(bucket.docCount())
                        .build();
                Map<String, Aggregate> subAggregateMap = bucket.aggregations();
                if (subAggregateMap != null && !subAggregateMap.isEmpty()) {
                    // All children of one bucket are flattened into one subList, e.g. a terms
                    // child and a top_hits child give their terms buckets followed by the hit
                    // documents, in map order.
                    List<AggBucket> subList = new ArrayList<>();
                    for (Map.Entry<String, Aggregate> entry : subAggregateMap.entrySet()) {

                        Aggregate subAggItem = entry.getValue();
                        // Children of other kinds, such as stats, are skipped and contribute
                        // nothing to subList.
                        if (subAggItem._kind() == Aggregate.Kind.Sterms) {
                            subList.addAll(parseTermsAggregate(subAggItem));
                        } else if (subAggItem._kind() == Aggregate.Kind.TopHits) {
                            subList.addAll(parseTopHitsAggregate(subAggItem));
                        }
                    }
                    aggBucket.setSubList(subList);
                }
                bucketList.add(aggBucket);
            }
        }
        return bucketList;
    }

    /**
     * Returns one AggBucket per hit carrying only the document source in data, with key and count
     * unset; hits without _source are skipped.
     */
    private List<AggBucket> parseTopHitsAggregate(Aggregate aggregate) {
        List<AggBucket> bucketList = new ArrayList<>();
        List<Hit<JsonData>> topHitsList = aggregate.topHits().hits().hits();

        for (Hit<JsonData> item : topHitsList) {
            JsonData jsonData = item.source();
            if (jsonData != null) {
                // The source JSON is deserialized into a generic Map, so nested objects arrive as
                // maps and lists.
                Map<String, Object> data = jsonData.to(Map.class);
                AggBucket bucket = new AggBucket();
                bucket.setData(data);
                bucketList.add(bucket);
            }
        }
        
        return bucketList;
    }

    /**
     * 解析范围聚合结果
     * 
     * @param aggregate ES 聚合结果对象
     * @return 范围聚合的 Bucket 列表
     */
    private List<AggBucket> parseRangeAggregate(Aggregate aggregate) {
        List<AggBucket> bucketList = new ArrayList<>();
        // The builder never asks for keyed ranges, so the response holds the array form read here.
        List<RangeBucket> buckets = aggregate.range().buckets().array();
        if (buckets != null) {
            for (RangeBucket bucket : buckets) {
                // key 为范围标识，count 为该范围内的文档数
                bucketList.add(AggBucket.builder()
                        .key(bucket.key())
                        .count(bucket.docCount())
                        .build());
            }
        }
        return bucketList;
    }

    /**
     * 解析日期直方图聚合结果
     * 
     * @param aggregate ES 聚合结果对象
     * @return 日期直方图的 Bucket 列表
     */
    private List<AggBucket> parseDateHistogramAggregate(Aggregate aggregate) {
        List<AggBucket> bucketList = new ArrayList<>();
        // Because minDocCount is 0 when building, periods without documents appear here with count
        // 0, so the list covers the whole span between the first and last bucket.
        List<DateHistogramBucket> buckets = aggregate.dateHistogram().buckets().array();
        if (buckets != null) {
            for (DateHistogramBucket bucket : buckets) {
                // key 为按 format 格式化后的日期字符串
                bucketList.add(AggBucket.builder()
                        .key(bucket.keyAsString())
                        .count(bucket.docCount())
                        .build());
            }
        }
        return bucketList;
    }

    /**
     * 解析统计聚合结果
     * 
     * 统计聚合包含 min/max/avg/sum/count 五个指标。
     * 此方法将每个统计指标拆分为独立的 Bucket。
     * 
     * @param aggregate ES 聚合结果对象
     * @param config    聚合配置
     * @return 统计指标 Bucket 列表
     */
    private List<AggBucket> parseStatsAggregate(Aggregate aggregate, AggConfig config) {
        List<AggBucket> bucketList = new ArrayList<>();
        // Five buckets are returned in the fixed order count, min, max, avg, sum, each value
        // placed in count; e.g. values 2, 4, 9 give 3, 2, 9, 5 and 15.
        StatsAggregate stats = aggregate.stats();

        // 将统计指标以独立 Bucket 的形式返回
        bucketList.add(AggBucket.builder().key("count").count(stats.count()).build());
        bucketList.add(AggBucket.builder().key("min").count(stats.min()).build());
        bucketList.add(AggBucket.builder().key("max").count(stats.max()).build());
        bucketList.add(AggBucket.builder().key("avg").count(stats.avg()).build());
        bucketList.add(AggBucket.builder().key("sum").count(stats.sum()).build());

        return bucketList;
    }

    /**
     * 解析过滤聚合结果
     * 
     * 过滤聚合的结果包含过滤后的文档数量和可选的子聚合结果。
     * 
     * @param aggregate ES 聚合结果对象
     * @param config    聚合配置
     * @return 过滤聚合的 Bucket 列表
     */
    private List<AggBucket> parseFilterAggregate(Aggregate aggregate, AggConfig config) {
        List<AggBucket> bucketList = new ArrayList<>();
        long docCount = aggregate.filter().docCount();
        // The first bucket always holds the number of documents that matched the filter.
        bucketList.add(AggBucket.builder().key("match_count").count(docCount).build());

        // 处理子聚合
        if (config.hasSubAggs()) {
            Map<String, Aggregate> subAggResults = aggregate.filter().aggregations();
            if (subAggResults != null) {
                for (AggConfig subAgg : config.getSubAggs()) {
                    String subAggName = StrUtil.isNotBlank(subAgg.getName())
                            ? subAgg.getName()
                            : subAgg.getField() + "_" + subAgg.getType();
                    // Children are found by the same naming rule used in buildSubAggMap.
                    Aggregate subAggregate = subAggResults.get(subAggName);
                    if (subAggregate != null) {
                        // Wrapping the child in a one-entry map reuses parseAggByType with its
                        // per-child error handling; the child buckets are appended flat after
                        // match_count.
                        List<AggBucket> subBuckets = parseAggByType(
                                Map.of(subAggName, subAggregate), subAggName, subAgg);
                        bucketList.addAll(subBuckets);
                    }
                }
            }
        }

        return bucketList;
    }

    /**
     * 解析字段名（自动处理别名映射）
     * 
     * 将用户请求中的字段名转换为 ES 实际的字段名（如自动处理 .keyword 后缀）。
     * 用于 AggConfig 中的 field 字段也统一通过此方法解析。
     * 
     * @param field 字段名（请求中的原始字段名）
     * @return ES 实际字段名
     */
    private String resolveFieldName(String field) {
        if (AGG_FIELD_CONFIGS.containsKey(field)) {
            // e.g. "patientName" becomes "patientName.keyword"; names not in the table, such as
            // "visitTime", pass through unchanged, and null returns null.
            return AGG_FIELD_CONFIGS.get(field).fieldName();
        }
        // 不在映射中的字段直接返回原名
        return field;
    }

    /**
     * 将日期间隔标识（不区分大小写）映射为 ES CalendarInterval 枚举
     * 
     * @param interval API 层使用的间隔标识（如 "1d", "1w", "1m"）
     * @return ES CalendarInterval 枚举值
     */
    private CalendarInterval mapCalendarInterval(String interval) {
        // Lowercasing makes "1M" and "1m" equal, so "1m" means a month and there is no minute
        // option.
        return switch (interval.toLowerCase()) {
            case "1h" -> CalendarInterval.Hour;   // 1 小时
            case "1d" -> CalendarInterval.Day;     // 1 天
            case "1w", "7d" -> CalendarInterval.Week;   // 1 周
            case "1m" -> CalendarInterval.Month;   // 1 个月
            case "1q" -> CalendarInterval.Quarter; // 1 个季度
            case "1y" -> CalendarInterval.Year;    // 1 年
            // Any other value, such as "2d" or "15m", falls back to a monthly interval.
            default -> CalendarInterval.Month;     // 默认按月
        };
    }
}

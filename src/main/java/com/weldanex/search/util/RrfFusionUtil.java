/*
 * Merges two ranked Elasticsearch hit lists into one ranking by Reciprocal Rank Fusion. fuse first
 * records one source per id, then adds 1/(k + rank) from each list to that id's total. It then
 * sorts the totals in descending order and keeps as many results as the longer input list. Results
 * are returned as FusedHit holders.
 */
package com.weldanex.search.util;

import co.elastic.clients.elasticsearch.core.search.Hit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RRF 混合检索排序融合工具类
 * 使用 Reciprocal Rank Fusion 算法融合文本检索和向量检索结果
 *
 * 核心公式 RRF(d) = Σ 1/(k + rank(d))
 */
public final class RrfFusionUtil {

    private static final Logger log = LoggerFactory.getLogger(RrfFusionUtil.class);

    private RrfFusionUtil() {}

    /**
     * RRF 融合排序
     *
     * 计算逻辑：
     * 1. 遍历文本检索结果，记录 docId -> 文本 RRF 得分
     * 2. 遍历向量检索结果，累加到同 docId 上
     * 3. 按 RRF 总分降序排序
     *
     * @param textHits 文本检索结果列表
     * @param vectorHits 向量检索结果列表
     * @param k 平滑常数
     * @param <T> 文档类型
     * @return 融合排序后的结果列表
     */
    public static <T> List<FusedHit<T>> fuse(
            List<Hit<T>> textHits,
            List<Hit<T>> vectorHits,
            int k) {

        long startTime = System.currentTimeMillis();
        log.debug("[RRF] 开始融合: textHits={}, vectorHits={}, k={}",
                textHits.size(), vectorHits.size(), k);

        // 构建 docId -> 文档内容 的映射，便于后续合并获取完整文档信息
        Map<String, T> sourceMap = new LinkedHashMap<>();
        for (Hit<T> hit : textHits) {
            if (hit.source() != null) {
                // putIfAbsent lets the text list's source win when both lists carry the same id;
                // hits without a source are still scored below.
                sourceMap.putIfAbsent(hit.id(), hit.source());
            }
        }
        for (Hit<T> hit : vectorHits) {
            if (hit.source() != null) {
                sourceMap.putIfAbsent(hit.id(), hit.source());
            }
        }

        // 记录每个文档的 RRF 得分
        Map<String, Double> scoreMap = new LinkedHashMap<>();

        // 1. 累加文本检索的 RRF 得分
        for (int i = 0; i < textHits.size(); i++) {
            String docId = textHits.get(i).id();
            // Ranks start at 0, so with k=60 the top hit gets 1/60 ≈ 0.0167 and the next 1/61.
            // With k=0 the top hit scores Infinity under double division.
            double score = 1.0 / (k + i);  // rank 0-indexed
            // Summing means an id found in both lists outranks one found in only one. The map
            // keeps first-seen order, and the stable sort leaves tied ids in that order.
            scoreMap.merge(docId, score, Double::sum);
        }

        // 2. 累加向量检索的 RRF 得分
        for (int i = 0; i < vectorHits.size(); i++) {
            String docId = vectorHits.get(i).id();
            double score = 1.0 / (k + i);
            scoreMap.merge(docId, score, Double::sum);
        }

        // 3. 结果数量上限取两路召回中较大者
        int limit = Math.max(textHits.size(), vectorHits.size());

        // 4. 按 RRF 得分降序排序
        List<FusedHit<T>> fusedResults = scoreMap.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(limit)
                .map(entry -> new FusedHit<>(
                        entry.getKey(),
                        entry.getValue(),
                        sourceMap.get(entry.getKey())))
                .collect(Collectors.toList());

        long costTime = System.currentTimeMillis() - startTime;
        log.info("[RRF] 融合完成: inputText={}, inputVector={}, output={}, cost={}ms",
                textHits.size(), vectorHits.size(), fusedResults.size(), costTime);

        // With 10 text hits and 8 vector hits covering 15 distinct ids, only the top 10 are
        // returned.
        return fusedResults;
    }

    /**
     * 融合后的文档结果
     */
    public static class FusedHit<T> {
        private final String id;
        /**
         * Sum of the reciprocal-rank terms from both lists.
         */
        private final double rrfScore;
        /**
         * Null when no hit with this id carried a source.
         */
        private final T source;

        public FusedHit(String id, double rrfScore, T source) {
            this.id = id;
            this.rrfScore = rrfScore;
            this.source = source;
        }

        public String getId() { return id; }
        public double getRrfScore() { return rrfScore; }
        public T getSource() { return source; }
    }
}

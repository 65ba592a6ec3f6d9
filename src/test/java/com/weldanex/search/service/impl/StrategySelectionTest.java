/*
 * Checks which search strategy builds the query for each mix of keyword, category and query
 * vector. Four real strategies are wrapped as Mockito spies in the listed order, and the service
 * runs searchV2. The test then requires that exactly one strategy had buildQuery called, with the
 * expected name. Per the table, keyword plus vector gives hybrid. Otherwise a category gives
 * category search, and a vector alone gives vector search. In every other case full text is used,
 * even with no keyword.
 */
package com.weldanex.search.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.SearchResponse;

import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.client.vector.EmbeddingService;
import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.SearchReqDTOV2;
import com.weldanex.search.es.EsDocMapper;
import com.weldanex.search.service.AggregationBuilder;
import com.weldanex.search.service.DataScopeCacheService;
import com.weldanex.search.service.HighlightBuilder;
import com.weldanex.search.service.IndexService;
import com.weldanex.search.strategy.SearchStrategy;
import com.weldanex.search.strategy.impl.CategorySearchStrategy;
import com.weldanex.search.strategy.impl.FullTextSearchStrategy;
import com.weldanex.search.strategy.impl.HybridSearchStrategy;
import com.weldanex.search.strategy.impl.VectorSearchStrategy;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

class StrategySelectionTest {

    /**
     * Empty unquoted CSV cells become null and surrounding spaces are trimmed, so the blank
     * columns mean no keyword or no category.
     */
    @ParameterizedTest(name = "keyword={0}, category={1}, vector={2} -> {3}")
    @CsvSource({
        "高血压,,      false, FULL_TEXT",
        ",,            true,  VECTOR",
        "高血压,,      true,  HYBRID_RRF",
        ",CLINICAL,    false, CATEGORY",
        "高血压,CLINICAL, false, CATEGORY",
        ",CLINICAL,    true,  CATEGORY",
        "高血压,CLINICAL, true,  HYBRID_RRF",
        ",,            false, FULL_TEXT",
    })
    @SuppressWarnings("unchecked")
    void firstSupportingStrategyBuildsTheQuery(String keyword, String category, boolean vector,
            String expected) throws Exception {
        EmbeddingService embedding = mock(EmbeddingService.class);
        // With embedding reported as disabled, only the vector set on the request can lead to the
        // VECTOR or HYBRID_RRF cases, which is why a keyword alone still gives FULL_TEXT.
        when(embedding.isEnabled()).thenReturn(false);
        // Spring's bean order of the program's strategy list
        List<SearchStrategy> strategies = Stream.<SearchStrategy>of(new CategorySearchStrategy(),
                        new FullTextSearchStrategy(), new HybridSearchStrategy(), new VectorSearchStrategy())
                .peek(s -> ReflectionTestUtils.setField(s, "embeddingService", embedding))
                .map(s -> spy(s))
                .toList();

        ElasticsearchClient esClient = mock(ElasticsearchClient.class);
        // Every search returns an empty response, so searchV2 completes whichever query was built.
        when(esClient.search(any(Function.class), eq(EsDocMapper.class))).thenReturn(
                SearchResponse.of(s -> s.took(0).timedOut(false)
                        .shards(sh -> sh.total(1).successful(1).failed(0))
                        .hits(h -> h.hits(List.of()))));
        DataScopeCacheService scopes = mock(DataScopeCacheService.class);
        DataScopeDTO scope = new DataScopeDTO();
        scope.setHasFullAccess(true);
        when(scopes.getDataScope("u1")).thenReturn(scope);
        DocSearchServiceImpl service = new DocSearchServiceImpl(esClient, mock(PermFeignClient.class),
                mock(IndexService.class), new RestTemplate(), scopes, strategies,
                new HighlightBuilder(), new AggregationBuilder(), mock(DocumentDetailService.class));

        SearchReqDTOV2 req = new SearchReqDTOV2();
        req.setKeyword(keyword);
        req.setSearchCategory(category);
        // Only whether a vector is present affects the choice, so two values are enough.
        req.setVector(vector ? new float[] {0.1f, 0.2f} : null);
        service.searchV2(req, "u1");

        // Each spy's recorded calls are scanned for buildQuery. containsExactly with a single name
        // shows that one strategy built the query, not merely that the expected one did.
        assertThat(strategies.stream()
                .filter(s -> mockingDetails(s).getInvocations().stream()
                        .anyMatch(i -> i.getMethod().getName().equals("buildQuery")))
                .map(SearchStrategy::getStrategyName))
                .containsExactly(expected);
    }
}

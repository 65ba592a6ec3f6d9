/*
 * Checks that the legacy search request reaches Elasticsearch through DocSearchServiceImpl. A
 * mocked client captures the request the service builds, and the test inspects its query JSON. The
 * legacy diagnosisCode and visitType fields must become term filters in the bool filter list, in
 * that order, with no should clause. As filters they narrow the results instead of only changing
 * the scoring.
 */
package com.weldanex.search.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.util.ObjectBuilder;

import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.SearchReqDTO;
import com.weldanex.search.es.EsDocMapper;
import com.weldanex.search.service.AggregationBuilder;
import com.weldanex.search.service.DataScopeCacheService;
import com.weldanex.search.service.HighlightBuilder;
import com.weldanex.search.service.IndexService;
import com.weldanex.search.strategy.impl.FullTextSearchStrategy;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

class LegacySearchConversionTest {

    @Test
    @SuppressWarnings("unchecked")
    void legacyFieldsReachElasticsearchAsAndTermFilters() throws Exception {
        ElasticsearchClient esClient = mock(ElasticsearchClient.class);
        DataScopeCacheService scopes = mock(DataScopeCacheService.class);
        DataScopeDTO scope = new DataScopeDTO();
        // The caller has full access. The exact filter array checked below shows that no scope
        // clause is added for such a caller.
        scope.setHasFullAccess(true);
        when(scopes.getDataScope("u1")).thenReturn(scope);

        AtomicReference<SearchRequest> sent = new AtomicReference<>();
        // The answer runs the service's builder function on a fresh builder and keeps the built
        // request. It then returns an empty but valid response so the search can finish.
        when(esClient.search(any(Function.class), eq(EsDocMapper.class))).thenAnswer(inv -> {
            Function<SearchRequest.Builder, ObjectBuilder<SearchRequest>> fn = inv.getArgument(0);
            sent.set(fn.apply(new SearchRequest.Builder()).build());
            return SearchResponse.of(s -> s.took(0).timedOut(false)
                    .shards(sh -> sh.total(1).successful(1).failed(0))
                    .hits(h -> h.hits(List.of())));
        });

        // The full-text strategy is the only one supplied.
        DocSearchServiceImpl service = new DocSearchServiceImpl(esClient, mock(PermFeignClient.class),
                mock(IndexService.class), new RestTemplate(), scopes, List.of(new FullTextSearchStrategy()),
                new HighlightBuilder(), new AggregationBuilder(), mock(DocumentDetailService.class));

        SearchReqDTO req = new SearchReqDTO();
        req.setDiagnosisCode("I10");
        req.setVisitType("OUTPATIENT");
        service.search(req, "u1");

        String query = sent.get().query().toString();
        // The closing bracket pins the filter list to exactly these two terms, in the order
        // diagnosisCode then visitType.
        assertThat(query).contains("\"filter\":[{\"term\":{\"diagnosisCode\":{\"value\":\"I10\"}}},"
                + "{\"term\":{\"visitType\":{\"value\":\"OUTPATIENT\"}}}]");
        // No should clause means neither field is treated as optional.
        assertThat(query).doesNotContain("should");
    }
}

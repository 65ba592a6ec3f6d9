/*
 * Tests a two-level data-scope cache. A lookup checks the in-process cache first, then Redis under
 * perm:data_scope:<userId>, then the permission service. A successful service result is written
 * back to both caches, with the configured TTL in Redis. Redis failures on read or write do not
 * stop the lookup. A failed or empty service answer gives an empty scope carrying the user id and
 * is not cached, so the next call asks the service again.
 */
package com.weldanex.search.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.common.result.Result;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.test.util.ReflectionTestUtils;

class DataScopeCacheServiceTest {

    private static final String KEY = "perm:data_scope:u1";

    private final PermFeignClient perm = mock(PermFeignClient.class);
    @SuppressWarnings("unchecked")
    private final RedisTemplate<String, DataScopeDTO> redis = mock(RedisTemplate.class);
    @SuppressWarnings("unchecked")
    private final ValueOperations<String, DataScopeDTO> ops = mock(ValueOperations.class);
    private final DataScopeCacheService service = new DataScopeCacheService(perm, redis);
    private final DataScopeDTO scope = new DataScopeDTO();

    /**
     * The configured values are set by reflection before init() runs.
     */
    DataScopeCacheServiceTest() {
        when(redis.opsForValue()).thenReturn(ops);
        ReflectionTestUtils.setField(service, "cacheTtlMinutes", 10);
        ReflectionTestUtils.setField(service, "localCacheMaxSize", 100);
        service.init();
        scope.setVisibleDeptCodes(List.of("心内科"));
    }

    /**
     * An empty scope has no departments, no granted documents and no full access.
     */
    private static void assertEmpty(DataScopeDTO s) {
        assertThat(s.getVisibleDeptCodes()).isEmpty();
        assertThat(s.getGrantedDocIds()).isEmpty();
        assertThat(s.isHasFullAccess()).isFalse();
    }

    @Test
    void blankUserIdGivesEmptyScopeWithoutLookups() {
        // Null and whitespace-only ids return at once, before any Redis or service call.
        assertEmpty(service.getDataScope(null));
        assertEmpty(service.getDataScope("  "));
        verifyNoInteractions(redis, perm);
    }

    @Test
    void rpcResultIsCachedLocallyAndInRedisEvenWhenRedisFails() {
        // Both the Redis read and the Redis write throw, yet the service result must still be
        // returned.
        when(ops.get(KEY)).thenThrow(new RedisConnectionFailureException("down"));
        doThrow(new RedisConnectionFailureException("down")).when(ops).set(any(), any(), any(Duration.class));
        when(perm.getDataScope("u1")).thenReturn(Result.success(scope));

        assertThat(service.getDataScope("u1")).isSameAs(scope);
        // The second call is served from the local cache, so the Redis read and the service call
        // each happen once.
        assertThat(service.getDataScope("u1")).isSameAs(scope);

        verify(ops).get(KEY);
        // The write is still attempted, with a 10-minute TTL taken from cacheTtlMinutes.
        verify(ops).set(KEY, scope, Duration.ofMinutes(10));
        verify(perm).getDataScope("u1");
    }

    @Test
    void redisHitFillsLocalCacheWithoutRpc() {
        // On a Redis hit the first call reads Redis, and the second is served locally.
        when(ops.get(KEY)).thenReturn(scope);

        assertThat(service.getDataScope("u1")).isSameAs(scope);
        assertThat(service.getDataScope("u1")).isSameAs(scope);

        verify(ops).get(KEY);
        verifyNoInteractions(perm);
    }

    @Test
    void failedLookupsGiveEmptyScopeAndAreNotCached() {
        // Three calls fail in turn: an error code of 500, a success carrying null data, and a
        // thrown exception.
        when(perm.getDataScope("u1")).thenReturn(Result.fail(500, "权限服务异常"))
                .thenReturn(Result.success(null))
                .thenThrow(new IllegalStateException("timeout"));

        for (int i = 0; i < 3; i++) {
            DataScopeDTO result = service.getDataScope("u1");
            assertEmpty(result);
            // Even an empty scope carries the requested user id.
            assertThat(result.getUserId()).isEqualTo("u1");
        }

        // Three service calls show that none of the empty results was kept in the local cache.
        verify(perm, times(3)).getDataScope("u1");
        verify(ops, never()).set(anyString(), any(), any(Duration.class));
    }
}

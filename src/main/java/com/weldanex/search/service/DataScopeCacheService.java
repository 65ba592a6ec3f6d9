/*
 * Resolves a user's data-access scope through a read-through chain. It checks an in-process
 * Caffeine cache first, then Redis under the key prefix plus userId, then the permission service
 * over Feign. A remote result fills both caches with the same configured TTL, and a Redis hit
 * refills the local cache. When every source fails, a fresh scope with no access is returned and
 * nothing is cached. Eviction clears this instance's local cache plus the shared Redis keys.
 */
package com.weldanex.search.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.common.result.Result;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Service;

/**
 * 数据范围缓存服务（两级缓存）
 * 
 * 核心原则：
 * 1. 缓存优先：先查本地缓存 → Redis缓存 → RPC调用
 * 2. 短TTL：默认10分钟，确保数据变更快速生效
 * 3. 主动失效：支持手动清除指定用户缓存
 * 
 * 缓存架构：
 * L1 (本地缓存): Caffeine - 进程内
 * L2 (分布式缓存): Redis - 跨实例共享
 */
@Service
public class DataScopeCacheService {
    
    private static final Logger log = LoggerFactory.getLogger(DataScopeCacheService.class);
    
    /**
     * This prefix is shared by reads, single eviction and the evictAll SCAN pattern, so every key
     * written here matches that pattern.
     */
    private static final String CACHE_KEY_PREFIX = "perm:data_scope:";
    
    /**
     * One TTL drives both the Caffeine expiry and the Redis expiry.
     */
    @Value("${search.cache.data-scope-ttl-minutes:10}")
    private int cacheTtlMinutes;
    
    /**
     * Caps how many users are held locally; Caffeine evicts entries beyond this size.
     */
    @Value("${search.cache.local-max-size:1000}")
    private int localCacheMaxSize;
    
    private final PermFeignClient permClient;
    private final RedisTemplate<String, DataScopeDTO> redisTemplate;
    
    /** L1 本地缓存 */
    private Cache<String, DataScopeDTO> localCache;
    
    @Autowired
    public DataScopeCacheService(
            PermFeignClient permClient,
            RedisTemplate<String, DataScopeDTO> redisTemplate) {
        this.permClient = permClient;
        this.redisTemplate = redisTemplate;
    }
    
    @PostConstruct
    public void init() {
        // Expiry counts from each write, so a local entry refilled from Redis lives a full TTL
        // from that refill. With 10 minutes, a Redis entry written at minute 0 and first read here
        // at minute 9 can be served locally until minute 19.
        this.localCache = Caffeine.newBuilder()
                .maximumSize(localCacheMaxSize)
                // 短TTL（默认10分钟），数据变更快速生效
                .expireAfterWrite(cacheTtlMinutes, TimeUnit.MINUTES)
                .recordStats()  // 开启统计，便于监控
                .build();
        
        log.info("[DataScopeCache] 初始化完成: localMaxSize={}, redisTTL={}min", 
                localCacheMaxSize, cacheTtlMinutes);
    }
    
    /**
     * 获取用户数据范围（两级缓存）
     * 
     * 查询顺序：本地缓存 → Redis → RPC → 空范围
     *
     * @param userId 用户ID
     * @return 数据范围DTO
     */
    public DataScopeDTO getDataScope(String userId) {
        // A blank id gets the empty scope at once, without touching either cache or the remote
        // service.
        if (userId == null || userId.isBlank()) {
            log.warn("[DataScopeCache] userId为空，返回空数据范围");
            return emptyDataScope(userId);
        }
        
        long startTime = System.currentTimeMillis();
        
        // ========== L1: 本地缓存检查 ==========
        DataScopeDTO cached = localCache.getIfPresent(userId);
        if (cached != null) {
            log.debug("[DataScopeCache] L1本地缓存命中: userId={}, cost={}ms", 
                    userId, System.currentTimeMillis() - startTime);
            return cached;
        }
        
        // ========== L2: Redis缓存检查 ==========
        String redisKey = CACHE_KEY_PREFIX + userId;
        try {
            cached = redisTemplate.opsForValue().get(redisKey);
            if (cached != null) {
                // Backfilling the local cache lets the next call on this instance skip Redis.
                localCache.put(userId, cached);
                log.debug("[DataScopeCache] L2 Redis缓存命中: userId={}, cost={}ms", 
                        userId, System.currentTimeMillis() - startTime);
                return cached;
            }
        } catch (Exception e) {
            // A Redis failure is not fatal; the lookup falls through to the remote call.
            log.warn("[DataScopeCache] Redis读取异常: userId={}, error={}", userId, e.getMessage());
        }
        
        // ========== RPC调用Perm服务 ==========
        try {
            Result<DataScopeDTO> result = permClient.getDataScope(userId);
            
            // All three checks must pass. A failed Result, or one with null data, falls through to
            // the empty scope just as an exception does.
            if (result != null && result.isSuccess() && result.getData() != null) {
                cached = result.getData();
                
                // 写入两级缓存
                localCache.put(userId, cached);
                // The local entry is already written, so a failed Redis write still leaves this
                // instance caching the scope for the TTL.
                try {
                    redisTemplate.opsForValue().set(redisKey, cached, Duration.ofMinutes(cacheTtlMinutes));
                } catch (Exception e) {
                    log.warn("[DataScopeCache] Redis写入异常: userId={}, error={}", userId, e.getMessage());
                }
                
                log.info("[DataScopeCache] RPC获取并写入缓存: userId={}, cost={}ms, hasFullAccess={}", 
                        userId, System.currentTimeMillis() - startTime, cached.isHasFullAccess());
                return cached;
            }
        } catch (Exception e) {
            log.error("[DataScopeCache] RPC调用异常: userId={}, error={}", userId, e.getMessage(), e);
        }
        
        // ========== Fallback: 返回空范围（安全侧） ==========
        log.warn("[DataScopeCache] 无法获取数据范围，使用空范围: userId={}, cost={}ms", 
                userId, System.currentTimeMillis() - startTime);
        // The fallback is not cached, so each later call for this user tries Redis and the remote
        // service again.
        return emptyDataScope(userId);
    }
    
    /**
     * 清除指定用户的缓存
     * 
     * <p>
     * 使用场景：
     * - 用户数据权限变更
     * - 手动刷新用户缓存
     * </p>
     *
     * @param userId 用户ID
     */
    public void evict(String userId) {
        if (userId == null || userId.isBlank()) {
            return;
        }
        
        // 清除本地缓存
        localCache.invalidate(userId);
        
        // 清除Redis缓存
        try {
            String redisKey = CACHE_KEY_PREFIX + userId;
            // Only this instance's local entry was cleared above. Other instances keep theirs
            // until their own TTL runs out, while the shared Redis key is removed here.
            redisTemplate.delete(redisKey);
            log.info("[DataScopeCache] 缓存已清除: userId={}", userId);
        } catch (Exception e) {
            log.warn("[DataScopeCache] Redis删除异常: userId={}, error={}", userId, e.getMessage());
        }
    }
    
    /**
     * 清除所有缓存
     * 
     * <p>
     * 使用场景：
     * - 角色权限配置变更
     * - 系统配置变更
     * </p>
     */
    public void evictAll() {
        // As with evict, only this instance's local cache is emptied.
        localCache.invalidateAll();
        
        try {
            // 批量删除Redis中的数据范围缓存
            Cursor<String> cursor = redisTemplate.scan(
                ScanOptions.scanOptions()
                    .match(CACHE_KEY_PREFIX + "*")
                    .count(1000)
                    .build()
            );
            
            // SCAN walks the keyspace in batches, with 1000 as a per-batch hint rather than a
            // limit. Each matched key is deleted by its own call, and count tallies keys visited.
            long count = 0;
            if (cursor != null) {
                // Try-with-resources closes the cursor even if a delete throws. The outer catch
                // then logs, and keys not yet reached stay in Redis.
                try (cursor) {
                    while (cursor.hasNext()) {
                        String key = cursor.next();
                        redisTemplate.delete(key);
                        count++;
                    }
                }
            }
            
            if (count > 0) {
                log.info("[DataScopeCache] 已清除全部数据范围缓存: count={}", count);
            }
        } catch (Exception e) {
            log.warn("[DataScopeCache] 批量删除Redis缓存异常", e);
        }
    }
    
    /**
     * 获取缓存统计信息
     */
    public CacheStats getStats() {
        // The Caffeine type is written fully qualified because the nested CacheStats record
        // shadows its name. The counts are recorded only because init enabled recordStats, they
        // cover this instance alone, and estimatedSize is approximate.
        com.github.benmanes.caffeine.cache.stats.CacheStats stats = localCache.stats();
        return new CacheStats(
                stats.hitCount(),
                stats.missCount(),
                stats.hitRate(),
                localCache.estimatedSize()
        );
    }
    
    private DataScopeDTO emptyDataScope(String userId) {
        // Each call builds a new scope with empty department, granted and foreign id lists and
        // hasFullAccess false.
        DataScopeDTO scope = new DataScopeDTO();
        scope.setUserId(userId);
        scope.setVisibleDeptCodes(List.of());
        scope.setGrantedDocIds(List.of());
        scope.setForeignDocIds(List.of());
        scope.setHasFullAccess(false);
        return scope;
    }
    
    /**
     * 缓存统计信息
     */
    public record CacheStats(
            long hitCount,
            long missCount,
            double hitRate,
            long estimatedSize
    ) {}
}

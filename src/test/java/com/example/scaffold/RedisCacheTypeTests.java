/*
 * Starts the context with cache.type=redis and checks that reading user 3 through CacheService
 * creates the Redis key users::3, the cache name and the id joined by two colons, and that
 * clearing the cache removes that key again.
 */
package com.example.scaffold;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.scaffold.cache.CacheService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * With cache.type=redis the "users" cache is kept in Redis.
 */
@SpringBootTest(properties = "cache.type=redis")
class RedisCacheTypeTests {

    @Autowired
    private CacheService cacheService;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    void usersCacheLandsInRedis() {
        cacheService.clearUserCache();
        cacheService.getUserById(3L);
        assertThat(redis.hasKey("users::3")).isTrue();
        cacheService.clearUserCache();
        assertThat(redis.hasKey("users::3")).isFalse();
    }
}

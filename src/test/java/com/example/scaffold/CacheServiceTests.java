/*
 * Drives CacheService through its Spring proxy against the test database and Redis. One test walks
 * the users cache: a read fills it, a direct JDBC write behind its back shows later reads are
 * cached, an update writes through, a delete evicts, and a clear lets the changed row show. The
 * other checks the string, hash, list and set helpers and the owner-checked lock, deleting its
 * keys before and after so reruns start clean.
 */
package com.example.scaffold;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.scaffold.cache.CacheService;
import com.example.scaffold.entity.User;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * CacheService through its Spring proxy, against the real H2 data and Redis.
 */
@SpringBootTest
class CacheServiceTests {

    @Autowired
    private CacheService cacheService;

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate redis;

    /**
     * Reads straight from the table, so assertions see the database and not the cache.
     */
    private String username(long id) {
        return jdbcTemplate.queryForObject("SELECT username FROM users WHERE id = ?", String.class, id);
    }

    @Test
    void usersCacheReadsThroughPutsAndEvicts() {
        Cache users = cacheManager.getCache("users");
        // Clearing first keeps earlier reads in the shared test context from affecting this run.
        cacheService.clearUserCache();

        assertThat(cacheService.getUserById(1L).getUsername()).isEqualTo("alice");
        jdbcTemplate.update("UPDATE users SET username = ? WHERE id = ?", "changed", 1L);
        // Still alice after the direct update, so this read came from the cache.
        assertThat(cacheService.getUserById(1L).getUsername()).as("served from the cache").isEqualTo("alice");

        assertThat(cacheService.getUserById(999L)).isNull();
        // A missing user gives null and leaves no entry under its key, so null results are not
        // cached.
        assertThat(users.get(999L)).isNull();

        User user = new User();
        user.setId(2L);
        user.setUsername("bobby");
        cacheService.updateUser(user);
        assertThat(username(2L)).isEqualTo("bobby");
        // isSameAs requires the cache to hold the very object that was passed to updateUser.
        assertThat(users.get(2L, User.class)).isSameAs(user);

        cacheService.deleteUser(2L);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM users WHERE id = 2", Integer.class)).isZero();
        assertThat(users.get(2L)).isNull();

        cacheService.clearUserCache();
        // Once the cache is cleared, the read goes to the table and finally sees the direct
        // change.
        assertThat(cacheService.getUserById(1L).getUsername()).isEqualTo("changed");
    }

    @Test
    void redisHelpersWriteEachTypeAndLock() {
        List<String> keys = List.of("test:string", "test:hash", "test:list", "test:set", "test:lock");
        redis.delete(keys);

        cacheService.setString("test:string", "v", 30, TimeUnit.SECONDS);
        assertThat(cacheService.getString("test:string")).isEqualTo("v");
        // getExpire reports the remaining seconds, so anything from 1 to 30 passes for a 30 second
        // TTL.
        assertThat(redis.getExpire("test:string")).isBetween(1L, 30L);

        cacheService.setHash("test:hash", "f", "hv");
        assertThat(cacheService.getHash("test:hash", "f")).isEqualTo("hv");
        assertThat(cacheService.getHash("test:hash", "missing")).isNull();

        cacheService.pushToList("test:list", "a");
        cacheService.pushToList("test:list", "b");
        assertThat(redis.opsForList().range("test:list", 0, -1)).containsExactly("a", "b");
        cacheService.addToSet("test:set", "x");
        cacheService.addToSet("test:set", "x");
        // Adding x twice still leaves a single member.
        assertThat(redis.opsForSet().members("test:set")).containsExactly("x");

        assertThat(cacheService.tryLock("test:lock", "owner", 10, TimeUnit.SECONDS)).isTrue();
        // A second owner cannot take the lock while the first holds it.
        assertThat(cacheService.tryLock("test:lock", "other", 10, TimeUnit.SECONDS)).isFalse();
        cacheService.unlock("test:lock", "owner");
        assertThat(cacheService.tryLock("test:lock", "other", 10, TimeUnit.SECONDS)).isTrue();
        // Unlocking with the wrong owner value must leave the current holder's lock in place.
        cacheService.unlock("test:lock", "owner");
        assertThat(redis.opsForValue().get("test:lock")).as("another holder's lock stays").isEqualTo("other");
        redis.delete(keys);
    }
}

package com.example.scaffold.cache;

import com.example.scaffold.entity.User;
import com.example.scaffold.mapper.UserMapper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Service;

/**
 * Spring Cache abstraction and Redis operations demonstration.
 *
 * <p>Key concepts:</p>
 * <ul>
 *   <li>@Cacheable — read-through cache (first call executes method, subsequent calls get cached result)</li>
 *   <li>@CachePut — always execute method, update cache with result</li>
 *   <li>@CacheEvict — remove cached data after update/delete</li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class CacheService {

    private static final Logger log = LoggerFactory.getLogger(CacheService.class);
    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);
    private final UserMapper userMapper;
    private final StringRedisTemplate redisTemplate;

    /**
     * Read-through cache: first call executes method and caches result, subsequent calls return cached value.
     */
    @Cacheable(value = "users", key = "#id", unless = "#result == null")
    public User getUserById(Long id) {
        // Runs only on a cache miss. Null results are not cached, so an unknown id reaches the
        // database on every call.
        log.info("🔍 [Cache] 从数据库查询用户: id={}", id);
        return userMapper.findById(id);
    }

    /**
     * Always executes method, then updates cache. Used for write-through pattern.
     */
    @CachePut(value = "users", key = "#user.id")
    public User updateUser(User user) {
        // The cache receives the argument object as passed, not a row read back from the database.
        log.info("💾 [Cache] 更新用户并刷新缓存: id={}", user.getId());
        userMapper.update(user);
        return user;
    }

    /**
     * Removes cache entry after delete.
     */
    @CacheEvict(value = "users", key = "#id")
    public void deleteUser(Long id) {
        // Eviction happens after the method returns, so if deleteById throws the cached entry
        // remains.
        log.info("🗑️ [Cache] 删除用户并清除缓存: id={}", id);
        userMapper.deleteById(id);
    }

    /**
     * Clears all cache entries in the "users" cache.
     */
    @CacheEvict(value = "users", allEntries = true)
    public void clearUserCache() {
        // The body only logs; the annotation does the eviction, and only for calls made through
        // the Spring proxy.
        log.info("🧹 [Cache] 清除所有用户缓存");
    }

    public void setString(String key, String value, long timeout, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value, timeout, unit);
        // The value is written to the log in plain text.
        log.info("📝 [Redis] SET {} = {} (TTL: {} {})", key, value, timeout, unit);
    }

    public String getString(String key) {
        String value = redisTemplate.opsForValue().get(key);
        log.info("📝 [Redis] GET {} = {}", key, value);
        return value;
    }

    public void setHash(String key, String field, String value) {
        redisTemplate.opsForHash().put(key, field, value);
        log.info("📝 [Redis] HSET {} {} = {}", key, field, value);
    }

    public String getHash(String key, String field) {
        Object value = redisTemplate.opsForHash().get(key, field);
        log.info("📝 [Redis] HGET {} {} = {}", key, field, value);
        // Hash values come back through toString; null when the key or the field is absent.
        return value != null ? value.toString() : null;
    }

    public void pushToList(String key, String value) {
        redisTemplate.opsForList().rightPush(key, value);
        log.info("📝 [Redis] RPUSH {} {}", key, value);
    }

    public void addToSet(String key, String value) {
        redisTemplate.opsForSet().add(key, value);
        log.info("📝 [Redis] SADD {} {}", key, value);
    }

    public boolean tryLock(String key, String value, long timeout, TimeUnit unit) {
        // Sets the value and expiry in one step, so a held lock always has a TTL. A null reply
        // counts as not acquired.
        Boolean success = redisTemplate.opsForValue().setIfAbsent(key, value, timeout, unit);
        log.info("🔒 [Redis] TRY_LOCK {} = {}", key, success);
        return Boolean.TRUE.equals(success);
    }

    public void unlock(String key, String value) {
        // Deletes the key only while it still holds this caller's value, in one step, so a lock
        // that expired and was taken by another caller stays with that caller.
        Long released = redisTemplate.execute(UNLOCK_SCRIPT, List.of(key), value);
        log.info("🔓 [Redis] UNLOCK {} = {}", key, released);
    }
}

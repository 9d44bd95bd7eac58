/*
 * Serves learning endpoints under /api/learning/advanced that fall into two groups. Most return
 * fixed maps describing auth schemes, Redis types, cache problems and auth trade-offs, plus the
 * active settings read from configuration. The rest call CacheService to set or read a string with
 * a TTL, or to take a lock, hold it for one second, and release it. No state is kept between
 * requests beyond what CacheService holds.
 */
package com.example.scaffold.learning;

import com.example.scaffold.cache.CacheService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 【进阶知识】认证方案对比、Redis、缓存问题
 */
@RestController
@RequestMapping("/api/learning/advanced")
public class AdvancedLearningController {

    /**
     * Logger for this controller.
     */
    private static final Logger log = LoggerFactory.getLogger(AdvancedLearningController.class);

    /**
     * Injected Redis template, held alongside the cache service.
     */
    private final StringRedisTemplate redisTemplate;

    /**
     * Performs every cache and lock call these endpoints make.
     */
    private final CacheService cacheService;

    /**
     * Falls back to "none" when auth.type is not set, so the config endpoint always has a value to
     * show.
     */
    @Value("${auth.type:none}")
    private String authType;

    /**
     * Falls back to "caffeine" when cache.type is not set.
     */
    @Value("${cache.type:caffeine}")
    private String cacheType;

    /**
     * Has no default, so the application fails to start if spring.datasource.driver-class-name is
     * missing.
     */
    @Value("${spring.datasource.driver-class-name}")
    private String dbDriver;

    // ==================== 配置信息展示 ====================

    @GetMapping("/config")
    public Map<String, Object> getConfig() {
        // Matches case-sensitive substrings in order, so "org.h2.Driver" gives H2 and
        // "com.mysql.cj.jdbc.Driver" gives MySQL. A driver matching none of them gives "Unknown".
        String dbType = dbDriver.contains("h2") ? "H2" :
                       dbDriver.contains("mysql") ? "MySQL" :
                       dbDriver.contains("postgresql") ? "PostgreSQL" : "Unknown";

        // Map.of keeps no insertion order, so the JSON key order is not fixed. It also throws on
        // null values, which the @Value defaults prevent for the two settings.
        return Map.of(
                "认证方案", Map.of(
                        "当前", authType,
                        "可选", "none | jwt | satoken",
                        "说明", Map.of(
                                "none", "无认证，开发测试用",
                                "jwt", "Spring Security + JWT，标准方案",
                                "satoken", "Sa-Token，轻量级方案"
                        )
                ),
                "缓存方案", Map.of(
                        "当前", cacheType,
                        "可选", "caffeine | redis",
                        "说明", Map.of(
                                "caffeine", "本地缓存，单机高性能",
                                "redis", "分布式缓存，支持集群"
                        )
                ),
                "数据库", Map.of(
                        "当前", dbType,
                        "可选", "H2 | MySQL | PostgreSQL",
                        "驱动", dbDriver
                )
        );
    }

    // ==================== Redis 数据类型 ====================

    @GetMapping("/redis/types")
    public Map<String, Object> redisTypes() {
        // Fixed descriptive map with nine entries, under the ten-pair limit of Map.of.
        return Map.of(
                "String", "字符串，最基本的数据类型",
                "Hash", "哈希，适合存储对象",
                "List", "列表，支持队列/栈操作",
                "Set", "集合，去重、交并差运算",
                "SortedSet", "有序集合，支持排名",
                "Bitmap", "位图，海量布尔值存储",
                "HyperLogLog", "基数统计，UV统计",
                "Geo", "地理位置，附近的人",
                "Stream", "流，消息队列"
        );
    }

    /**
     * The TTL is always taken as seconds and defaults to 60. A call with only key and value is
     * echoed back with "60秒".
     */
    @PostMapping("/redis/string")
    public Map<String, Object> redisString(
            @RequestParam String key,
            @RequestParam String value,
            @RequestParam(defaultValue = "60") long ttl) {

        // 设置值
        cacheService.setString(key, value, ttl, TimeUnit.SECONDS);

        // 返回操作信息
        return Map.of(
                "操作", "SET",
                "key", key,
                "value", value,
                "ttl", ttl + "秒"
        );
    }

    /**
     * Reads through CacheService. An absent or expired key yields null here.
     */
    @GetMapping("/redis/string")
    public Map<String, Object> getRedisString(@RequestParam String key) {
        String value = cacheService.getString(key);
        // value may be null for a missing key, which Map.of does not accept
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("操作", "GET");
        result.put("key", key);
        result.put("value", value);
        // Presence is inferred only from the value being non-null.
        result.put("存在", value != null);
        return result;
    }

    // ==================== 缓存问题 ====================

    @GetMapping("/cache/problems")
    public Map<String, Object> cacheProblems() {
        // Static explanation of penetration, breakdown and avalanche, each with problem, remedy
        // and a code hint.
        return Map.of(
                "缓存穿透", Map.of(
                        "问题", "查询不存在的数据，每次都打到数据库",
                        "解决", "布隆过滤器 | 缓存空值",
                        "代码", "@Cacheable(unless=\"#result == null\")"
                ),
                "缓存击穿", Map.of(
                        "问题", "热点key过期，大量请求打到数据库",
                        "解决", "互斥锁 | 逻辑过期",
                        "代码", "synchronized 或 Redis 分布式锁"
                ),
                "缓存雪崩", Map.of(
                        "问题", "大量key同时过期，数据库压力激增",
                        "解决", "随机过期时间 | 多级缓存",
                        "代码", "expire + random(60)"
                )
        );
    }

    /**
     * The lock lasts ttl seconds, default 10.
     */
    @PostMapping("/redis/lock")
    public Map<String, Object> distributedLock(
            @RequestParam String resource,
            @RequestParam(defaultValue = "10") long ttl) {

        // Prefixes the resource so lock keys share one namespace, e.g. resource "order1" becomes
        // "lock:order1".
        String lockKey = "lock:" + resource;
        // The owner value passed to both tryLock and unlock is the name of the handling thread.
        String lockValue = Thread.currentThread().getName();

        // Only the true branch runs the work and the unlock.
        boolean locked = cacheService.tryLock(lockKey, lockValue, ttl, TimeUnit.SECONDS);

        if (locked) {
            // The one-second sleep keeps the lock held while the simulated work runs.
            try {
                // 模拟业务操作
                Thread.sleep(1000);
                return Map.of(
                        "success", true,
                        "message", "获取锁成功，执行业务操作",
                        "resource", resource,
                        "lockKey", lockKey
                );
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
                return Map.of("success", false, "error", "业务中断");
            } finally {
                // Runs after the return map is built, on both the success and the interrupted
                // path. A request that failed to lock never reaches it.
                cacheService.unlock(lockKey, lockValue);
            }
        } else {
            // Returned when tryLock reports false; nothing is released.
            return Map.of(
                    "success", false,
                    "message", "获取锁失败，资源被占用",
                    "resource", resource
            );
        }
    }

    @GetMapping("/auth/compare")
    public Map<String, Object> authCompare() {
        // Static comparison of the two auth options plus selection advice.
        return Map.of(
                "Spring Security + JWT", Map.of(
                        "优点", "标准方案、生态完善、社区活跃",
                        "缺点", "配置复杂、学习曲线陡、代码量大",
                        "适用", "大型项目、企业级应用",
                        "复杂度", "⭐⭐⭐⭐⭐"
                ),
                "Sa-Token", Map.of(
                        "优点", "轻量级、API简洁、功能丰富、文档友好",
                        "缺点", "相对较新、生态不如Spring Security",
                        "适用", "中小型项目、快速开发",
                        "复杂度", "⭐⭐"
                ),
                "选择建议", Map.of(
                        "快速开发", "Sa-Token",
                        "企业级", "Spring Security",
                        "学习成本", "Sa-Token 更低",
                        "扩展性", "Spring Security 更强"
                )
        );
    }

    /**
     * Constructor injection of both collaborators.
     */
    public AdvancedLearningController(final StringRedisTemplate redisTemplate, final CacheService cacheService) {
        this.redisTemplate = redisTemplate;
        this.cacheService = cacheService;
    }
}

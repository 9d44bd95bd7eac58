/*
 * Calls the running application's HTTP endpoints on a random port, with the real H2 data and
 * Redis, and checks their JSON bodies, where /api/profile reports the learn profile with no auth.
 * Bodies are read as untyped maps, so JSON numbers arrive as Integer and counts are compared as
 * ints. Separate tests cover the verification endpoints plus aspect logging captured from standard
 * output, IoC inspection and bean lifecycle, reflection, the advanced config and Redis helpers,
 * and a Redis lock raced by two concurrent requests.
 */
package com.example.scaffold;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The endpoints as a client calls them on the real port, with the real H2 and Redis.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ScaffoldApplicationTests {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private StringRedisTemplate redis;

    /**
     * Deserializes the body into a raw Map; the unchecked conversion is why each helper suppresses
     * the warning.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String path) {
        return rest.getForObject(path, Map.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String path) {
        // POST with no request body; parameters travel in the query string.
        return rest.postForObject(path, null, Map.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void verificationEndpointsReportDataAndAspectsLogTheCalls(CapturedOutput output) {
        assertThat(get("/api/profile")).containsEntry("profile", "learn").containsEntry("authType", "none");

        Map<String, Map<String, Object>> checks = (Map<String, Map<String, Object>>) get("/api/verify/overview").get("checks");
        // Every check in the overview must report ok=true, so any check that fails makes this test
        // fail.
        assertThat(checks).allSatisfy((name, check) -> assertThat(check).containsEntry("ok", true));
        // 3 users and 4 products are the expected row counts of the test data.
        assertThat(checks.get("users")).containsEntry("count", 3);
        assertThat(checks.get("products")).containsEntry("count", 4);
        assertThat(get("/api/verify/users")).containsEntry("count", 3);
        assertThat(get("/api/verify/h2")).containsEntry("expectedJdbc", "jdbc:h2:mem:scaffold");
        assertThat(rest.getForObject("/h2-console/login.jsp", String.class)).contains("H2 Console");

        // The aspects log to standard output, which CapturedOutput collects; the service count
        // call must show before, after-returning with its return type, and after advice, while the
        // controller calls show around advice.
        assertThat(output).contains("[AOP @Before] 即将执行: UserService.count()",
                "[AOP @AfterReturning] 方法返回: UserService.count() => Long",
                "[AOP @After] 执行完成: UserService.count()",
                "[AOP @Around] 开始: VerificationController.overview()",
                "[AOP @Around] 完成: VerificationController.checkUsers()");
    }

    @Test
    @SuppressWarnings("unchecked")
    void iocEndpointsInspectBeansScopesAndPerformance() {
        assertThat((List<String>) get("/api/learning/ioc/beans").get("userBeans")).contains("userService", "learningBean");
        assertThat(get("/api/learning/ioc/beans/learningBean")).containsEntry("scope", "prototype");
        assertThat(get("/api/learning/ioc/beans/noSuchBean")).containsEntry("error", "Bean not found: noSuchBean");
        assertThat(get("/api/learning/ioc/injection-types")).containsKey("构造器注入");
        assertThat(get("/api/learning/ioc/scopes")).containsKey("session");
        assertThat(get("/api/learning/ioc/lifecycle/overview")).containsKey("springBeanLifecycle");

        // Resetting first makes the timeline reflect only this test's calls.
        post("/api/learning/ioc/lifecycle/reset");
        Map<String, Object> first = get("/api/learning/ioc/lifecycle/inspect/singleton?trigger=t1");
        Map<String, Object> second = get("/api/learning/ioc/lifecycle/inspect/singleton?trigger=t2");
        // Two requests return the same instanceId, so the singleton is one shared instance.
        assertThat(second.get("instanceId")).isEqualTo(first.get("instanceId"));
        assertThat(second).containsEntry("timelineSize", 3);
        assertThat(get("/api/learning/ioc/lifecycle/inspect/lazy")).containsEntry("isSingletonInContext", true);
        assertThat(get("/api/learning/ioc/lifecycle/inspect/prototype")).containsEntry("accessCount", 1);
        assertThat(rest.getForObject("/api/learning/ioc/lifecycle/timeline", List.class)).hasSizeGreaterThan(3);

        List<Map<String, Object>> prototypes = (List<Map<String, Object>>) get("/api/learning/ioc/lifecycle/compare").get("prototype");
        // Two prototype entries must carry different instance ids, each lookup having created a
        // new bean.
        assertThat(prototypes.get(0).get("instanceId")).isNotEqualTo(prototypes.get(1).get("instanceId"));

        // After the reset only the scopes call is timed, so compareScopes must be absent from the
        // figures.
        post("/api/learning/ioc/performance/reset");
        get("/api/learning/ioc/scopes");
        assertThat(get("/api/learning/ioc/performance")).containsKey("IocLearningController.scopes")
                .doesNotContainKey("IocLearningController.compareScopes");
    }

    @Test
    @SuppressWarnings("unchecked")
    void reflectionEndpointsCreateReadAndInvoke() {
        assertThat(get("/api/learning/reflection/overview")).containsKey("whatIsReflection");
        assertThat((List<String>) get("/api/learning/reflection/class-info").get("fields")).hasSize(3);
        assertThat(get("/api/learning/reflection/instantiate?name=abc&count=9")).containsEntry("name", "abc").containsEntry("count", 9);
        assertThat(get("/api/learning/reflection/field-access?value=zz"))
                .containsEntry("before", "default-name").containsEntry("after", "zz");
        assertThat(get("/api/learning/reflection/method-call?prefix=Hi"))
                .containsEntry("publicMethodResult", "Hi, Spring x2")
                .containsEntry("privateMethodResult", "secret:debug:14");
        assertThat(get("/api/learning/reflection/why-frameworks-use-it")).containsKey("mybatis");
    }

    @Test
    @SuppressWarnings("unchecked")
    void advancedEndpointsShowConfigAndUseRedis() {
        Map<String, Object> config = get("/api/learning/advanced/config");
        // The defaults are H2, caffeine and no auth, unlike the redis and satoken settings in the
        // other test classes.
        assertThat((Map<String, Object>) config.get("数据库")).containsEntry("当前", "H2");
        assertThat((Map<String, Object>) config.get("缓存方案")).containsEntry("当前", "caffeine");
        assertThat((Map<String, Object>) config.get("认证方案")).containsEntry("当前", "none");
        assertThat(get("/api/learning/advanced/redis/types")).containsKey("Hash");
        assertThat(get("/api/learning/advanced/cache/problems")).containsKey("缓存穿透");
        assertThat(get("/api/learning/advanced/auth/compare")).containsKey("Sa-Token");

        // Deleting both keys first makes test:never truly missing and gives test:demo a fresh
        // expiry.
        redis.delete(List.of("test:demo", "test:never"));
        post("/api/learning/advanced/redis/string?key=test:demo&value=v1&ttl=30");
        assertThat(get("/api/learning/advanced/redis/string?key=test:demo")).containsEntry("value", "v1").containsEntry("存在", true);
        // The remaining expiry must fall between 1 and 30 seconds after ttl=30.
        assertThat(redis.getExpire("test:demo")).isBetween(1L, 30L);
        assertThat(get("/api/learning/advanced/redis/string?key=test:never")).containsEntry("存在", false);
        redis.delete("test:demo");
    }

    /**
     * The first request runs asynchronously; once its lock key is seen in Redis, a second request
     * must be refused while the key is still held.
     */
    @Test
    void redisLockRefusesASecondCallWhileTheFirstHoldsIt() throws Exception {
        redis.delete("lock:test-resource");
        CompletableFuture<Map<String, Object>> first =
                CompletableFuture.supplyAsync(() -> post("/api/learning/advanced/redis/lock?resource=test-resource"));
        // Polls every 20 ms; the isDone check ends the wait if the first call finishes before the
        // key is ever seen.
        while (!Boolean.TRUE.equals(redis.hasKey("lock:test-resource")) && !first.isDone()) {
            Thread.sleep(20);
        }
        assertThat(post("/api/learning/advanced/redis/lock?resource=test-resource")).containsEntry("success", false);
        assertThat(first.get()).containsEntry("success", true);
        // After the first call has returned, the lock key must be gone, showing the lock is
        // released.
        assertThat(redis.hasKey("lock:test-resource")).isFalse();
    }
}

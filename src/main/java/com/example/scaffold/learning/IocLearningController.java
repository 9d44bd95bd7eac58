/*
 * Exposes the Spring container through HTTP so its behaviour can be watched. It lists bean names
 * and details, runs lifecycle demo beans of three scopes and returns timeline entries from
 * IocLifecycleTracker. It also turns raw timing counters from PerformanceAspect into millisecond
 * figures. The tracker and aspect are shared, so reset endpoints clear data seen by every caller.
 * The nested session-scoped LearningBean shows creation and destruction hooks with a per-instance
 * access counter.
 */
package com.example.scaffold.learning;

import com.example.scaffold.aop.PerformanceAspect;
import com.example.scaffold.learning.lifecycle.IocLifecycleTracker;
import com.example.scaffold.learning.lifecycle.LifecycleDemoBean;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 【核心知识】IoC 容器、Bean 生命周期、依赖注入
 */
@RestController
@RequestMapping("/api/learning/ioc")
public class IocLearningController {

    /**
     * Used for every bean lookup by name and for scope checks.
     */
    private final ApplicationContext applicationContext;

    /**
     * Source of the per-method timing counters.
     */
    private final PerformanceAspect performanceAspect;

    /**
     * Holds the lifecycle timeline that the timeline, reset and inspect endpoints read or clear.
     */
    private final IocLifecycleTracker lifecycleTracker;

    /**
     * Constructor injection of the three collaborators.
     */
    public IocLearningController(
            final ApplicationContext applicationContext,
            final PerformanceAspect performanceAspect,
            final IocLifecycleTracker lifecycleTracker) {
        this.applicationContext = applicationContext;
        this.performanceAspect = performanceAspect;
        this.lifecycleTracker = lifecycleTracker;
    }

    // ==================== IoC 容器信息 ====================

    @GetMapping("/beans")
    public Map<String, Object> listBeans() {
        // Names of bean definitions registered in this context only; a parent context's beans are
        // not included.
        String[] beanNames = applicationContext.getBeanDefinitionNames();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", beanNames.length);
        // A name-based heuristic that is case-sensitive, e.g. "userService" and "orderController"
        // pass but "dataSource" does not.
        result.put("userBeans", Arrays.stream(beanNames)
                .filter(name -> name.startsWith("user") || name.startsWith("learning") ||
                        name.contains("Service") || name.contains("Controller") || name.contains("Mapper"))
                .sorted()
                .toList());
        // Sorted so the full list reads alphabetically.
        result.put("allBeans", Arrays.stream(beanNames).sorted().toList());
        return result;
    }

    @GetMapping("/beans/{name}")
    public Map<String, Object> getBeanDetail(@PathVariable String name) {
        try {
            // For a prototype or not-yet-created lazy bean, this lookup creates an instance.
            Object bean = applicationContext.getBean(name);
            // If the bean is proxied, this is the proxy's runtime class, so type, interfaces and
            // annotations describe the proxy.
            Class<?> clazz = bean.getClass();
            return Map.of(
                    "name", name,
                    "type", clazz.getName(),
                    "simpleName", clazz.getSimpleName(),
                    "interfaces", Arrays.toString(clazz.getInterfaces()),
                    "annotations", Arrays.toString(clazz.getAnnotations()),
                    "scope", applicationContext.isSingleton(name) ? "singleton" : "prototype"
            );
        } catch (BeansException e) {
            // Both an unknown name and a bean that fails to create reach this branch and are
            // reported as not found.
            return Map.of("error", "Bean not found: " + name);
        }
    }

    // ==================== 依赖注入方式 ====================

    @GetMapping("/injection-types")
    public Map<String, String> injectionTypes() {
        // Static descriptions of the three injection styles.
        return Map.of(
                "构造器注入", "推荐！明确依赖，不可变，易于测试",
                "Setter注入", "可选依赖，灵活性高",
                "字段注入", "不推荐！隐藏依赖，难以测试",
                "本控制器使用", "构造器注入 (RequiredArgsConstructor) + 字段注入演示"
        );
    }

    // ==================== Bean 作用域 ====================

    @GetMapping("/scopes")
    public Map<String, Object> scopes() {
        // Static descriptions of the scopes the demo beans use.
        return Map.of(
                "singleton", "单例 - 整个应用只有一个实例（默认）",
                "prototype", "原型 - 每次请求都创建新实例",
                "request", "请求 - 每个 HTTP 请求一个实例",
                "session", "会话 - 每个 HTTP 会话一个实例",
                "lazySingleton", "懒加载单例 - 第一次真正获取时才创建",
                "tip", "session scope 需要在 web 请求上下文中使用"
        );
    }

    @GetMapping("/lifecycle/overview")
    public Map<String, Object> lifecycleOverview() {
        // Static outline separating class loading from bean creation.
        return Map.of(
                "jvmClassLoading", List.of(
                        "类第一次被引用时才可能触发加载",
                        "static 代码块在类初始化阶段执行一次",
                        "类加载成功后，JVM 里就有这个 Class 元数据"
                ),
                "springBeanLifecycle", List.of(
                        "扫描 BeanDefinition",
                        "实例化 Bean（singleton 通常在启动阶段）",
                        "依赖注入",
                        "@PostConstruct 初始化",
                        "放入单例池或按 scope 管理",
                        "容器关闭时销毁 singleton Bean"
                ),
                "coreIdea", "类加载 ≠ Bean 创建；Bean 创建 ≠ 每次请求都 new"
        );
    }

    @GetMapping("/lifecycle/timeline")
    public List<Map<String, Object>> lifecycleTimeline() {
        // Returns the tracker's current entries unchanged.
        return lifecycleTracker.snapshot();
    }

    @PostMapping("/lifecycle/reset")
    public Map<String, String> resetLifecycleTimeline() {
        // Clears the shared timeline for all callers.
        lifecycleTracker.reset();
        return Map.of("status", "ok", "message", "生命周期时间线已重置");
    }

    @GetMapping("/lifecycle/inspect/{scopeType}")
    public Map<String, Object> inspectLifecycleBean(
            @PathVariable String scopeType,
            @RequestParam(defaultValue = "manual-check") String trigger) {
        // Any scopeType other than "prototype" or "lazy", including a typo, falls back to the
        // singleton bean.
        String beanName = switch (scopeType) {
            case "prototype" -> "iocPrototypeLifecycleBean";
            case "lazy" -> "iocLazySingletonLifecycleBean";
            default -> "iocSingletonLifecycleBean";
        };

        // Each call for the prototype name yields a fresh instance; the singleton names yield the
        // container's single instance.
        LifecycleDemoBean bean = (LifecycleDemoBean) applicationContext.getBean(beanName);
        // Copied into a LinkedHashMap so the extra keys are added in order without changing the
        // map returned by inspect.
        Map<String, Object> result = new LinkedHashMap<>(bean.inspect(trigger));
        result.put("beanNameFromContext", beanName);
        result.put("isSingletonInContext", applicationContext.isSingleton(beanName));
        // Taken after getBean and inspect, so it counts whatever entries those steps added.
        result.put("timelineSize", lifecycleTracker.snapshot().size());
        return result;
    }

    @GetMapping("/lifecycle/compare")
    public Map<String, Object> compareScopes() {
        // Each bean is fetched twice so the two inspect results can show whether the container
        // returned the same instance.
        LifecycleDemoBean singleton1 = (LifecycleDemoBean) applicationContext.getBean("iocSingletonLifecycleBean");
        LifecycleDemoBean singleton2 = (LifecycleDemoBean) applicationContext.getBean("iocSingletonLifecycleBean");
        LifecycleDemoBean prototype1 = (LifecycleDemoBean) applicationContext.getBean("iocPrototypeLifecycleBean");
        LifecycleDemoBean prototype2 = (LifecycleDemoBean) applicationContext.getBean("iocPrototypeLifecycleBean");
        LifecycleDemoBean lazy1 = (LifecycleDemoBean) applicationContext.getBean("iocLazySingletonLifecycleBean");
        LifecycleDemoBean lazy2 = (LifecycleDemoBean) applicationContext.getBean("iocLazySingletonLifecycleBean");

        // Map.of does not fix key order in the response.
        return Map.of(
                "singleton", List.of(
                        singleton1.inspect("compare-1"),
                        singleton2.inspect("compare-2")
                ),
                "prototype", List.of(
                        prototype1.inspect("compare-1"),
                        prototype2.inspect("compare-2")
                ),
                "lazySingleton", List.of(
                        lazy1.inspect("compare-1"),
                        lazy2.inspect("compare-2")
                )
        );
    }

    // ==================== AOP 性能统计 ====================

    @GetMapping("/performance")
    public Map<String, Object> getPerformance() {
        // Keys are method identifiers from the aspect; each value holds atomic counters.
        Map<String, PerformanceAspect.MethodStats> stats = performanceAspect.getStats();
        Map<String, Object> result = new LinkedHashMap<>();
        stats.forEach((key, value) -> {
            // Integer division from nanoseconds truncates, e.g. 3_500_000 ns gives 3 ms.
            long totalMs = value.totalTime.get() / 1_000_000;
            // Guards against division by zero before any call is counted. With 3 ms over 2 calls
            // this yields 1 ms.
            long avgMs = value.totalCount.get() > 0 ? totalMs / value.totalCount.get() : 0;
            result.put(key, Map.of(
                    "count", value.totalCount.get(),
                    "errors", value.errorCount.get(),
                    "totalMs", totalMs,
                    "avgMs", avgMs,
                    "maxMs", value.maxTime.get()
            ));
        });
        return result;
    }

    @PostMapping("/performance/reset")
    public Map<String, String> resetPerformance() {
        // Clears the shared statistics for all callers.
        performanceAspect.resetStats();
        return Map.of("status", "ok", "message", "性能统计已重置");
    }

    // ==================== 示例：学习型 Bean ====================

    @Component("learningBean")
    @Scope("session")
    public static class LearningBean {
        /**
         * First eight characters of a random UUID, fixed per instance and so per session.
         */
        private final String instanceId = UUID.randomUUID().toString().substring(0, 8);
        /**
         * Per-instance counter that grows only through getInstanceInfo.
         */
        private int accessCount = 0;

        /**
         * Logs the new instance's id once after the container creates it for a session.
         */
        @PostConstruct
        public void init() {
            System.out.println("🟢 [LearningBean @PostConstruct] Bean 初始化: " + instanceId);
        }

        /**
         * Logs the id when the container destroys the bean, which for session scope happens when
         * the session ends.
         */
        @PreDestroy
        public void destroy() {
            System.out.println("🔴 [LearningBean @PreDestroy] Bean 销毁: " + instanceId);
        }

        /**
         * Increments before formatting, so the first call in a session reports a count of 1.
         */
        public String getInstanceInfo() {
            accessCount++;
            return String.format("实例ID: %s, 访问次数: %d, 作用域: session", instanceId, accessCount);
        }
    }
}

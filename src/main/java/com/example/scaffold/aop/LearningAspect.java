/*
 * Logs entry, exit, return type and exceptions for every method in the service package and its
 * subpackages, and logs arguments and elapsed time for every controller method. The pointcut
 * methods only give names to execution patterns, which the advice annotations refer to by name.
 * Each service call is logged on entry by @Before, and by @After whether the call returned or
 * threw. Between those, @AfterReturning runs if it returned and @AfterThrowing if it threw.
 * Controller calls go through a single around advice that measures wall-clock time on both the
 * success and the failure path.
 */
package com.example.scaffold.aop;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * AOP aspect that logs service calls/returns/exceptions and times controller methods.
 */
@Aspect
@Component
public class LearningAspect {

    /**
     * One static logger shared by all advice methods, so every line appears under this aspect's
     * class name.
     */
    private static final Logger log = LoggerFactory.getLogger(LearningAspect.class);

    /**
     * Matches any method with any return type and any arguments on classes in the service package
     * or any subpackage.
     */
    @Pointcut("execution(* com.example.scaffold.service..*.*(..))")
    public void serviceLayer() {}

    @Pointcut("execution(* com.example.scaffold.controller..*.*(..))")
    public void controllerLayer() {}

    @Pointcut("execution(* com.example.scaffold.mapper..*.*(..))")
    public void mapperLayer() {}

    @Before("serviceLayer()")
    public void beforeService(JoinPoint joinPoint) {
        // Logs the simple class name of the target object, not the interface the caller used,
        // together with the method name.
        log.info("🔹 [AOP @Before] 即将执行: {}.{}()",
                joinPoint.getTarget().getClass().getSimpleName(),
                joinPoint.getSignature().getName());
    }

    @After("serviceLayer()")
    public void afterService(JoinPoint joinPoint) {
        log.info("🔸 [AOP @After] 执行完成: {}.{}()",
                joinPoint.getTarget().getClass().getSimpleName(),
                joinPoint.getSignature().getName());
    }

    @AfterReturning(pointcut = "serviceLayer()", returning = "result")
    public void afterReturningService(JoinPoint joinPoint, Object result) {
        // Only the result's type name is logged, never its value, and "null" is logged for void
        // methods and null returns.
        log.info("✅ [AOP @AfterReturning] 方法返回: {}.{}() => {}",
                joinPoint.getTarget().getClass().getSimpleName(),
                joinPoint.getSignature().getName(),
                result != null ? result.getClass().getSimpleName() : "null");
    }

    @AfterThrowing(pointcut = "serviceLayer()", throwing = "ex")
    public void afterThrowingService(JoinPoint joinPoint, Throwable ex) {
        // Only the exception message is logged, without a stack trace. The exception still reaches
        // the caller, because this advice cannot swallow it.
        log.error("❌ [AOP @AfterThrowing] 方法异常: {}.{}() => {}",
                joinPoint.getTarget().getClass().getSimpleName(),
                joinPoint.getSignature().getName(),
                ex.getMessage());
    }

    @Around("controllerLayer()")
    public Object aroundController(ProceedingJoinPoint joinPoint) throws Throwable {
        // Uses wall-clock milliseconds, so a call shorter than 1 ms is logged as 0ms.
        long startTime = System.currentTimeMillis();
        String className = joinPoint.getTarget().getClass().getSimpleName();
        String methodName = joinPoint.getSignature().getName();
        Object[] args = joinPoint.getArgs();

        // Arrays.toString calls toString on each argument, so large or sensitive arguments appear
        // in full in the log.
        log.info("🔄 [AOP @Around] 开始: {}.{}() 参数: {}", className, methodName, Arrays.toString(args));

        try {
            Object result = joinPoint.proceed();
            long duration = System.currentTimeMillis() - startTime;
            log.info("🔄 [AOP @Around] 完成: {}.{}() 耗时: {}ms", className, methodName, duration);
            return result;
        } catch (Throwable ex) {
            long duration = System.currentTimeMillis() - startTime;
            log.error("🔄 [AOP @Around] 异常: {}.{}() 耗时: {}ms 错误: {}", className, methodName, duration, ex.getMessage());
            // Rethrows the same Throwable after logging, so callers and exception handlers see the
            // original failure unchanged.
            throw ex;
        }
    }
}

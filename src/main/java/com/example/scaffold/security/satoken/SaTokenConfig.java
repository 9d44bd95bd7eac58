package com.example.scaffold.security.satoken;

import cn.dev33.satoken.filter.SaServletFilter;
import cn.dev33.satoken.interceptor.SaInterceptor;
import cn.dev33.satoken.router.SaRouter;
import cn.dev33.satoken.stp.StpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Sa-Token 配置（auth.type=satoken 时启用）
 * 配置拦截器和登录校验
 */
@Configuration
@ConditionalOnProperty(name = "auth.type", havingValue = "satoken")
public class SaTokenConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(SaTokenConfig.class);

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // These exclusions mirror the filter's notMatch list. Changing one list without the other
        // gives different access rules at the two layers.
        registry.addInterceptor(new SaInterceptor(handle -> StpUtil.checkLogin()))
                .addPathPatterns("/api/**")
                .excludePathPatterns(
                    "/api/auth/**",                  // 登录注册不拦截
                    "/api/learning/**",             // 学习实验端点不拦截
                    "/api/users/count"              // 统计接口不拦截
                );
    }

    /**
     * 注册 SaServletFilter，确保 /api/** 请求经过 Sa-Token 认证校验
     * notMatch 中的路径是白名单，未登录时除白名单外一律返回 401 错误信息
     */
    @Bean
    public SaServletFilter saServletFilter() {
        return new SaServletFilter()
                .addInclude("/**")
                .addExclude("/", "/index.html", "/ioc.html", "/aop.html", "/mybatis.html", "/transaction.html", "/users.html", "/api.html", "/css/**", "/js/**", "/favicon.ico", "/h2-console/**")
                .setAuth(obj -> SaRouter
                        .match("/api/**")
                        .notMatch("/api/auth/**", "/api/learning/**", "/api/users/count")
                        .check(r -> StpUtil.checkLogin()))
                .setError(e -> {
                    log.error("Sa-Token 认证失败: {}", e.getMessage());
                    // The 401 sits inside the returned JSON string. This lambda does not set an
                    // HTTP status itself.
                    return "{\"code\": 401, \"message\": \"未登录\"}";
                });
    }
}

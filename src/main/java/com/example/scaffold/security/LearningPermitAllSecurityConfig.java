/*
 * Supplies the Spring Security filter chain when auth.type is none or unset, and lets every
 * request through without authentication. It also turns off CSRF checks, keeps no HTTP session and
 * allows same-origin framing.
 */
package com.example.scaffold.security;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * 默认学习模式安全配置。
 * 当 auth.type=none 或未配置 auth.type 时激活，确保所有端点完全开放，
 * 避免被 Spring Security 默认配置自动拦截。
 */
@Configuration
@ConditionalOnProperty(name = "auth.type", havingValue = "none", matchIfMissing = true)
public class LearningPermitAllSecurityConfig {

    @Bean
    public SecurityFilterChain permitAllSecurityFilterChain(HttpSecurity http) throws Exception {
        // Because anyRequest().permitAll() covers all paths, no endpoint requires a login under
        // this chain.
        http
            .csrf(AbstractHttpConfigurer::disable)
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
            .headers(headers -> headers.frameOptions(HeadersConfigurer.FrameOptionsConfig::sameOrigin));
        // build() turns the configured HttpSecurity into the single chain bean this class
        // contributes.
        return http.build();
    }
}

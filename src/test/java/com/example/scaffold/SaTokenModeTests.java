/*
 * Runs the server on a random port under the satoken profile and checks access control end to end.
 * An anonymous call to a guarded /api path gets a 401 body, a /api/learning path answers without
 * any login, and a token issued by a mock login is accepted on /api/profile.
 */
package com.example.scaffold;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dev33.satoken.context.mock.SaTokenContextMockUtil;
import cn.dev33.satoken.stp.StpUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ActiveProfiles;

/**
 * The satoken profile: SaTokenConfig guards /api/** and leaves /api/learning/** open.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("satoken")
class SaTokenModeTests {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void guardsApiUnlessLoggedInAndLeavesLearningOpen() {
        assertThat(rest.getForObject("/api/verify/overview", String.class)).contains("\"code\": 401", "未登录");
        assertThat(rest.getForObject("/api/learning/ioc/beans/learningBean", String.class)).contains("\"scope\":\"prototype\"");

        // StpUtil.login needs a Sa-Token context; the mock context supplies one outside any
        // request, and the token it issues is then sent under the configured token name as a
        // header on a real request.
        String token = SaTokenContextMockUtil.setMockContext(() -> {
            StpUtil.login(1001);
            return StpUtil.getTokenValue();
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set(StpUtil.getTokenName(), token);
        String body = rest.exchange("/api/profile", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        assertThat(body).contains("\"authType\":\"satoken\"");
    }
}

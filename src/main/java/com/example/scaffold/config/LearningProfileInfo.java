/*
 * Exposes /api/profile, returning the active profile, enabled module list and auth type, each with
 * a fallback value when the property is unset.
 */
package com.example.scaffold.config;

import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Shows active profile and enabled learning modules.
 */
@RestController
public class LearningProfileInfo {

    @Value("${spring.profiles.active:learn}")
    private String activeProfile;

    /**
     * A comma-separated value is split into the array, so the default yields five entries.
     */
    @Value("${app.enabled-modules:ioc,aop,mybatis,transaction,users}")
    private String[] enabledModules;

    @Value("${auth.type:none}")
    private String authType;

    @GetMapping("/api/profile")
    public Map<String, Object> profileInfo() {
        // Map.of builds an immutable map and throws if any value is null.
        return Map.of(
                "profile", activeProfile,
                "enabledModules", Arrays.asList(enabledModules),
                "authType", authType
        );
    }
}

/*
 * Common contract letting callers inspect any lifecycle demo bean with a trigger label.
 */
package com.example.scaffold.learning.lifecycle;

import java.util.Map;

public interface LifecycleDemoBean {

    Map<String, Object> inspect(String trigger);
}

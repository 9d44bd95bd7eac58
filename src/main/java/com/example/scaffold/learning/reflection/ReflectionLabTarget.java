/*
 * Holds a mutable name and count plus a fixed tag list, reachable through two constructors, bean
 * accessors, a public and a private formatter and a static method. Both formatters read the
 * current field values, so setter calls change their later output.
 */
package com.example.scaffold.learning.reflection;

import java.util.List;
import java.util.Map;

/**
 * 反射实验目标类。
 * 这个类故意保留了默认构造器、普通 public 方法、私有方法、静态方法和 bean property，
 * 方便在同一份代码里演示反射普遍具备的能力图谱。
 */
public class ReflectionLabTarget {

    private String name = "default-name";

    private int count = 3;

    /**
     * List.of yields an unmodifiable list, so the list getTags returns throws
     * UnsupportedOperationException on add or remove.
     */
    private final List<String> tags = List.of("spring", "reflection", "proxy");

    public ReflectionLabTarget() {
    }

    public ReflectionLabTarget(String name, int count) {
        this.name = name;
        this.count = count;
    }

    /**
     * 普通 public 方法。
     * 反射既能直接调用公共方法，也能通过 setAccessible(true) 去调用非公共方法。
     */
    public String greet(String prefix) {
        // With default fields, greet("Hi") returns "Hi, default-name x3".
        return prefix + ", " + name + " x" + count;
    }

    /**
     * 私有方法。
     * 通过 setAccessible(true) 后，反射同样可以调用这里。
     */
    private String secretFormula(String input) {
        // With count 3, secretFormula("a") returns "secret:a:21", since 3 * 7 = 21.
        return "secret:" + input + ":" + (count * 7);
    }

    /**
     * 静态方法：通过反射 Class.forName(...).getDeclaredMethod(...) 也能找到它。
     */
    public static Map<String, Object> staticInfo() {
        return Map.of("topic", "reflection", "message", "静态方法也可以通过反射调用");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getTags() {
        return tags;
    }
}

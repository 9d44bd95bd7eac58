package com.example.scaffold.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * A row of the users table. Serializable so the "users" cache can also be kept in Redis.
 */
@Data
public class User implements Serializable {

    private Long id;

    private String username;
}

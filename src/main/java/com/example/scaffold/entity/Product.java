package com.example.scaffold.entity;

import lombok.Data;

/**
 * A row of the products table.
 */
@Data
public class Product {

    private Long id;

    private String name;
}

/*
 * MyBatis mapper that reads every product row, ordered by id so callers see a stable order.
 */
package com.example.scaffold.mapper;

import com.example.scaffold.entity.Product;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ProductMapper {

    @Select("SELECT id, name FROM products ORDER BY id")
    List<Product> findAll();
}

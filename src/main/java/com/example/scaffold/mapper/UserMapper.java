/*
 * MyBatis mapper for the users table: lookup by id, a row count, a username update keyed by id,
 * and a delete by id, each bound to its annotated SQL.
 */
package com.example.scaffold.mapper;

import com.example.scaffold.entity.User;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface UserMapper {

    @Select("SELECT id, username FROM users WHERE id = #{id}")
    User findById(Long id);

    @Select("SELECT COUNT(*) FROM users")
    long count();

    /**
     * Returns the affected row count, so an id with no row gives zero.
     */
    @Update("UPDATE users SET username = #{username} WHERE id = #{id}")
    int update(User user);

    @Delete("DELETE FROM users WHERE id = #{id}")
    int deleteById(Long id);
}

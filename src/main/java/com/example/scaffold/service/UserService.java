package com.example.scaffold.service;

import com.example.scaffold.mapper.UserMapper;

import org.springframework.stereotype.Service;

/**
 * User service. It sits in the service package, so LearningAspect logs its calls.
 */
@Service
public class UserService {

    private final UserMapper userMapper;

    public UserService(UserMapper userMapper) {
        this.userMapper = userMapper;
    }

    public long count() {
        return userMapper.count();
    }
}

/*
 * Holds the current request's user ID, which UserContextFilter sets and UserContextHolder shares.
 */
package com.weldanex.common.context;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前请求的登录用户
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserContext {

    private String userId;
}

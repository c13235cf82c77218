package com.bradavan.dtcloud.result;

/**
 * new/user/register: the new user's session, the same data as a login,
 * {"errcode": 0, "errmsg": "", "data": {"uid": "...", "token": "..."}}
 */
public class RegisterResult extends LoginResult {
}

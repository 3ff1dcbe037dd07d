package com.lanvifen.scansheet.entity;

/**
 * 同名用户条目 (UserListEntity.userList)
 */
public class UserSameNameEntity {
}

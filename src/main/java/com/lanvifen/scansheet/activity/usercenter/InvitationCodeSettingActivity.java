/*
 * Declares an empty class in the user-center package with no fields or methods.
 */
package com.lanvifen.scansheet.activity.usercenter;

public class InvitationCodeSettingActivity {}

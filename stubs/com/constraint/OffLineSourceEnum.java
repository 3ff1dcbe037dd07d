// Stand-in for the SingSound SDK (com.constraint), proprietary: the kinds of offline resource; the code names none.
package com.constraint;

public enum OffLineSourceEnum {
}

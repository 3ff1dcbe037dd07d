package com.altemex.edu.oraleval.sdk.sep15.utils;

/** The evaluation service: US English or Chinese. */
public enum OralEvalEnum {
	OnlineUS, OnlineCH
}

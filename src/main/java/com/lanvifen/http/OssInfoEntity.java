/*
 * Bean holding an upload target address and the form fields sent with it (policy, access key id,
 * success status, object key, signature, content type), read and written through Gson.
 */
package com.lanvifen.http;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * OSS upload info
 */

public class OssInfoEntity implements Serializable {

    private String ossAddr;

    private String policy;

    /**
     * Gson uses field names as JSON keys, so this and the other oddly cased fields must keep their
     * exact spelling unless annotated.
     */
    private String OSSAccessKeyId;

    private String success_action_status;

    private String key;

    private String Signature;

    /**
     * Gson maps this field to the key "Content-Type", which no Java field can be named; the
     * reflection fallback in JsonUtils ignores the annotation and looks for "Content_Type"
     * instead.
     */
    @SerializedName("Content-Type")
    private String Content_Type;

    public String getOssAddr() {
        return ossAddr;
    }

    public void setOssAddr(String ossAddr) {
        this.ossAddr = ossAddr;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getOSSAccessKeyId() {
        return OSSAccessKeyId;
    }

    public void setOSSAccessKeyId(String OSSAccessKeyId) {
        this.OSSAccessKeyId = OSSAccessKeyId;
    }

    public String getSuccess_action_status() {
        return success_action_status;
    }

    public void setSuccess_action_status(String success_action_status) {
        this.success_action_status = success_action_status;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public String getContent_Type() {
        return Content_Type;
    }

    public void setContent_Type(String content_Type) {
        Content_Type = content_Type;
    }

    /**
     * Prints every field, policy and signature included.
     */
    @Override
    public String toString() {
        return "OssInfoEntity [ossAddr=" + ossAddr
                + ", policy=" + policy + ", OSSAccessKeyId="
                + OSSAccessKeyId + ", success_action_status="
                + success_action_status + ", key=" + key + ", Signature="
                + Signature + ", Content_Type=" + Content_Type + "]";
    }

}

/*
 * Uploads a local file in two asynchronous HTTP steps. First it sends a GET to the order URL
 * carrying a freshly generated key, the file extension and the caller's extra parameters. The
 * response is decrypted with the key's first 16 characters into upload credentials. Then it sends
 * a multipart POST of those credentials plus the file to the returned address. Both steps read
 * instance fields (requestId, orderUrl, extraParams, ossKey, startTime, retryCount), so a second
 * upload on the same instance overwrites what a pending one reads. Start, order address, progress,
 * success and failure go to the one OssCallback given to the constructor, with elapsed
 * milliseconds measured from startTime.
 */
package com.lanvifen.http;

import android.content.Context;
import android.text.TextUtils;

import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.client.HttpRequest;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * OSS 上传
 */
public class OssUploader {

    //随机字符串
    private static int DIGITS_MODE = 1;//包含数字
    /**
     * Mode codes are compared by randomString to pick a character pool; any other value yields an
     * empty string.
     */
    private static int LETTERS_MODE = 2;//包含英文大小字母
    private static int ALPHANUM_MODE = 3;//包含数字字母大小写

    /**
     * Character pools sampled by appendRandomChars; ALPHANUM is DIGITS followed by LETTERS, 62
     * characters.
     */
    private static String DIGITS = "0123456789";
    private static String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static String ALPHANUM = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * One SecureRandom shared by every instance; each generated character picks a uniformly random
     * index into its pool.
     */
    private static Random RANDOM = new SecureRandom();//用于生成随机数

    /**
     * Built with the constructor's isGet flag, while uploadHttp is built with false for the
     * multipart POST.
     */
    private com.lanvifen.libxutils.HttpUtils orderHttp;//获取oss信息
    private com.lanvifen.libxutils.HttpUtils uploadHttp;//上传文件

    private NetworkRequest.OssCallback callback;//oss上传回调
    private int requestId;//请求标识
    /**
     * Compared against HttpConfig.retryCount in the upload failure handler; it starts at 0 in the
     * constructor.
     */
    private int retryCount;//上传重试次数
    /**
     * Set when the key is generated, so elapsed times in callbacks include the credential request
     * and every upload attempt.
     */
    private long startTime;//上传开始时间

    private String orderUrl;//oss key请求地址
    /**
     * Regenerated per request; its first 16 characters decrypt the credential response, so it must
     * stay unchanged until that response arrives.
     */
    private String ossKey = "";//请求oss秘钥
    private Map<String, String> extraParams;//传递给服务端的额外参数


    /**
     * Both clients come from the same key; only the credential client takes the caller's isGet.
     */
    public OssUploader(final Context context, String key, boolean isGet, NetworkRequest.OssCallback callback) {
        orderHttp = HttpClientFactory.getHttpUtils(context, isGet, key);
        uploadHttp = HttpClientFactory.getHttpUtils(context, false, key);
        this.callback = callback;
        this.retryCount = 0;
        this.extraParams = new HashMap<>();
    }

    /**
     * 开启oss文件上传
     */
    public void upload(String orderUrl, boolean isGet, Map<String, String> extraParams, String fileKey, int filetype, int requestId) {
        // An empty path is a programming error and throws; a path that does not exist is reported
        // through onFailure with zero elapsed time, and no state is changed.
        if (TextUtils.isEmpty(fileKey)) {
            throw new IllegalArgumentException("check your Params file key or file path!");
        }
        if (!FileUtils.fileExists(fileKey)) {
            if (callback != null) callback.onFailure(null, orderUrl, "文件不存在", requestId, 0);
            return;
        }
        this.requestId = requestId;
        this.orderUrl = orderUrl;
        // Replaces the map made in the constructor; getOssInfo iterates it, so it must not be
        // null.
        this.extraParams = extraParams;
        // Expiry in seconds; "300" passes formatExpireTime and becomes the key prefix "300s".
        String time = "300";
        requestOssOrder(time, fileKey, isGet, filetype);
    }

    private void requestOssOrder(String time, final String file, final boolean isGet, final int type) {
        String extension = FileUtils.getFileExtension(file);
        // The path's own extension wins, lowercased ("clip.MP4" gives "mp4"); with none, type 1
        // gives "jpg", 3 gives "mp4", 0 gives "zip", and anything else gives "wav".
        final String fileType = (extension == null || extension.length() <= 0) ? getFileExtension(type) : extension.toLowerCase();
        String[] ak = {"SHK", "file_type", "product"};
        ossKey = generateOssKey(time);
        startTime = System.currentTimeMillis();
        String[] av = {ossKey, fileType, "lanvifen"};
        // The key is empty only when formatExpireTime rejects the time; then failure is reported
        // without any request being sent.
        if (!TextUtils.isEmpty(ossKey)) {
            getOssInfo(ak, av, isGet, new OssInfoCallback() {
                @Override
                public void onOssInfo(OssInfoEntity entity) {
                    // The upload is started before onOssOrder is delivered; an exception thrown
                    // here, such as from a null entity, lands in getOssInfo's inner catch as "Oss
                    // order error".
                    uploadFile(entity.getOssAddr(), entity.getPolicy(), entity.getOSSAccessKeyId(), entity.getSuccess_action_status(),
                            entity.getKey(), entity.getSignature(), entity.getContent_Type(), file, isGet, type);
                    if (callback != null)
                        callback.onOssOrder(entity.getOssAddr() + "/" + entity.getKey(), requestId);
                }
            });
        } else {
            if (callback != null)
                callback.onFailure(null, "", "Upload to oss failed with empty osskey", requestId, 0);
        }
    }

    private void uploadFile(String url, String policy, String accessKey, String status, String key,
                            String signature, String contentType, final String file, final boolean isGet, final int type) {
        // Posts to the returned address with a trailing slash added.
        final String resURL = url + "/";
        // Field names pair with orderValue by index, and all six are added before the file part.
        String[] orderKey = {"policy", "OSSAccessKeyId", "success_action_status", "key", "Signature", "Content-Type"};
        String[] orderValue = {policy, accessKey, status, key, signature, contentType};
        com.lanvifen.libxutils.http.RequestParams requestParams = new com.lanvifen.libxutils.http.RequestParams();

        int keyCount = orderKey.length;
        for (int i = 0; i < keyCount; i++) {
            requestParams.addBodyParameter(orderKey[i], orderValue[i]);
        }
        // The MIME type follows the type code, not the file's real extension; for example type 1
        // sends image/jpeg.
        requestParams.addBodyParameter("file", new File(file), getMimeType(type));
        uploadHttp.send(HttpRequest.HttpMethod.POST, resURL, requestParams, new com.lanvifen.libxutils.http.callback.RequestCallBack<String>() {
            @Override
            public void onSuccess(com.lanvifen.libxutils.http.ResponseInfo<String> listResponseInfo) {
                String result = listResponseInfo.result;
                if (callback != null)
                    callback.onSuccess(getRequestUrl(), result, requestId, System.currentTimeMillis() - startTime);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A retry resends the same credentials and file, and startTime is not reset, so
                // the final failure's elapsed time spans all attempts.
                if (retryCount < HttpConfig.retryCount) {
                    uploadFile(url, policy, accessKey, status, key, signature, contentType, file, isGet, type);
                    retryCount++;
                } else {
                    if (callback != null)
                        callback.onFailure(error, getRequestUrl(), msg, requestId, System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onLoading(long total, long current, boolean uploading) {
                // Float arithmetic gives a percentage; for example 512 of 2048 bytes reports 25.0.
                if (callback != null) callback.onLoading(current * 100f / total, requestId);
            }
        });
    }

    private void getOssInfo(String[] key, String[] value, boolean isGet, final OssInfoCallback callback) {
        // A null array counts as length 0, so two nulls pass the check and only extraParams are
        // sent.
        int keyCount = key != null ? key.length : 0;
        int valueCount = value != null ? value.length : 0;
        if (keyCount != valueCount) {
            throw new IllegalArgumentException("OSS check your Params key or value length!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("OSS callback can not be null!");
        }

        com.lanvifen.libxutils.http.RequestParams requestParams = new com.lanvifen.libxutils.http.RequestParams();
        // Caller parameters go first, then the fixed key, file type and product values.
        for (Map.Entry<String, String> map : extraParams.entrySet()) {
            requestParams.addQueryStringParameter(map.getKey(), map.getValue());
        }
        for (int i = 0; i < keyCount; i++) {
            requestParams.addQueryStringParameter(key[i], value[i]);
        }
        // This request is sent as GET whatever isGet says.
        orderHttp.send(HttpRequest.HttpMethod.GET, orderUrl, requestParams, new com.lanvifen.libxutils.http.callback.RequestCallBack<String>() {
            @Override
            public void onSuccess(com.lanvifen.libxutils.http.ResponseInfo<String> listResponseInfo) {
                try {
                    String result = listResponseInfo.result;
                    // For a 30-character key such as "300s" + 6 letters + digit + 6 letters +
                    // letter + 12 alphanumerics, this takes "300s", the first 6 letters, the digit
                    // and 5 of the next letters.
                    String randomKey = first16Chars(ossKey);
                    result = AesUtils.decrypt(result, randomKey);
                    // The inner catch covers parse failures and errors raised in onOssInfo; the
                    // outer one covers decryption failures and passes the raw response text as the
                    // message.
                    try {
                        OssInfoEntity ossInfoEntity = JsonUtils.fromJson(result, OssInfoEntity.class);
                        callback.onOssInfo(ossInfoEntity);
                    } catch (Exception e) {
                        if (OssUploader.this.callback != null)
                            OssUploader.this.callback.onFailure(null, getRequestUrl(), "Oss order error", requestId, System.currentTimeMillis() - startTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (OssUploader.this.callback != null)
                        OssUploader.this.callback.onFailure(null, getRequestUrl(), listResponseInfo.result, requestId, System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (OssUploader.this.callback != null)
                    OssUploader.this.callback.onFailure(error, getRequestUrl(), msg, requestId, System.currentTimeMillis() - startTime);
            }

            @Override
            public void onStart() {
                if (OssUploader.this.callback != null) OssUploader.this.callback.onStart(requestId);
            }
        });
    }

    /**
     * Builds an expiry prefix, 6 letters, a digit, 6 letters, one check letter and 12
     * alphanumerics. The check letter's char code must differ from the digit's by a multiple of
     * 10. For example, with digit '3' (51), 'a' (97) gives 46 and is rejected, while 'e' (101)
     * gives 50 and is accepted. Every remainder modulo 10 has letters, so the loop ends once a
     * matching one is drawn.
     */
    private static String generateOssKey(String text) {
        int k;
        StringBuilder plainText = new StringBuilder();
        String realTime = formatExpireTime(text);
        if (null != realTime || realTime.length() > 0) {
            plainText.append(realTime);
        } else {
            return "";
        }
        plainText.append(randomString(LETTERS_MODE, 6));
        String singleNum = randomString(DIGITS_MODE, 1);
        plainText.append(singleNum);
        plainText.append(randomString(LETTERS_MODE, 6));

        byte numAsci = toByte(singleNum.charAt(0));
        byte charAscii = 0;
        String singleChar;
        while (true) {
            singleChar = randomString(LETTERS_MODE, 1);
            System.out.println("==singleNum=" + singleNum + "==" + "singleChar==" + singleChar);
            System.out.println("charAscii=" + charAscii);
            charAscii = toByte(singleChar.charAt(0));
            System.out.println("numAsci=" + numAsci);
            // Letter codes (65 or more) exceed digit codes (48–57), so the difference is positive
            // and % yields 0–9.
            k = (charAscii - numAsci) % 10;
            if (k == 0) break;
        }
        plainText.append(singleChar);
        plainText.append(randomString(ALPHANUM_MODE, 12));
        return plainText.toString();
    }

    /**
     * Accepts at most 4 characters forming a non-negative integer without leading zeros and not
     * above 3600. "300" gives "300s", while "abc", "0300" and "5000" all give an empty string.
     */
    private static String formatExpireTime(String time) {
        if ((null != time || time.length() >= 0) && time.length() <= 4) {
            // 判断输入的过期时间是否正确
            StringBuilder realTime = new StringBuilder();
            if (time.matches("^(0|[1-9][0-9]*)$")) {//正整数包括0
                if (Integer.parseInt(time) > 3600) return "";
                realTime.append(time);
                realTime.append("s");
            }
            return realTime.toString();
        } else {
            System.out.println("=错误的过期时间位数大或者串空字符串=");
            return "";
        }
    }

    private static String randomString(int type, int len) {
        StringBuilder sb = new StringBuilder();
        if (type == DIGITS_MODE) appendRandomChars(sb, DIGITS, len);
        else if (type == LETTERS_MODE) appendRandomChars(sb, LETTERS, len);
        else if (type == ALPHANUM_MODE) appendRandomChars(sb, ALPHANUM, len);
        else return "";
        return sb.toString();
    }

    /**
     * Appends to sb and returns all of sb's content, not only the new characters; randomString
     * ignores the return value.
     */
    public static String appendRandomChars(StringBuilder sb, String sourceChars, int len) {
        for (int i = 0; i < len; i++) {
            sb.append(sourceChars.charAt(RANDOM.nextInt(sourceChars.length())));
        }
        return sb.toString();
    }

    /**
     * Returns the empty string for null or anything shorter than 16 characters, and that empty
     * string is then passed to decrypt.
     */
    public static String first16Chars(String oldText) {
        String text = "";
        if (oldText != null && oldText.length() >= 16)
            text = oldText.substring(0, 16);
        return text;
    }

    /**
     * A narrowing cast; for ASCII digits and letters the result equals the character code.
     */
    public static byte toByte(char c) {
        return (byte) c;
    }

    /**
     * Types 0, 1 and 3 are mapped and every other value falls to wav; getMimeType uses the same
     * cases, so a fallback extension and its MIME type agree.
     */
    private String getFileExtension(int type) {
        switch (type) {
            case 0:
                return "zip";
            case 1://image
                return "jpg";
            case 3://VIDEO
                return "mp4";
            default:
                return "wav";

        }
    }

    private String getMimeType(int type) {
        switch (type) {
            case 0:
                return "application/zip";
            case 1://image
                return "image/jpeg";
            case 3://VIDEO
                return "video/mp4";
            default:
                return "audio/x-wav";

        }
    }

    /**
     * Passes parsed credentials from getOssInfo back into requestOssOrder, which starts the
     * upload.
     */
    private interface OssInfoCallback {
        void onOssInfo(OssInfoEntity entity);
    }
}

/*
 * Carries the settings for uploading a build and for sending a webhook notification about it,
 * exposed as a Gradle extension that the build script assigns.
 */
package com.bririvex.plugin

/**
 * Only enable is a Boolean; enableDingdingNotify is declared as a String, so whatever the script
 * sets is kept as given.
 */
class PgyerConfig {
    /** 是否开启蒲公英的上传 */
    Boolean enable
    /** 蒲公英的API KEY */
    String pgyerUploadApiKey
    /** 更新日志 */
    String pgyerUpdateDescription
    /** 是否开启通知 */
    String enableDingdingNotify
    /** 通知使用的Webhook Url */
    String dingdingWebhookUrl
    /** 需要@的对象的电话号码 */
    String dingdingMentionedMobileList
    /** 通知时的标题 */
    String dingdingNotifyTitle

    @Override
    String toString() {
        // Wraps every field in single quotes, enable included, and shows null for unset values.
        return "PgyerConfig{" +
                "enable='" + enable + '\'' +
                ", pgyerUploadApiKey='" + pgyerUploadApiKey + '\'' +
                ", pgyerUpdateDescription='" + pgyerUpdateDescription + '\'' +
                ", enableDingdingNotify='" + enableDingdingNotify + '\'' +
                ", dingdingWebhookUrl='" + dingdingWebhookUrl + '\'' +
                ", dingdingMentionedMobileList='" + dingdingMentionedMobileList + '\'' +
                ", dingdingNotifyTitle='" + dingdingNotifyTitle + '\'' +
                '}'
    }
}

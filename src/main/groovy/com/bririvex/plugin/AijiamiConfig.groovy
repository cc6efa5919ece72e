/*
 * Holds the settings for hardening the APK, signing the APKs built for each flavor and moving them
 * to a target directory. Each setting is a plain mutable Groovy property that Gradle fills in from
 * the build script's block.
 */
package com.bririvex.plugin

/**
 * No property has an initial value, so every setting, including the Boolean flags, stays null
 * until the build script assigns it.
 */
class AijiamiConfig {
    /** 是否开启爱加密加固功能 */
    Boolean enable
    /** java可执行文件的路径 */
    String javaBinPath
    /** 爱加密提供的加固工具的路径 */
    String encryptionToolPath
    /** 爱加密的接口地址 */
    String api
    /** 爱加密的账号 */
    String account
    /** 爱加密的账号对应的密码 */
    String password
    /** 爱加密的加固策略名称 */
    String encryptionStrategyName
    /** 是否开启多渠道打包后的APK自动签名功能 */
    Boolean enableSign
    /** 签名文件名称 */
    String signFileName
    /** 签名文件所属版本 */
    String signVersion
    /** 是否开启多渠道打包功能 */
    Boolean enableFlavorPackage
    /** Android Studio的Product Flavors名称 */
    String flavorPackageName
    /** 将多渠道打包产生的APK安装包移动到的目标目录 */
    String destPath

    @Override
    String toString() {
        // Nulls print as the text null; enableSign and enableFlavorPackage appear without quotes
        // while enable and the String fields are single-quoted.
        return "AijiamiConfig{" +
                "enable='" + enable + '\'' +
                ", javaBinPath='" + javaBinPath + '\'' +
                ", encryptionToolPath='" + encryptionToolPath + '\'' +
                ", api='" + api + '\'' +
                ", account='" + account + '\'' +
                ", password='" + password + '\'' +
                ", encryptionStrategyName='" + encryptionStrategyName + '\'' +
                ", enableSign=" + enableSign +
                ", signFileName='" + signFileName + '\'' +
                ", signVersion='" + signVersion + '\'' +
                ", enableFlavorPackage=" + enableFlavorPackage +
                ", flavorPackageName='" + flavorPackageName + '\'' +
                ", destPath='" + destPath + '\'' +
                '}'
    }
}

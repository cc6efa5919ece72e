/*
 * Registers a Gradle publish task that runs after a configured assemble task, picks the built APK,
 * runs an external encryption/signing jar on it, uploads the result to pgyer and can then post a
 * DingDing text message about the new build. Settings are first read from the root
 * local.properties when the plugin is applied, and then overridden by non-null values from the
 * yundspublish extension when the task runs. The methods share state through instance fields
 * rather than return values: the task action sets srcFilePath, aijiamiJiagu sets destApkFilePath,
 * and uploadApk reads it. The call order is loadConfig, task registration, then in the action:
 * merge extension values, locate the APK, aijiamiJiagu, uploadApk, checkAndSendMsg, sendMsg. A
 * second upload path requests a COS token and sends the file through a generic multipart helper.
 */
package com.bririvex.plugin

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Each field starts at its declared default, may be replaced by loadConfig at apply time, and then
 * by the extension inside the task action, so its value depends on which of these steps has
 * already run. The same instance also carries per-run results (srcFilePath, destApkFilePath, the
 * timestamped destPath) between the task action and the helper methods.
 */
class BririvexPublishPlugin implements Plugin<Project> {

    /**
     * 发布任务名称
     */
    String publishName = ''

    /**
     * 发布任务分组
     */
    String publishGroup = ''

    /**
     * 发布任务描述
     */
    String publishDescription = ''

    /**
     * 发布功能是否可用
     */
    Boolean enable = false

    /**
     * 项目类型
     */
    String productType = ''

    /**
     * productFlavors 名称
     */
    String flavorName = ''

    /**
     * buildTypes 名称
     */
    String buildType = ''

    /**
     * 是否启用爱加密，true 启用；false 不启用
     */
    Boolean aijiamiEnable = false

    /**
     * Java bin directory, used as working directory of the encryption command
     */
    String javaBinPath = ''

    /**
     * 爱加密加固命令工具路径
     */
    String encryptionToolPath = ''

    /**
     * Interface address for security service.
     */
    String api = ''

    /**
     * Account for the current transaction.
     */
    String account = ''

    /**
     * Access password for the current account.
     */
    String password = ''

    /**
     * Encryption strategy name
     */
    String encryptionStrategyName = ''

    /**
     * Signature enabled or not.
     */
    Boolean enableSign = false

    /**
     * Sign file's name.
     */
    String signFileName = ''

    /**
     * Signature version.
     */
    String signVersion = '4'

    /**
     * Whether flavor package is enabled.
     */
    Boolean enableFlavorPackage = false

    /**
     * 加固包名，开启 enableFlavorPackage 后生效
     */
    String flavorPackageName = ''

    /**
     * apk存储的文件夹地址
     */
    String destPath = ''

    /**
     * 蒲公英功能是否可用
     */
    Boolean pgyerEnable = false

    /**
     * 蒲公英平台 api-key
     */
    String pgyerUploadApiKey = ''

    /**
     * 蒲公英平台 api 地址
     */
    String pgyerApiUrl = 'https://www.pgyer.com/apiv2/app'

    /**
     * apk 更新说明
     */
    String pgyerUpdateDescription = ''

    /**
     * 是否启用钉钉通知
     */
    String enableDingdingNotify = 'false'

    /**
     * 钉钉机器人 webhook
     */
    String dingdingWebhookUrl = ''

    /**
     * 钉钉需要通知的人员列表
     */
    String dingdingMentionedMobileList = '[]'

    /**
     * 钉钉通知消息标题
     */
    String dingdingNotifyTitle = ''

    /**
     * apk 源文件路径
     */
    String srcFilePath = ''

    /**
     * apk加固后存储的文件路径
     */
    String destApkFilePath = ''

    @Override
    void apply(Project project) {
        // The extension is created before anything else so the build script can fill the
        // yundspublish block, but its values are read only inside doLast, after the script has
        // been evaluated.
        BririvexPublishPluginExtension extension = project.extensions.create("yundspublish", BririvexPublishPluginExtension, project)
        // Reads rootDir/local.properties, which must exist; opening a missing file throws and
        // makes applying the plugin fail.
        loadConfig(project)
        // Whether the task exists, and its name, group, flavor and build type, come only from
        // local.properties, because the extension is read later, at execution time.
        if (enable) {
            String prefixFlavorName = ''
            if (flavorName) {
                // Upper-cases only the first letter, e.g. "free" becomes "Free"; with no flavor
                // the prefix stays empty.
                prefixFlavorName = flavorName.charAt(0).toUpperCase().toString() + flavorName.substring(1)
            }
            // buildType must be non-empty when publishing is enabled, because charAt(0) on an
            // empty string throws; "release" becomes "Release".
            String suffixBuildType = buildType.charAt(0).toUpperCase().toString() + buildType.substring(1)
            // Example: flavor "free" and buildType "release" give "assembleFreeRelease", no flavor
            // gives "assembleRelease"; dependsOn uses this name as is, so it must match an
            // existing task.
            String dependsName = 'assemble' + prefixFlavorName + suffixBuildType
            println "dependsOnTaskName:${dependsName}"
            // Both a name and a group are required; if either is empty no task is registered and
            // only the earlier println shows anything happened.
            if (publishName && publishGroup) {
                project.tasks.register(publishName) {
                    group publishGroup
                    description publishDescription
                    dependsOn dependsName
                    doLast {
                        println "extension:${extension}"
                        // Each non-null extension value overrides the local.properties value, and
                        // a null one keeps it, so the extension wins wherever it is set.
                        AijiamiConfig aijiamiConfig = extension.aijiamiConfig
                        if (aijiamiConfig != null) {
                            if (aijiamiConfig.enable != null) {
                                aijiamiEnable = aijiamiConfig.enable
                            }
                            if (aijiamiConfig.javaBinPath != null) {
                                javaBinPath = aijiamiConfig.javaBinPath
                            }
                            if (aijiamiConfig.encryptionToolPath != null) {
                                encryptionToolPath = aijiamiConfig.encryptionToolPath
                            }
                            if (aijiamiConfig.api != null) {
                                api = aijiamiConfig.api
                            }
                            if (aijiamiConfig.account != null) {
                                account = aijiamiConfig.account
                            }
                            if (aijiamiConfig.password != null) {
                                password = aijiamiConfig.password
                            }
                            if (aijiamiConfig.encryptionStrategyName != null) {
                                encryptionStrategyName = aijiamiConfig.encryptionStrategyName
                            }
                            if (aijiamiConfig.enableSign != null) {
                                enableSign = aijiamiConfig.enableSign
                            }
                            if (aijiamiConfig.signFileName != null) {
                                signFileName = aijiamiConfig.signFileName
                            }
                            if (aijiamiConfig.signVersion != null) {
                                signVersion = aijiamiConfig.signVersion
                            }
                            if (aijiamiConfig.enableFlavorPackage != null) {
                                enableFlavorPackage = aijiamiConfig.enableFlavorPackage
                            }
                            if (aijiamiConfig.flavorPackageName != null) {
                                flavorPackageName = aijiamiConfig.flavorPackageName
                            }
                            if (aijiamiConfig.destPath != null) {
                                destPath = aijiamiConfig.destPath
                            }
                        }

                        // Same override rule for the upload and notification settings.
                        PgyerConfig pgyerConfig = extension.pgyerConfig
                        if (pgyerConfig != null) {
                            if (pgyerConfig.enable != null) {
                                pgyerEnable = pgyerConfig.enable
                            }
                            if (pgyerConfig.pgyerUploadApiKey != null) {
                                pgyerUploadApiKey = pgyerConfig.pgyerUploadApiKey
                            }
                            if (pgyerConfig.pgyerUpdateDescription != null) {
                                pgyerUpdateDescription = pgyerConfig.pgyerUpdateDescription
                            }
                            if (pgyerConfig.enableDingdingNotify != null) {
                                enableDingdingNotify = pgyerConfig.enableDingdingNotify
                            }
                            if (pgyerConfig.dingdingWebhookUrl != null) {
                                dingdingWebhookUrl = pgyerConfig.dingdingWebhookUrl
                            }
                            if (pgyerConfig.dingdingMentionedMobileList != null) {
                                dingdingMentionedMobileList = pgyerConfig.dingdingMentionedMobileList
                            }
                            if (pgyerConfig.dingdingNotifyTitle != null) {
                                dingdingNotifyTitle = pgyerConfig.dingdingNotifyTitle
                            }
                        }
                        // toString masks the password and the API key, so this log line does not
                        // print them.
                        println "最终构建参数:${this}"

                        // Example: buildDir/outputs/apk/free/release, or
                        // buildDir/outputs/apk/release when no flavor is set.
                        String filePath = project.buildDir.absolutePath + '/outputs/apk/' + flavorName + '/' + buildType
                        if (!flavorName) {
                            filePath = project.buildDir.absolutePath + '/outputs/apk/' + buildType
                        }
                        // Cleared first so the existence check below reflects only this run and
                        // not a path kept on the instance from an earlier one.
                        srcFilePath = ''
                        // listFiles gives null when the folder does not exist, and its order is
                        // not specified, so if several .apk files are present whichever comes
                        // first is used.
                        List apkFileArr = new File(filePath).listFiles()
                        if (apkFileArr != null && apkFileArr.size() > 0) {
                            for (File file : apkFileArr) {
                                if (file.getName().endsWith(".apk")) {
                                    srcFilePath = file.getAbsolutePath()
                                    println "srcFilePath:${srcFilePath}"
                                    break
                                }
                            }
                        }
                        // Returning here ends the action without failing the build; only a message
                        // is printed.
                        if (!srcFilePath || !new File(srcFilePath).exists()) {
                            println 'srcFilePath构建失败'
                            return null
                        }
                        println "srcFilePath已构建,srcFilePath:${srcFilePath}\naijiamiEnable:${aijiamiEnable}\npgyerEnable:${pgyerEnable}"
                        // Cleared so that only a path set by aijiamiJiagu in this run can pass the
                        // existence check.
                        destApkFilePath = ''
                        // The upload is only reached through this branch; with encryption off the
                        // action ends without uploading anything.
                        if (aijiamiEnable) {
                            // If its config check fails, aijiamiJiagu returns before setting
                            // destApkFilePath, so it stays empty and destApkFileExist stays false.
                            aijiamiJiagu()
                            Boolean destApkFileExist = false
                            if (destApkFilePath && new File(destApkFilePath).exists()) {
                                destApkFileExist = true
                            }
                            println "destApkFileExist:${destApkFileExist}"
                            if (pgyerEnable && destApkFileExist) {
                                // Uploads the encrypted file at destApkFilePath, not the original
                                // APK.
                                return uploadApk(project)
                            }
                            return null
                        }
                        return null
                    }
                }
            }
        }
    }

    /**
     * Each setting changes only when its key is present. Boolean keys become true only for the
     * exact text "true", so "TRUE" or "yes" count as false. The file is read as UTF-8 so that
     * non-ASCII titles and descriptions load correctly.
     */
    def loadConfig(Project project) {
        Properties props = new Properties()
        new File(project.getRootDir().path + "/local.properties").withReader("utf-8") { props.load(it) }
        if (props != null) {
            if (props.containsKey('BririvexPublishName')) {
                publishName = props.getProperty('BririvexPublishName')
            }
            if (props.containsKey('BririvexPublishGroup')) {
                publishGroup = props.getProperty('BririvexPublishGroup')
            }
            if (props.containsKey('BririvexPublishDescription')) {
                publishDescription = props.getProperty('BririvexPublishDescription')
            }
            if (props.containsKey('BririvexPublishEnable')) {
                this.enable = props.getProperty("BririvexPublishEnable") == "true"
            }
            if (props.containsKey('BririvexPublishProductType')) {
                productType = props.getProperty('BririvexPublishProductType')
            }
            if (props.containsKey('BririvexPublishFlavorName')) {
                flavorName = props.getProperty('BririvexPublishFlavorName')
            }
            if (props.containsKey('BririvexPublishBuildType')) {
                buildType = props.getProperty('BririvexPublishBuildType')
            }

            if (props.containsKey('BririvexPublishAiJiamiEnable')) {
                aijiamiEnable = props.getProperty("BririvexPublishAiJiamiEnable") == "true"
            }
            if (props.containsKey('BririvexPublishAiJiamiJavaBinPath')) {
                javaBinPath = props.getProperty('BririvexPublishAiJiamiJavaBinPath')
            }
            if (props.containsKey('BririvexPublishAiJiamiEncryptionToolPath')) {
                encryptionToolPath = props.getProperty('BririvexPublishAiJiamiEncryptionToolPath')
            }
            if (props.containsKey('BririvexPublishAiJiamiApi')) {
                api = props.getProperty('BririvexPublishAiJiamiApi')
            }
            if (props.containsKey('BririvexPublishAiJiamiAccount')) {
                account = props.getProperty('BririvexPublishAiJiamiAccount')
            }
            if (props.containsKey('BririvexPublishAiJiamiPassword')) {
                password = props.getProperty('BririvexPublishAiJiamiPassword')
            }
            if (props.containsKey('BririvexPublishAiJiamiEncryptionStrategyName')) {
                encryptionStrategyName = props.getProperty('BririvexPublishAiJiamiEncryptionStrategyName')
            }
            if (props.containsKey('BririvexPublishAiJiamiEnableSign')) {
                enableSign = props.getProperty("BririvexPublishAiJiamiEnableSign") == "true"
            }
            if (props.containsKey('BririvexPublishAiJiamiSignFileName')) {
                signFileName = props.getProperty('BririvexPublishAiJiamiSignFileName')
            }
            if (props.containsKey('BririvexPublishAiJiamiSignVersion')) {
                signVersion = props.getProperty('BririvexPublishAiJiamiSignVersion')
            }
            if (props.containsKey('BririvexPublishAiJiamiEnableFlavorPackage')) {
                enableFlavorPackage = props.getProperty("BririvexPublishAiJiamiEnableFlavorPackage") == "true"
            }
            if (props.containsKey('BririvexPublishAiJiamiFlavorPackageName')) {
                flavorPackageName = props.getProperty('BririvexPublishAiJiamiFlavorPackageName')
            }
            if (props.containsKey('BririvexPublishAiJiamiDestPath')) {
                destPath = props.getProperty('BririvexPublishAiJiamiDestPath')
            }

            if (props.containsKey('BririvexPublishPgyerEnable')) {
                pgyerEnable = props.getProperty("BririvexPublishPgyerEnable") == "true"
            }
            if (props.containsKey('BririvexPublishPgyerApiKey')) {
                pgyerUploadApiKey = props.getProperty('BririvexPublishPgyerApiKey')
            }
            if (props.containsKey('BririvexPublishPgyerApiUrl')) {
                pgyerApiUrl = props.getProperty('BririvexPublishPgyerApiUrl')
            }
            if (props.containsKey('BririvexPublishPgyerUpdateDescription')) {
                pgyerUpdateDescription = props.getProperty('BririvexPublishPgyerUpdateDescription')
            }
            if (props.containsKey('BririvexPublishPgyerEnableDingdingNotify')) {
                // The boolean result is stored in a String field, which Groovy turns into "true"
                // or "false"; checkAndSendMsg compares it against 'true'.
                enableDingdingNotify = props.getProperty("BririvexPublishPgyerEnableDingdingNotify") == "true"
            }
            if (props.containsKey('BririvexPublishPgyerDingdingWebhookUrl')) {
                dingdingWebhookUrl = props.getProperty('BririvexPublishPgyerDingdingWebhookUrl')
            }
            if (props.containsKey('BririvexPublishPgyerDingdingMentionedMobileList')) {
                // This text is inserted verbatim into the JSON that sendMsg builds, so it must
                // already be a JSON array literal such as ["..."].
                dingdingMentionedMobileList = props.getProperty('BririvexPublishPgyerDingdingMentionedMobileList')
            }
            if (props.containsKey('BririvexPublishPgyerDingdingNotifyTitle')) {
                dingdingNotifyTitle = props.getProperty('BririvexPublishPgyerDingdingNotifyTitle')
            }
        }
        println "加载配置完成\n${this}"
    }

    /**
     * Checks run in order and stop at the first failure, which returns false after a message.
     * Paths must exist on disk, while api, account, password and strategy only have to be
     * non-empty; productType and the signing settings are not checked.
     */
    private def checkJiaguApkConfig() {
        println 'checkJiaguApkConfig'
        if (!javaBinPath || !new File(javaBinPath).exists()) {
            println 'javaBinPath not exists!'
            return false
        }
        if (!encryptionToolPath || !new File(encryptionToolPath).exists()) {
            println 'aijiami encryptionToolPath not exists!'
            return false
        }
        if (!api) {
            println 'aijiami api is empty!'
            return false
        }
        if (!account) {
            println 'aijiami account is empty!'
            return false
        }
        if (!password) {
            println 'aijiami password is empty!'
            return false
        }
        if (!encryptionStrategyName) {
            println 'aijiami encryptionStrategyName is empty!'
            return false
        }
        if (!destPath || !new File(destPath).exists()) {
            println 'destPath not exists!'
            return false
        }
        return true
    }

    /**
     * Runs the encryption jar on srcFilePath and records where the signed output is expected. The
     * outcome is judged by whether that file exists, not by the tool's exit value.
     */
    private def aijiamiJiagu() {
        if (!checkJiaguApkConfig()) {
            println 'aijiamiJiagu,checkJiaguApkConfig fail'
            return null
        }
        println '\njiagu begin'
        // Cleared so a failed run never leaves a previous output path behind.
        destApkFilePath = ''
        // Each run writes into a new subfolder named by the current milliseconds, e.g. "/out"
        // becomes "/out/<millis>"; the field itself is replaced, so later reads see the subfolder.
        destPath = destPath + "/" + System.currentTimeMillis()
        // Example: enableSign true, signFileName "key" and signVersion "4" give " -i true -g key
        // -v 4"; if any of the three is missing, the signing options are left out.
        def signCmd = enableSign && signFileName && signVersion ? ' -i ' + enableSign + ' ' +
                '-g ' + signFileName + ' ' +
                '-v ' + signVersion : ''
        // Example: enabled with flavorPackageName "name" gives " -p true -c name"; if either is
        // missing, the option is left out.
        def flavorPackageCmd = enableFlavorPackage && flavorPackageName ? ' -p ' + enableFlavorPackage + ' ' +
                '-c ' + flavorPackageName : ''
        // Groovy's String.execute splits this command on whitespace and passes quotes through as
        // literal text, so none of the paths or values may contain spaces.
        def jiaguCmd = 'java -jar ' +
                encryptionToolPath + ' ' +
                '-t ' + productType + ' ' +
                '-u ' + api + ' ' +
                '-r ' + account + ' ' +
                '-w ' + password + ' ' +
                '-k ' + srcFilePath + ' ' +
                '-s ' + encryptionStrategyName +
                signCmd + flavorPackageCmd + ' ' +
                '-d ' + destPath
        // the password is masked in the log output
        println '\njiaguCmd:\n' + jiaguCmd.replace(' -w ' + password, ' -w ******')
        // The exit value is only printed; success is decided below by whether the output file
        // exists.
        def result = executeCmd jiaguCmd
        println '\nresult:' + result
        // Example: srcFilePath ".../app-free-release.apk" gives destPath +
        // "/app-free-release_signed.apk". This expects the tool to name its output that way and
        // relies on '/' as the path separator.
        destApkFilePath = destPath + "/" + srcFilePath.substring(srcFilePath.lastIndexOf('/') + 1, srcFilePath.lastIndexOf('.')) + "_signed.apk"
        println '\ndestApkFilePath:' + destApkFilePath
        if (new File(destApkFilePath).exists()) {
            println '\n加固成功'
        } else {
            println '\n加固失败'
        }
        println '\njiagu end'
    }

    /**
     * Sends one multipart POST with three parts: _api_key, buildUpdateDescription and the APK at
     * destApkFilePath. checkUploadApkConfig has to run first because it may fill in a default
     * description that goes into the body.
     */
    def uploadApk(project) {
        if (!checkUploadApkConfig(project.rootDir)) {
            println 'uploadApk,checkUploadApkConfig fail'
            return null
        }
        // The same boundary text is used in the Content-Type header and in every part delimiter,
        // so all of them have to match.
        def TWO_HYPHENS = "--"
        def BOUNDARY = "*********"
        def END = "\r\n"

        def conn = new URL(pgyerApiUrl + '/upload').openConnection()
        conn.setRequestMethod("POST")
        conn.setRequestProperty("Connection", "Keep-Alive")
        conn.setRequestProperty("Charset", "UTF-8")
        conn.setRequestProperty("Content-Type", "multipart/form-data;charset=UTF-8; boundary=" + BOUNDARY)
        conn.setDoInput(true)
        conn.setDoOutput(true)

        def sb = new StringBuilder()
        sb.append(TWO_HYPHENS).append(BOUNDARY).append(END)
        sb.append("Content-Disposition: form-data; name=_api_key")
        sb.append(END).append(END)
        sb.append(this.pgyerUploadApiKey ?: "").append(END)

        sb.append(TWO_HYPHENS).append(BOUNDARY).append(END)
        sb.append("Content-Disposition: form-data; name=buildUpdateDescription")
        sb.append(END).append(END)
        sb.append(this.pgyerUpdateDescription ?: "").append(END)

        sb.append(TWO_HYPHENS).append(BOUNDARY).append(END)
        sb.append("Content-Disposition: form-data; name=file;" + "filename=")
                .append(new File(destApkFilePath).getName())
        sb.append(END).append(END)

        // The text parts and the file part's header are written first as UTF-8, followed by the
        // raw file bytes.
        def dos = new DataOutputStream(conn.getOutputStream())
        dos.write(sb.toString().getBytes("UTF-8"))
        dos.flush()
        // the api key is masked in the log output
        println(sb.toString().replace(pgyerUploadApiKey, '******'))
        // Emptied so that the builder then holds only the line end and closing delimiter that
        // follow the file bytes.
        sb.delete(0, sb.length())

        // The file is copied in 8 KB chunks, so it is never fully loaded into memory.
        def fis = new FileInputStream(destApkFilePath)
        byte[] bf = new byte[8192]
        int len = 0
        while ((len = fis.read(bf)) != -1) {
            dos.write(bf, 0, len)
        }
        sb.append(END)
        sb.append(TWO_HYPHENS).append(BOUNDARY).append(END)
        // writeBytes keeps only the low byte of each char, which is enough here because the
        // trailer is ASCII.
        dos.writeBytes(sb.toString())

        dos.flush()
        fis.close()
        dos.close()

        conn.connect()
        // The response is parsed as JSON; code and the data fields printed below come from it.
        def text = conn.getContent().getText()
        def resp = new JsonSlurper().parseText(text)
        println(text)
        println("*************** upload finish ${new File(destApkFilePath).size()}" +
                "  ${resp.code} ***************")
        println("*************** qrCodeUrl ${resp.data.buildQRCodeURL}" +
                "  build ${resp.data.buildBuildVersion} ***************")
        // checkAndSendMsg throws when the response code is not 0, which fails the task.
        checkAndSendMsg resp
    }

    /**
     * Two-step upload: getCOSToken asks for an endpoint, key and signature, innerUpload then sends
     * the file there, and the response goes through checkAndSendMsg in the same way as in
     * uploadApk.
     */
    def fastUploadApk(Project project) {
        if (!checkUploadApkConfig(project.rootDir)) {
            println 'fastUploadApk,checkUploadApkConfig fail'
            return null
        }
        def tokenObj = getCOSToken(pgyerApiUrl, pgyerUploadApiKey, pgyerUpdateDescription)
        println '\n\n==================请求token成功==================\n\n'
        def resp = innerUpload(tokenObj.data.endpoint,
                tokenObj.data.key,
                tokenObj.data.params.signature,
                tokenObj.data.params."x-cos-security-token",
                new File(destApkFilePath))
        println("*************** upload finish ${new File(destApkFilePath).size()}" +
                "  ${resp.code} ***************")
        println("*************** qrCodeUrl ${resp.data.buildQRCodeURL}" +
                "  build ${resp.data.buildBuildVersion} ***************")
        checkAndSendMsg resp
    }

    /**
     * Returns false if srcFilePath does not exist or the API key is empty. Otherwise it writes
     * defaults into the shared fields for the description, mention list and title, so that the
     * upload and the message that follow both use them.
     */
    private def checkUploadApkConfig(def rootDir) {
        println "checkUploadApkConfig,rootDir:${rootDir}"
        if (!srcFilePath || !new File(srcFilePath).exists()) {
            println 'srcFilePath file not exists!'
            return false
        }
        if (!pgyerUploadApiKey) {
            println 'apiKey is empty!'
            return false
        }
        // 默认为最后一次提交信息
        if (!pgyerUpdateDescription) {
            pgyerUpdateDescription = loadPgyerUpdateDescription(rootDir)
            println 'default pgyerUpdateDescription!'
        }

        if (!dingdingMentionedMobileList) {
            dingdingMentionedMobileList = '[]'
            println "default dingdingMentionedMobileList,${dingdingMentionedMobileList}!"
        }
        if (!dingdingNotifyTitle) {
            // The default title is used only when none was configured in either place.
            dingdingNotifyTitle = 'App版本更新了'
            println "default dingdingNotifyTitle,${dingdingNotifyTitle}!"
        }
        return true
    }

    /**
     * Runs two git commands in rootDir: the first gets the HEAD commit id and the second gets that
     * commit's subject. This needs git on the PATH; otherwise execute throws.
     */
    private static def loadPgyerUpdateDescription(rootDir) {
        def cmd = 'git rev-parse HEAD'
        def lastCommitId = cmd.execute(null, rootDir).text.trim()
        println 'pgyerUpdateDescription,lastCommitId:' + lastCommitId
        // String.execute keeps the quotes around %s as literal text, so git's output comes back
        // wrapped in quotes.
        cmd = 'git log --pretty=format:"%s" ' + lastCommitId + ' -1'
        def lastMsg = cmd.execute(null, rootDir).text.trim()
        // Removes those wrapping quotes, and with them any double quotes inside the commit
        // subject.
        lastMsg = lastMsg.replace("\"", "")
        println 'pgyerUpdateDescription,lastMsg:' + lastMsg
        return lastMsg
    }

    /**
     * Throws with the server's message when code is not 0. Otherwise it sends a notification only
     * if enableDingdingNotify is exactly 'true' and a webhook URL is set.
     */
    private def checkAndSendMsg(def resp) {
        if (resp.code != 0) {
            throw new RuntimeException(resp.message)
        }

        if (enableDingdingNotify == 'true') {
            if (dingdingWebhookUrl != null && dingdingWebhookUrl.length() > 0) {
                try {
                    // buildFileSize is parsed from the response text, e.g. "5242880" gives 5242880
                    // / 1024 / 1024 = "5.00 MB".
                    def size = String.format("%.2f MB", Integer.parseInt(resp.data.buildFileSize) / 1024F / 1024F)
                    return sendMsg("${dingdingNotifyTitle}" +
                            "\n应用名称：${resp.data.buildName}" +
                            "\n应用类型：Android" +
                            "\n版本信息：${resp.data.buildVersion}(Build ${resp.data.buildVersionNo} " +
                            "Pgyer Build ${resp.data.buildBuildVersion})" +
                            "\n应用大小： ${size}" +
                            "\n更新时间：${resp.data.buildUpdated}" +
                            "\n更新内容：${resp.data.buildUpdateDescription}" +
                            "\n二维码： ${resp.data.buildQRCodeURL}" +
                            "\n下载页面： https://www.pgyer.com/${resp.data.buildKey}",
                            dingdingWebhookUrl, dingdingMentionedMobileList)
                } catch (Exception e) {
                    // Formatting or sending errors are printed instead of rethrown, so a failed
                    // notification does not fail the task.
                    return e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Builds the JSON body by hand. The message text is escaped through JsonOutput.toJson, but the
     * mention list is inserted unchanged. Connect and read timeouts are 30 seconds each.
     */
    private static def sendMsg(def data, def dingdingWebhookUrl, def dingdingMentionedMobileList) {
        def conn = new URL(dingdingWebhookUrl).openConnection()
        conn.setRequestMethod("POST")
        conn.setRequestProperty("Connection", "Keep-Alive")
        conn.setRequestProperty("Content-type", "application/json;charset=UTF-8")
        conn.setConnectTimeout(30 * 1000)
        conn.setReadTimeout(30 * 1000)
        conn.setDoInput(true)
        conn.setDoOutput(true)
        def content = "{\n" +
                "    \"msgtype\": \"text\",\n" +
                "    \"text\": {\n" +
                "        \"content\": " + JsonOutput.toJson(data.toString()) + ((dingdingMentionedMobileList != null && dingdingMentionedMobileList.size() > 0) ?
                "        ,\"mentioned_mobile_list\":" + dingdingMentionedMobileList.toString() : "") +
                "    }\n" +
                "}"
        conn.setRequestProperty("Content-Length", String.valueOf(content.length()))
        def dos = new DataOutputStream(conn.getOutputStream())
        dos.write(content.toString().getBytes("UTF-8"))
        println(content)
        dos.flush()
        dos.close()
        conn.connect()
        def result = conn.getContent().getText()
        println result
    }

    /**
     * Generic multipart POST: each map entry becomes a text field, in HashMap iteration order, and
     * an optional file is streamed after them. It throws when the JSON response's code is not 0
     * and otherwise returns the parsed response.
     */
    private static def httpRequest(def url, HashMap map, File file) {
        def TWO_HYPHENS = "--"
        def BOUNDARY = "*********"
        def END = "\r\n"

        def conn = new URL(url).openConnection()
        conn.setRequestMethod("POST")
        conn.setRequestProperty("Connection", "Keep-Alive")
        conn.setRequestProperty("Charset", "UTF-8")
        conn.setRequestProperty("Content-Type", "multipart/form-data;charset=UTF-8; boundary=" + BOUNDARY)
        conn.setDoInput(true)
        conn.setDoOutput(true)

        def sb = new StringBuilder()
        for (String key : map.keySet()) {
            sb.append(TWO_HYPHENS).append(BOUNDARY).append(END)
            sb.append("Content-Disposition: form-data; name=${key}")
            sb.append(END).append(END)
            sb.append(map[key]).append(END)
        }
        // With no file, the body ends after the text fields and no file part or closing delimiter
        // is written.
        if (file != null) {
            sb.append(TWO_HYPHENS).append(BOUNDARY).append(END)
            sb.append("Content-Disposition: form-data; name=file;" + "filename=")
                    .append(file.getName())
            sb.append(END).append(END)
        }

        def dos = new DataOutputStream(conn.getOutputStream())
        dos.write(sb.toString().getBytes("UTF-8"))
        dos.flush()
        println("url:${url}")
        println(sb.toString())

        def fis = null
        if (file != null) {
            sb.delete(0, sb.length())
            fis = new FileInputStream(file)
            byte[] bf = new byte[8192]
            int len = 0
            while ((len = fis.read(bf)) != -1) {
                dos.write(bf, 0, len)
            }
            sb.append(END)
            sb.append(TWO_HYPHENS).append(BOUNDARY).append(END)
            dos.writeBytes(sb.toString())
        }

        dos.flush()
        if (null != fis) {
            fis.close()
        }
        dos.close()

        conn.connect()
        def text = conn.getContent().getText()
        def resp = new JsonSlurper().parseText(text)
        println(text)

        if (resp.code != 0) {
            throw new RuntimeException(resp.message)
        }
        resp
    }

    /**
     * Asks the pgyer API for upload credentials for an Android build; httpRequest has already
     * thrown if code is not 0, so the caller can read resp.data directly.
     */
    private static def getCOSToken(def pgyerApiUrl, def apiKey, def pgyerUpdateDescription) {
        def param = new HashMap()
        param.put("_api_key", apiKey)
        param.put("buildType", "android")
        param.put("buildUpdateDescription", pgyerUpdateDescription)
        return httpRequest(pgyerApiUrl + "/getCOSToken", param, null)
    }

    /**
     * Sends the file to the endpoint from the token response, passing the key, signature and
     * security token as form fields, and the file name also as a metadata field.
     */
    private static def innerUpload(
            String endpoint,
            String key,
            String signature,
            String x_cos_security_token,
            File file) {
        def param = new HashMap()
        param.put("key", key)
        param.put("signature", signature)
        param.put("x-cos-security-token", x_cos_security_token)
        param.put("x-cos-meta-file-name", file.getName())
        return httpRequest(endpoint, param, file)
    }

    /**
     * Runs cmd with javaBinPath as its working directory. It reads stderr on its own thread while
     * it reads stdout, prints both, waits, and returns the exit value.
     */
    private def executeCmd(def cmd) {
        def proc = cmd.execute(null, new File(javaBinPath))
        def errReader = Thread.start { proc.err.eachLine { line -> println 'ERROR: ' + line } }
        proc.in.eachLine { line -> println line }
        errReader.join()
        proc.waitFor()
        def exitValue = proc.exitValue()
        println 'exitValue:' + exitValue
        exitValue
    }

    /**
     * The password and API key appear as ****** when they are set and unchanged when empty or
     * null; every other value, including account, is printed as is.
     */
    @Override
    public String toString() {
        return "BririvexPublishPlugin{" +
                "name='" + publishName + '\'' +
                ", enable=" + enable +
                ", productType='" + productType + '\'' +
                ", flavorName='" + flavorName + '\'' +
                ", buildType='" + buildType + '\'' +
                ", aijiamiEnable=" + aijiamiEnable +
                ", javaBinPath='" + javaBinPath + '\'' +
                ", encryptionToolPath='" + encryptionToolPath + '\'' +
                ", api='" + api + '\'' +
                ", account='" + account + '\'' +
                ", password='" + (password ? '******' : password) + '\'' +
                ", encryptionStrategyName='" + encryptionStrategyName + '\'' +
                ", enableSign=" + enableSign +
                ", signFileName='" + signFileName + '\'' +
                ", signVersion='" + signVersion + '\'' +
                ", enableFlavorPackage=" + enableFlavorPackage +
                ", flavorPackageName='" + flavorPackageName + '\'' +
                ", destPath='" + destPath + '\'' +
                ", pgyerEnable=" + pgyerEnable +
                ", pgyerUploadApiKey='" + (pgyerUploadApiKey ? '******' : pgyerUploadApiKey) + '\'' +
                ", pgyerUpdateDescription='" + pgyerUpdateDescription + '\'' +
                ", enableDingdingNotify='" + enableDingdingNotify + '\'' +
                ", dingdingWebhookUrl='" + dingdingWebhookUrl + '\'' +
                ", dingdingMentionedMobileList='" + dingdingMentionedMobileList + '\'' +
                ", dingdingNotifyTitle='" + dingdingNotifyTitle + '\'' +
                '}'
    }
}

package com.bririvex.plugin

import host.GradleHost
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.PgyerServer

import java.util.zip.ZipFile

import static org.junit.Assert.*

class BririvexPublishPluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    PgyerServer server
    File app
    PrintStream stdout = System.out
    ByteArrayOutputStream output = new ByteArrayOutputStream()

    @Before
    void setUp() {
        // Port 0 lets the system choose a free port, and writeConfig reads it back through
        // server.port, so the server must exist before writeConfig runs; only 'test-key' is
        // accepted.
        server = new PgyerServer(0, 'test-key', temp.newFolder('files'))
        app = temp.newFolder('app')
        // GradleHost names the project after its folder, so 'app' gives the assembled APK the name
        // app-free-release.apk, and the signed APK becomes app-free-release_signed.apk.
        new File(app, 'build.gradle').text = "apply plugin: 'com.android.application'\n" +
                'apply plugin: com.bririvex.plugin.BririvexPublishPlugin\n'
        new File(app, 'src/main').mkdirs()
        // src/main is what the assemble task zips, so this file becomes the classes.dex entry
        // whose content must later differ from 'dex code'.
        new File(app, 'src/main/classes.dex').text = 'dex code'
        new File(app, 'jiagu').mkdirs()
        // Autoflush keeps output current for the log checks that follow each run.
        System.out = new PrintStream(new TeeOutputStream(stdout, output), true, 'UTF-8')
    }

    @After
    void tearDown() {
        System.out = stdout
        server.stop()
    }

    void writeConfig(Map overrides) {
        // The Map plus operator lets entries in overrides replace these defaults key by key.
        Map config = [BririvexPublishName                    : 'publishApp', BririvexPublishGroup: 'bririvex',
                      BririvexPublishEnable                  : 'true', BririvexPublishProductType: 'android',
                      BririvexPublishFlavorName              : 'free', BririvexPublishBuildType: 'release',
                      BririvexPublishAiJiamiEnable           : 'true', BririvexPublishAiJiamiJavaBinPath: '.',
                      BririvexPublishAiJiamiEncryptionToolPath: new File('target/stubs/encryption-tool.jar').absolutePath,
                      BririvexPublishAiJiamiApi              : 'http://127.0.0.1/encryption',
                      BririvexPublishAiJiamiAccount          : 'account', BririvexPublishAiJiamiPassword: 'secret',
                      BririvexPublishAiJiamiEncryptionStrategyName: 'default',
                      BririvexPublishAiJiamiDestPath         : new File(app, 'jiagu').absolutePath,
                      BririvexPublishPgyerEnable             : 'true',
                      BririvexPublishPgyerApiUrl             : "http://127.0.0.1:${server.port}/apiv2/app",
                      BririvexPublishPgyerApiKey             : 'test-key',
                      BririvexPublishPgyerUpdateDescription  : 'first build',
                      BririvexPublishPgyerEnableDingdingNotify: 'true',
                      BririvexPublishPgyerDingdingWebhookUrl : "http://127.0.0.1:${server.port}/robot/send"] + overrides
        Properties props = new Properties()
        // Values such as the GString URLs are converted to String here, because Properties.store
        // expects string values.
        props.putAll(config.collectEntries { k, v -> [k, v.toString()] })
        new File(app, 'local.properties').withWriter('UTF-8') { props.store(it, null) }
    }

    // The log is never cleared within a test, so a second run's assertions also see the first
    // run's output.
    String getLog() {
        output.toString('UTF-8')
    }

    @Test
    void publishEncryptsUploadsAndNotifies() {
        writeConfig([:])
        GradleHost.run(app, ['publishApp'])
        // This expects the tool to have written exactly one folder under jiagu holding one file,
        // because listFiles gives no guaranteed order.
        File signed = new File(app, 'jiagu').listFiles()[0].listFiles()[0]
        assertEquals('app-free-release_signed.apk', signed.name)
        new ZipFile(signed).withCloseable { zip ->
            assertNotEquals('dex code', zip.getInputStream(zip.getEntry('classes.dex')).text)
            assertTrue(zip.getInputStream(zip.getEntry('assets/encryption.properties')).text.contains('strategy=default'))
        }
        assertTrue(log.contains('加固成功'))
        assertTrue(log.contains('"buildName":"app-free-release_signed"'))
        // Tying the size to signed.length() shows that the encrypted APK was uploaded, not the
        // unsigned one.
        assertTrue(log.contains("upload finish ${signed.length()}  0 ***"))
        assertTrue(log.contains('webhook message:\nApp版本更新了\n应用名称：app-free-release_signed'))
        assertTrue(log.contains('更新内容：first build'))
    }

    @Test
    void wrongApiKeyFailsWithServerMessage() {
        // PgyerServer answers a wrong key with code 1002 and this message, and the plugin is
        // expected to raise that message as a RuntimeException.
        writeConfig([BririvexPublishPgyerApiKey: 'wrong-key'])
        try {
            GradleHost.run(app, ['publishApp'])
            fail('upload with a wrong key must fail')
        } catch (RuntimeException e) {
            assertEquals('_api_key not found', e.message)
        }
    }

    @Test
    void missingApkOrConfigStopsBeforeUpload() {
        // An empty account is expected to stop the task before any upload.
        writeConfig([BririvexPublishAiJiamiAccount: ''])
        GradleHost.run(app, ['publishApp'])
        assertTrue(log.contains('aijiami account is empty!'))
        assertFalse(log.contains('upload finish'))

        // With classes.dex gone and the earlier build output deleted, src/main holds no files, so
        // GradleHost skips the assemble task and no APK exists for the second run.
        new File(app, 'src/main/classes.dex').delete()
        new File(app, 'build').deleteDir()
        GradleHost.run(app, ['publishApp'])
        assertTrue(log.contains('srcFilePath构建失败'))
    }

    @Test
    void fastUploadApkSendsFileThroughToken() {
        writeConfig([:])
        // This project is not evaluated through GradleHost, so no task graph runs.
        def project = ProjectBuilder.builder().withProjectDir(app).build()
        BririvexPublishPlugin plugin = new BririvexPublishPlugin()
        plugin.apply(project)
        File apk = new File(app, 'app.apk')
        apk.text = 'apk bytes'
        // Setting the paths directly skips the build and encryption steps.
        plugin.srcFilePath = apk.absolutePath
        plugin.destApkFilePath = apk.absolutePath
        plugin.fastUploadApk(project)
        // PgyerServer counts uploads per file name without .apk, so the second upload of app.apk
        // is build 2; 'apk bytes' is 9 bytes long, which gives buildFileSize 9.
        plugin.fastUploadApk(project)
        assertTrue(log.contains('/apiv2/app/cosUpload'))
        assertTrue(log.contains('"buildFileSize":"9"'))
        assertTrue(log.contains('build 2 ***'))
    }
}

/**
 * Only write(int) is overridden, so each byte goes to first and then to second.
 */
class TeeOutputStream extends OutputStream {
    OutputStream first
    OutputStream second

    TeeOutputStream(OutputStream first, OutputStream second) {
        this.first = first
        this.second = second
    }

    @Override
    void write(int b) {
        first.write(b)
        second.write(b)
    }
}

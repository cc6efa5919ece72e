/*
 * Runs the upload plugin on copies of the example projects: each test copies an example folder
 * into a temporary folder, repoints its file repository URLs, version and keyring at the copy,
 * runs installLocally or uploadArchives through GradleHost, and then inspects the deployed files.
 * The signing test runs three copies in turn: a signed release, a release without a key id, which
 * must fail, and a snapshot without one, which must succeed.
 */
package com.bririvex.plugin

import host.GradleHost
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

import static org.junit.Assert.*

class BririvexUploadPluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /** Copies an example without its build output, with repositories and keyring under the copy; a null drops a key. */
    File copyExample(String name, String version = '1.0.0', Map<String, String> localOverrides = [:]) {
        // Each copy gets its own fresh temporary folder, so several copies of the same example can
        // coexist within one test.
        File dir = new File(temp.newFolder(), name)
        // Build output and .gradle are left out so stale artifacts cannot satisfy the assertions.
        new AntBuilder().copy(todir: dir) {
            fileset(dir: "example/$name", excludes: 'build/**,.gradle/**')
        }
        new File('example/lib/secring.gpg').withInputStream { new File(dir, 'key.gpg') << it }
        File gradleProperties = new File(dir, 'gradle.properties')
        gradleProperties.text = gradleProperties.text.replace("file:example/$name/", "file://$dir/")
                .replace('VERSION_NAME=1.0.0', "VERSION_NAME=$version")
        File localProperties = new File(dir, 'local.properties')
        // Entries in localOverrides win over the default key.gpg path.
        Map<String, String> local = [MAVENSONATYPE_SIGNING_SECRETKEYRINGFILE: 'key.gpg'] + localOverrides
        // Only keys already present as lines in local.properties are changed, because absent keys
        // are not appended; a null value blanks the whole line, which removes that key.
        localProperties.text = local.inject(localProperties.text) { String text, key, value ->
            text.replaceAll(/(?m)^$key=.*$/, value == null ? '' : "$key=$value")
        }
        dir
    }

    List<String> entries(File jar) {
        // The spread operator collects the name of each entry into the list.
        new ZipFile(jar).withCloseable { zip -> zip.entries()*.name }
    }

    @Test
    void installLocallyDeploysJarSourcesJavadocAndPom() {
        File lib = copyExample('lib')
        GradleHost.run(lib, ['installLocally'])
        // The deploy path follows the group, artifact and version layout of a Maven repository.
        File deployed = new File(lib, 'build/localMaven/com/example/example-lib/1.0.0')
        assertTrue(entries(new File(deployed, 'example-lib-1.0.0.jar')).contains('example-lib.properties'))
        assertTrue(new File(deployed, 'example-lib-1.0.0-sources.jar').exists())
        assertTrue(new File(deployed, 'example-lib-1.0.0-javadoc.jar').exists())
        String pom = new File(deployed, 'example-lib-1.0.0.pom').text
        assertTrue(pom.contains('<name>Example Developer</name>'))
        assertTrue(pom.contains('<url>https://example.com/lib/scm</url>'))
    }

    @Test
    void androidLibraryJarsComeFromAndroidSources() {
        File aar = copyExample('aar')
        GradleHost.run(aar, ['installLocally'])
        File deployed = new File(aar, 'build/localMaven/com/example/example-aar/1.0.0')
        // The sources jar is expected to hold the Android source tree, here src/main/java from the
        // android extension.
        assertTrue(entries(new File(deployed, 'example-aar-1.0.0-sources.jar')).contains('com/example/aar/Greeter.java'))
        assertTrue(entries(new File(deployed, 'example-aar-1.0.0-javadoc.jar')).contains('com/example/aar/Greeter.html'))
        // The aar packaging comes from the library stub's archive artifact, which is typed aar.
        assertTrue(new File(deployed, 'example-aar-1.0.0.pom').text.contains('<packaging>aar</packaging>'))
    }

    @Test
    void releaseUploadIsSignedAndRequiresSigningKeyButSnapshotDoesNot() {
        File signed = copyExample('lib')
        GradleHost.run(signed, ['uploadArchives'])
        // The .asc file beside the jar shows that the release upload was signed.
        assertTrue(new File(signed, 'build/release-repo/com/example/example-lib/1.0.0/example-lib-1.0.0.jar.asc').exists())

        File release = copyExample('lib', '1.0.0', [MAVENSONATYPE_SIGNING_KEYID: null])
        try {
            GradleHost.run(release, ['uploadArchives'])
            fail('a release upload without a signing key must fail')
        } catch (Exception e) {
            // The exception text is passed as the assertion message so that a different failure is
            // visible.
            assertTrue(e.toString(), e.message.contains('no configured signatory'))
        }

        // The same missing key id with a snapshot version must still upload, into the snapshot
        // repository.
        File snapshot = copyExample('lib', '1.0.0-SNAPSHOT', [MAVENSONATYPE_SIGNING_KEYID: null])
        GradleHost.run(snapshot, ['uploadArchives'])
        assertTrue(new File(snapshot, 'build/snapshot-repo/com/example/example-lib/1.0.0-SNAPSHOT').isDirectory())
    }
}

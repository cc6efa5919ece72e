/*
 * Reads the artifact coordinates from Gradle project properties and the POM metadata, repository
 * credentials and signing settings from the root project's local.properties. It then applies the
 * maven and signing plugins and, after evaluation, sets up publishing. uploadArchives deploys to a
 * release or snapshot repository with credentials, installLocally deploys to a file repository,
 * and install feeds the local Maven installer. Signing is switched on for the archives. Sources
 * and javadoc jars are built from Android or plain Java sources, depending on which plugin the
 * project applies. Every deployer calls configurePom, so all targets publish the same coordinates
 * and metadata. The fields are the shared state that loadConfig fills before any closure reads
 * them.
 */
package com.bririvex.plugin

import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.maven.MavenDeployment
import org.gradle.api.tasks.Upload
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.javadoc.Javadoc

/**
 * 用于上传本地仓库至远端仓库
 */
class BririvexUploadPlugin implements Plugin<Project> {
    /**
     * Kept so that the repository URL getters can look up project properties after apply has
     * returned.
     */
    Project project

    //artifact name
    String pomName
    String artifactId
    String packaging
    String description
    String versionName
    /**
     * Unlike the fields above, group comes only from local.properties, so it stays null when the
     * MAVENSONATYPE_GROUP key is absent.
     */
    String group

    //pom文件配置
    String pomUrl
    /**
     * Each POM field stays null unless its local.properties key exists, and configurePom writes it
     * into the POM unchanged.
     */
    String pomScmUrl
    String pomScmConnection
    String pomScmDevConnection
    String pomLicenseName
    String pomLicenseUrl
    String pomLicenseDist
    String pomDeveloperId
    String pomDeveloperName

    //maven
    String repositoryUsername
    /**
     * The same credentials authenticate both the release and the snapshot repository.
     */
    String repositoryPassword

    //signing
    String signingKeyId
    /**
     * The signing values are copied into the signing.* project properties by loadConfig, which is
     * where the signing plugin reads its key id, passphrase and keyring path.
     */
    String signingPassword
    String signingSecretKeyRingFilePath

    @Override
    void apply(Project project) {
        this.project = project
        // Loads the fields and signing properties at apply time, before any of the deferred
        // closures below run.
        loadConfig(project)

        project.configure(project) {
            apply plugin: 'maven'
            apply plugin: "signing"
            // Deferred until the build script has been evaluated, so the Android plugin check and
            // the android extension reflect the plugins the project actually applied.
            afterEvaluate {

                //上传到maven仓库
                uploadArchives {
                    repositories {
                        mavenDeployer {
                            // Signs the generated POM just before deployment, so its signature is
                            // uploaded along with the signed archives.
                            beforeDeployment { MavenDeployment deployment -> signing.signPom(deployment) }

                            // The Maven deployer uses this URL for versions that are not snapshots
                            // and the snapshotRepository below for SNAPSHOT versions.
                            repository(url: getReleaseRepositoryUrl()) {
                                authentication(userName: getRepositoryUsername(), password: getRepositoryPassword())
                            }

                            snapshotRepository(url: getSnapshotRepositoryUrl()) {
                                authentication(userName: getRepositoryUsername(), password: getRepositoryPassword())
                            }

                            // Here pom is this deployer's POM, which is filled from the loaded
                            // fields.
                            configurePom(pom)
                        }
                    }
                }

                // Deploys to a file repository under the root project's build directory, with no
                // authentication and no POM signing hook.
                tasks.register('installLocally', Upload) {
                    configuration = configurations.archives
                    repositories {
                        mavenDeployer {
                            // Deploy to rootProject's buildDir/localMaven
                            repository(url: "file://${rootProject.buildDir}/localMaven")
                            configurePom(pom)
                        }
                    }
                }

                // only sign artifacts if we are on a release build and we uploadArchives
                //signing config
                signing {
                    // Signing is required only when the version has no SNAPSHOT and this project's
                    // uploadArchives task is in the task graph. For example, 1.0.0-SNAPSHOT or a
                    // plain install run does not demand a signing key, while 1.0.0 with
                    // uploadArchives does.
                    required { isReleaseBuild() && gradle.taskGraph.hasTask(uploadArchives) }
                    // Signs everything in archives, including the sources and javadoc jars added
                    // in the artifacts block below.
                    sign configurations.archives
                }

                //如果是Android arr项目的配置
                if (project.getPlugins().hasPlugin('com.android.application') || project.getPlugins().hasPlugin('com.android.library')) {
                    // Registered here so that it builds the Android outputs with assemble before
                    // installing the archives configuration.
                    tasks.register('install', Upload) {
                        dependsOn assemble
                        repositories.mavenInstaller {
                            configuration = configurations.archives
                            configurePom(pom)
                        }
                    }

                    tasks.register('androidJavadocs', Javadoc) {
                        source = android.sourceSets.main.java.source
                        // Adds the Android boot classpath so that Javadoc can resolve platform
                        // classes used in the sources.
                        classpath += project.files(android.getBootClasspath().join(File.pathSeparator))
                    }

                    tasks.register('androidJavadocsJar', Jar) {
                        dependsOn androidJavadocs
                        // The classifier gives the jar the -javadoc suffix that Maven repositories
                        // expect next to the main artifact.
                        classifier = 'javadoc'
                        from androidJavadocs.destinationDir
                    }

                    tasks.register('androidSourcesJar', Jar) {
                        classifier = 'sources'
                        from android.sourceSets.main.java.source
                    }
                } else {
                    // This branch configures an existing install task and relies on Java plugin
                    // members such as classes, javadoc and sourceSets.
                    install {
                        repositories.mavenInstaller {
                            configurePom(pom)
                        }
                    }

                    tasks.register('sourcesJar', Jar) {
                        dependsOn classes
                        classifier = 'sources'
                        from sourceSets.main.allSource
                    }

                    tasks.register('javadocJar', Jar) {
                        dependsOn javadoc
                        classifier = 'javadoc'
                        from javadoc.destinationDir
                    }
                }

                // On Java 8 or later, doclint is turned off for every project's Javadoc tasks, so
                // malformed doc comments do not fail the javadoc jar build.
                if (JavaVersion.current().isJava8Compatible()) {
                    allprojects {
                        tasks.withType(Javadoc).tap {
                            configureEach {
                                options.addStringOption('Xdoclint:none', '-quiet')
                            }
                        }

                    }
                }

                // Adding the jars to archives makes uploadArchives, installLocally, install and
                // signing all include them.
                artifacts {
                    // Add sources and javadoc jar files to the list of artifacts that are uploaded
                    if ((project.getPlugins().hasPlugin('com.android.application')) ||
                            (project.getPlugins().hasPlugin('com.android.library'))) {
                        archives androidSourcesJar
                        archives androidJavadocsJar
                    } else {
                        archives sourcesJar
                        archives javadocJar

                    }
                }
            }
        }

    }

    /**
     * Any version containing SNAPSHOT anywhere counts as a snapshot; for example, 2.1.0 gives true
     * and 2.1.0-SNAPSHOT gives false.
     */
    def isReleaseBuild() {
        !versionName.contains("SNAPSHOT")
    }

    def getReleaseRepositoryUrl() {
        // The project property RELEASE_REPOSITORY_URL overrides the default Sonatype staging
        // deploy endpoint.
        return project.hasProperty('RELEASE_REPOSITORY_URL') ? project.RELEASE_REPOSITORY_URL
                : "https://s01.oss.sonatype.org/service/local/staging/deploy/maven2/"
    }

    def getSnapshotRepositoryUrl() {
        // The project property SNAPSHOT_REPOSITORY_URL overrides the default Sonatype snapshots
        // repository.
        return project.hasProperty('SNAPSHOT_REPOSITORY_URL') ? project.SNAPSHOT_REPOSITORY_URL
                : "https://s01.oss.sonatype.org/content/repositories/snapshots/"
    }

    def getRepositoryUsername() {
        return repositoryUsername
    }

    def getRepositoryPassword() {
        return repositoryPassword
    }

    /**
     * 配置pom文件
     */
    def configurePom(pom) {
        // Coordinates are set directly on the POM, while the descriptive metadata goes through the
        // pom.project builder below.
        pom.groupId = group
        pom.artifactId = artifactId
        pom.version = versionName

        // Inside the builder each call becomes an XML element, so scm, licenses and developers
        // come out as nested POM sections with one license and one developer.
        pom.project {
            name pomName
            packaging packaging
            description description
            url pomUrl

            scm {
                url pomScmUrl
                connection pomScmConnection
                developerConnection pomScmDevConnection
            }

            licenses {
                license {
                    name pomLicenseName
                    url pomLicenseUrl
                    distribution pomLicenseDist
                }
            }

            developers {
                developer {
                    id pomDeveloperId
                    name pomDeveloperName
                }
            }
        }
    }

    /**
     * Reading POM_NAME, POM_ARTIFACT_ID, POM_PACKAGING, POM_DESCRIPTION and VERSION_NAME through
     * dynamic project properties requires each of them to be defined. local.properties must exist
     * in the root project directory and is read as UTF-8.
     */
    def loadConfig(Project project) {
        //artifact name
        pomName = project.POM_NAME
        artifactId = project.POM_ARTIFACT_ID
        packaging = project.POM_PACKAGING
        description = project.POM_DESCRIPTION
        versionName = project.VERSION_NAME

        //local.properties config
        Properties localProps = new Properties()
        new File(project.getRootDir().path + "/local.properties").withReader("utf-8") {
            localProps.load(it)
        }

        if (localProps != null) {
            // Each key is copied only when present, so a missing key leaves its field null instead
            // of setting it to an empty string.
            if (localProps.containsKey("MAVENSONATYPE_GROUP")) {
                group = localProps.getProperty("MAVENSONATYPE_GROUP")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_URL")) {
                pomUrl = localProps.getProperty("MAVENSONATYPE_POM_URL")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_SCM_URL")) {
                pomScmUrl = localProps.getProperty("MAVENSONATYPE_POM_SCM_URL")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_SCM_CONNECTION")) {
                pomScmConnection = localProps.getProperty("MAVENSONATYPE_POM_SCM_CONNECTION")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_SCM_DEV_CONNECTION")) {
                pomScmDevConnection = localProps.getProperty("MAVENSONATYPE_POM_SCM_DEV_CONNECTION")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_LICENCE_NAME")) {
                pomLicenseName = localProps.getProperty("MAVENSONATYPE_POM_LICENCE_NAME")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_LICENCE_URL")) {
                pomLicenseUrl = localProps.getProperty("MAVENSONATYPE_POM_LICENCE_URL")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_LICENCE_DIST")) {
                pomLicenseDist = localProps.getProperty("MAVENSONATYPE_POM_LICENCE_DIST")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_DEVELOPER_ID")) {
                pomDeveloperId = localProps.getProperty("MAVENSONATYPE_POM_DEVELOPER_ID")
            }

            if (localProps.containsKey("MAVENSONATYPE_POM_DEVELOPER_NAME")) {
                pomDeveloperName = localProps.getProperty("MAVENSONATYPE_POM_DEVELOPER_NAME")
            }

            if (localProps.containsKey("MAVENSONATYPE_NEXUS_USERNAME")) {
                repositoryUsername = localProps.getProperty("MAVENSONATYPE_NEXUS_USERNAME")
            }

            if (localProps.containsKey("MAVENSONATYPE_NEXUS_PASSWORD")) {
                repositoryPassword = localProps.getProperty("MAVENSONATYPE_NEXUS_PASSWORD")
            }

            if (localProps.containsKey("MAVENSONATYPE_SIGNING_KEYID")) {
                signingKeyId = localProps.getProperty("MAVENSONATYPE_SIGNING_KEYID")
            }

            if (localProps.containsKey("MAVENSONATYPE_SIGNING_PASSWORD")) {
                signingPassword = localProps.getProperty("MAVENSONATYPE_SIGNING_PASSWORD")
            }

            if (localProps.containsKey("MAVENSONATYPE_SIGNING_SECRETKEYRINGFILE")) {
                signingSecretKeyRingFilePath = localProps.getProperty("MAVENSONATYPE_SIGNING_SECRETKEYRINGFILE")
            }

            //set signing properties
            project.ext.set("signing.keyId", signingKeyId)
            project.ext.set("signing.password", signingPassword)
            project.ext.set("signing.secretKeyRingFile", signingSecretKeyRingFilePath)
        }

        // Prints the loaded configuration through toString after loading.
        println("加载配置完成\n${this}")
    }

    /**
     * Builds the configuration dump that loadConfig prints, listing every field by name.
     */
    @Override
    public String toString() {
        // passwords are masked so they don't end up in the build log
        return "BririvexUploadPlugin{" +
                "pomName='" + pomName + '\'' +
                ", artifactId='" + artifactId + '\'' +
                ", packaging='" + packaging + '\'' +
                ", description='" + description + '\'' +
                ", versionName='" + versionName + '\'' +
                ", group='" + group + '\'' +
                ", pomUrl='" + pomUrl + '\'' +
                ", pomScmUrl='" + pomScmUrl + '\'' +
                ", pomScmConnection='" + pomScmConnection + '\'' +
                ", pomScmDevConnection='" + pomScmDevConnection + '\'' +
                ", pomLicenseName='" + pomLicenseName + '\'' +
                ", pomLicenseUrl='" + pomLicenseUrl + '\'' +
                ", pomLicenseDist='" + pomLicenseDist + '\'' +
                ", pomDeveloperId='" + pomDeveloperId + '\'' +
                ", pomDeveloperName='" + pomDeveloperName + '\'' +
                ", repositoryUsername='" + repositoryUsername + '\'' +
                ", repositoryPassword='" + (repositoryPassword == null ? null : '******') + '\'' +
                ", signingKeyId='" + signingKeyId + '\'' +
                ", signingPassword='" + (signingPassword == null ? null : '******') + '\'' +
                ", signingSecretKeyRingFilePath='" + signingSecretKeyRingFilePath + '\'' +
                '}'
    }
}

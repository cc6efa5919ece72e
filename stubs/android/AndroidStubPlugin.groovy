/*
 * Stand-in for the Android Gradle plugin (ids com.android.application and com.android.library),
 * which is not served here. It has only what the bririvex plugins use: the android extension with
 * sourceSets.main.java.source and getBootClasspath(), assemble, and assemble<Flavor><BuildType>
 * tasks that zip the project's src/main into
 * buildDir/outputs/apk/[<flavor>/]<buildType>/<project>-[<flavor>-]<buildType>.apk.
 */
package stubs

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.tasks.bundling.Zip

class AndroidStubPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.plugins.apply(JavaBasePlugin)
        project.extensions.create('android', AndroidExtension, project)
        project.tasks.addRule('Pattern: assemble<Flavor><BuildType>') { String taskName ->
            def matcher = taskName =~ /^assemble([A-Z]\w*?)?([A-Z][^A-Z]*)$/
            if (!matcher) {
                return
            }
            String flavor = matcher.group(1) ? matcher.group(1).uncapitalize() : ''
            String buildType = matcher.group(2).uncapitalize()
            project.tasks.create(taskName, Zip) {
                from project.file('src/main')
                archiveFileName.set("${project.name}-${flavor ? flavor + '-' : ''}${buildType}.apk")
                destinationDirectory.set(project.file("${project.buildDir}/outputs/apk/${flavor ? flavor + '/' : ''}${buildType}"))
            }
        }
        project.tasks.named('assemble') { dependsOn 'assembleRelease' }
    }
}

/**
 * A library's release package is its archive, as the Android library plugin's output is.
 */
class AndroidLibraryStubPlugin extends AndroidStubPlugin {

    @Override
    void apply(Project project) {
        super.apply(project)
        project.artifacts.add('archives', project.tasks.getByName('assembleRelease')) {
            type = 'aar'
            extension = 'aar'
        }
    }
}

class AndroidExtension {
    final Map sourceSets

    AndroidExtension(Project project) {
        sourceSets = [main: [java: [source: project.files('src/main/java')]]]
    }

    /**
     * The running JDK's platform classes stand in for android.jar.
     */
    List<File> getBootClasspath() {
        [new File(System.getProperty('java.home'), 'lib/jrt-fs.jar')]
    }
}

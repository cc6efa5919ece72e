/*
 * A short host that does Gradle's part for the example projects, because Gradle is not served
 * here as a distribution. It builds the project with Gradle's own ProjectBuilder, loads
 * gradle.properties, applies build.gradle, fills the task graph with the named tasks and runs
 * every task's actions in dependency order.
 * Usage: GradleHost <project folder> <task>...
 */
package host

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

class GradleHost {

    static void main(String[] args) {
        try {
            run(new File(args[0]), args.drop(1) as List)
        } catch (Throwable e) {
            println "FAILURE: ${e}"
            for (Throwable cause = e.cause; cause; cause = cause.cause) {
                println "Caused by: ${cause}"
            }
            System.exit(1)
        }
        System.exit(0)
    }

    static Project run(File folder, List<String> taskNames) {
        File dir = folder.canonicalFile
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
                .withGradleUserHomeDir(new File(dir, '.gradle')).build()
        File gradleProperties = new File(dir, 'gradle.properties')
        if (gradleProperties.exists()) {
            Properties props = new Properties()
            gradleProperties.withInputStream { props.load(it) }
            props.each { key, value -> project.extensions.extraProperties.set(key, value) }
        }
        project.apply(from: new File(dir, 'build.gradle'))
        project.evaluate()
        def graph = project.gradle.taskGraph
        graph.addEntryTasks(taskNames.collect { project.tasks.getByName(it) })
        graph.populate()
        graph.allTasks.each { task ->
            println "> Task ${task.path}"
            if (!task.enabled || !task.onlyIf.isSatisfiedBy(task)
                    || (task.inputs.hasSourceFiles && task.inputs.sourceFiles.empty)) {
                println 'SKIPPED'
                return
            }
            task.outputs.files.each { File output ->
                (output.name.contains('.') ? output.parentFile : output).mkdirs()
            }
            task.outputs.setPreviousOutputFiles(project.files())
            task.actions.each { it.execute(task) }
        }
        project
    }
}

/*
 * Adds a Gradle plugin that registers an `installer` configuration block and, once an Android app
 * project is evaluated, creates install tasks for its debug variants. Each `sysInstall<Variant>`
 * task builds the variant and then passes the APK file, application id and debug flag to the
 * extension's `sysInstall`. One shared `sysAndroidTest` task builds the test APK, works out its
 * path from the first debug output, installs it with adb and runs instrumentation.
 */
package cc.ybin.android.installer

import org.apache.commons.io.FilenameUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * 通过 adb 命令安装 debug apk，执行 sysInstall task
 */
class InstallerPlugin implements Plugin<Project> {
    public static final String TAG = "SysInstaller"

    @Override
    void apply(Project project) {
        // 扩展 configuration block
        project.extensions.create('installer', InstallerConfig)

        // Waiting until evaluation ends means the `android` extension and its variants already
        // exist.
        project.afterEvaluate { p ->
            println("project: " + p.name + " evaluated.")
            // at-least android project
            if (!p.hasProperty('android')) {
                println("project: $p.name is not android app project.")
                return
            }

            p.android.applicationVariants.all { variant ->
                if ("debug".equalsIgnoreCase(variant.buildType.name)) {
                    //使用对象打印方法，可以在这里打印出所有的变量
                    printProperties(variant)

                    String taskName = "sysInstall${variant.name.capitalize()}"
                    // The install task is created inside the outputs loop by the first output
                    // only, such as the first APK split, so it points at that output's APK file.
                    variant.outputs.each { output ->
                        if (!p.tasks.findByName(taskName)) p.tasks.create(taskName) {
                            println("add task: " + taskName + " for apk: " + output.outputFile.getAbsolutePath())
                            // Depending on the assemble task makes sure the APK exists before
                            // `doLast` installs it.
                            dependsOn "assemble${variant.name.capitalize()}"
                            // The extension, including its `debug` flag, is read when the task
                            // runs, so values from the `installer` block are used.
                            doLast {
                                // 配置DEBUG开关
                                p.installer.sysInstall(p,
                                        null, variant.applicationId,
                                        output.outputFile, variant, p.installer.debug)
                            }
                        }

                        def testTaskName = "sysAndroidTest"
                        // Only the first debug output seen creates this task, so its path and
                        // application id come from that variant.
                        if (!p.tasks.findByName(testTaskName)) {
                            p.tasks.create(testTaskName) {
                                dependsOn "assembleAndroidTest"
                                doLast {
                                    String absPath = output.outputFile.getAbsolutePath()
                                    String path = output.outputFile.getParent()
                                    String baseName = FilenameUtils.getBaseName(absPath)

                                    String testApkPath = null
                                    // Without flavors, for example .../outputs/apk/app-debug.apk
                                    // becomes .../outputs/apk/app-debug-androidTest.apk.
                                    if (path.endsWith("outputs${File.separator}apk")) {
                                        testApkPath = path + File.separator + baseName + "-androidTest.apk"
                                    } else {
                                        def flavorName = variant.flavorName ?: variant.buildType.name
                                        // With flavor free, for example
                                        // .../apk/free/debug/app-free-debug.apk first becomes
                                        // .../apk/androidTest/free/debug/app-free-debug.apk. Only
                                        // the first match is replaced, and the flavor name is read
                                        // as a regex. Without flavors the build type folder takes
                                        // its place: .../apk/debug/app-debug.apk.
                                        testApkPath = absPath.replaceFirst(flavorName,
                                                "androidTest/${flavorName}")
                                        testApkPath = testApkPath.replace(".apk", "-androidTest.apk")
                                    }
                                    println "syb: " + testApkPath
                                    def instTestApk = "adb install -t -r ${testApkPath}"
                                    def startTest = "adb shell am instrument -w -r ${variant.applicationId}.test/android.support.test.runner.AndroidJUnitRunner"
                                    // Gradle's exec fails on a non-zero exit code, so
                                    // instrumentation runs only after the install succeeds.
                                    p.exec {
                                        commandLine 'cmd', '/c', instTestApk
                                    }
                                    p.exec {
                                        commandLine 'cmd', '/c', startTest
                                    }
                                }
                            }
                        } else {
                            println("Task $testTaskName already exists.")
                        }
                    }
                }
            }
        }
    }

    // 打印出某个对象中的所有属性和值
    private void printProperties(Object obj) {
        if (obj == null) return
        println(">>> Properties for: ${obj}")
        def filtered = ['class', 'active']
        // Sorting by key puts one key=value entry per line in a fixed order, leaving out `class`
        // and `active`.
        println(obj.properties.sort { it.key }
                .collect { it }
                .findAll { !filtered.contains(it.key) }
                .join("\n"))
        println('===============')
    }
}

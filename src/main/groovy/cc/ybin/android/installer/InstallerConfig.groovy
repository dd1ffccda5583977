/*
 * Installs a built APK and its native libraries into /system/priv-app on a rooted device by
 * running adb commands, so the app runs as a privileged system app. sysInstall requires `id -u` to
 * print 0, then asks pm where the package lives, remounts and, if it exists, deletes that
 * directory. It then calls sysInstallSo to refill lib/<ISA> with the variant's .so files. Finally it
 * either pushes and restarts the app or remounts, pushes and reboots. With debug true, the
 * commands that change the device are only printed, but the two queries still run.
 */
package cc.ybin.android.installer

import groovy.io.FileType
import org.gradle.api.GradleException
import org.gradle.api.Project

/**
 * 应用配置
 */
class InstallerConfig {
    def debug = false

    /**
     * 将debug输入的apk安装为系统应用的一部分，必要时自动重启系统生效
     *
     * 多设备时需要在每个命令中指定设备id
     *
     * 使用此方法安装要求设备已经root
     * @param project project对象
     * @param device 设备id
     * @param appId 包名
     * @param apk 待安装的apk文件
     * @param debug debug模式只打印命令不执行命令
     */
    def sysInstall(Project project, String device, String appId, File apk, def variant, boolean debug) {
        // A serial picks one device when several are attached; null lets adb use the only
        // connected one.
        def adb = device == null ? "adb" : "adb -s $device"
        def cmdRemount = "$adb remount"
        def cmdPush = "$adb push ${apk.getAbsolutePath()} " +
                "/system/priv-app/$appId/${apk.getName()}"
        def cmdDisable = "$adb shell pm disable $appId"
        def cmdEnable = "$adb shell pm enable $appId"
        def cmdStart = "$adb shell am start $appId/com.zte.camera.CameraActivity"
        def cmdReboot = "$adb shell reboot"
        def pkgExists = true
        // One buffer serves both queries, so the reset after the root check keeps its output out
        // of the pm path result.
        new ByteArrayOutputStream().withStream { os ->
            project.exec {
                commandLine 'cmd', '/c', "$adb shell id -u"
                standardOutput = os
            }
            // trim drops the trailing newline, so "0\n" from a root shell passes.
            if (!'0'.equalsIgnoreCase(os.toString().trim())) {
                throw new GradleException(">>>>>> device is not rooted. " +
                        "If you're sure it has been rooted, run again please! <<<<<<")
            }
            os.reset()

            project.exec {
                commandLine 'cmd', '/c', "$adb shell pm path $appId"
                standardOutput = os
            }
            // Empty output means pm reports no such package.
            pkgExists = !os.toString().trim().isEmpty()
            def pkgDir = os.toString()
            if (pkgExists) {
                // 从 "package:/.../xxx.apk" 中取出apk所在目录
                pkgDir = pkgDir.substring(0, pkgDir.indexOf(".apk"))
                // Tracing "package:/system/priv-app/foo/foo.apk": cutting at ".apk" gives
                // "package:/system/priv-app/foo/foo", then taking text after ":/" up to the last
                // "/" gives "system/priv-app/foo".
                pkgDir = pkgDir.substring(pkgDir.indexOf(":/") + 2, pkgDir.lastIndexOf("/"))
            }
            // Remounting first makes /system writable for sysInstallSo, also on a first install.
            (pkgExists ? [cmdRemount, "$adb shell rm -rf $pkgDir"] : [cmdRemount]).each { cmd ->
                println((debug ? "debug: " : ">>>>>> ") + cmd)
                if (!debug) project.exec {
                    commandLine 'cmd', '/c', cmd
                }
            }
            //install *.so
            sysInstallSo(project, device, appId, variant, debug)
            // The path without a reboot is used only when the existing directory name contains
            // appId; disable then enable makes pm reload the package before the activity starts.
            def cmds = pkgExists && pkgDir.contains(appId) ? [cmdPush, cmdDisable, cmdEnable, cmdStart] : [cmdRemount, cmdPush, cmdReboot]
            cmds.each { cmd ->
                println((debug ? "debug: " : ">>>>>> ") + cmd)
                if (!debug) project.exec {
                    commandLine 'cmd', '/c', cmd
                }
            }
        }
    }

    /**
     * 安装.so文件
     * @param debug debug模式只打印命令不执行命令
     */
    def sysInstallSo(Project p, String device, String appId, def variant, boolean debug) {
        def soList = []
        def adb = device == null ? "adb" : "adb -s $device"
        //收集当前变体支持的ABI下的.so文件
        // A project without native libraries has no mergeJniLibs folder, so nothing is collected.
        def jniLibs = new File("$p.buildDir/intermediates/transforms/mergeJniLibs")
        if (jniLibs.exists()) jniLibs.traverse(type: FileType.FILES) {
            // A file qualifies if its path contains any non-empty supported ABI name; empty names
            // are skipped because every path contains "".
            def valid = variant.variantData.variantConfiguration.supportedAbis.any { abi ->
                return it.getAbsolutePath().contains(abi) && !''.equals(abi)
            }
            if (valid) soList.add(it.getAbsolutePath())
        }
        println("process .so files ......")
        // Deleting and recreating lib/arm removes stale libraries; unlike sysInstall, these run
        // through String.execute and wait for each process.
        def delDir = "$adb shell rm -rf /system/priv-app/$appId/lib/arm/"
        def mkDir = "$adb shell mkdir -p /system/priv-app/$appId/lib/arm/"

        // Runs one command and fails the task on a non-zero exit code.
        def run = { String cmd ->
            if (cmd.execute().waitFor() != 0) throw new GradleException(">>>>>> failed: $cmd <<<<<<")
        }

        if (debug) {
            println(delDir)
            println(mkDir)
        } else {
            run(delDir)
            run(mkDir)
        }

        // Each collected file is pushed into the lib folder of its ABI directory's instruction set:
        // lib/arm for armeabi and armeabi-v7a, lib/arm64 for arm64-v8a, lib/<ABI> for the others.
        soList.each {
            def abi = new File(it).parentFile.name
            def isa = abi.startsWith('armeabi') ? 'arm' : abi == 'arm64-v8a' ? 'arm64' : abi
            def cmd = "$adb push $it /system/priv-app/$appId/lib/$isa/${new File(it).name}"
            if (debug) println cmd else run(cmd)
        }

    }
}

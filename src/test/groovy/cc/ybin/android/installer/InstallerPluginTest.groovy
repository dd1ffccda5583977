/*
 * Tests the installer plugin end to end by running a real gradle process on a scratch copy of the
 * example project and checking what lands in plain folders that act as devices. Before each test,
 * copyExample builds the temporary layout. A test then creates its device folders with device, may
 * edit build.gradle as text, and calls gradle. The gradle process gets the stubs folder first on
 * PATH and the devices folder in ADB_STUB_DEVICES. Afterwards, files and log read each device
 * folder and its .adb.log to check the result.
 */
package cc.ybin.android.installer

import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.nio.file.Files

/**
 * Runs Debian's gradle on a copy of example/, with the stand-ins of stubs/ for cmd, adb and the
 * Android Gradle plugin, and checks the device folders, their adb log and the build's output.
 */
class InstallerPluginTest {
    /**
     * The working directory must hold example, stubs and target, since setup links and copies them
     * from here.
     */
    static final File ROOT = new File(System.getProperty('user.dir'))
    static final String APP_ID = 'cc.ybin.example'
    /**
     * Device-relative paths with no leading slash; the debug test adds the slash when matching
     * printed adb targets.
     */
    static final String APK = 'system/priv-app/cc.ybin.example/example-free-debug.apk'
    static final String SO = 'system/priv-app/cc.ybin.example/lib/arm/libnative-arm.so'

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    File project, devices, buildFile

    @Before
    void copyExample() {
        // Links stubs and target beside the copied example, so the copy has the same sibling
        // layout as under ROOT.
        ['stubs', 'target'].each {
            Files.createSymbolicLink(new File(tmp.root, it).toPath(), new File(ROOT, it).toPath())
        }
        // The exit code is checked so that a failed copy stops the test before gradle runs on a
        // missing project.
        assert "cp -r $ROOT/example $tmp.root".execute().waitFor() == 0
        project = new File(tmp.root, 'example')
        // Drops any build outputs copied from example, so each test builds from scratch.
        new File(project, 'build').deleteDir()
        buildFile = new File(project, 'build.gradle')
        devices = tmp.newFolder('devices')
    }

    /**
     * Each apks entry is a path inside the device folder, written with a package line for APP_ID;
     * with no entries the device starts empty.
     */
    File device(String serial, String... apks) {
        def dev = new File(devices, serial)
        dev.mkdirs()
        apks.each {
            def apk = new File(dev, it)
            apk.parentFile.mkdirs()
            apk.text = "package=$APP_ID\n"
        }
        dev
    }

    /**
     * Stderr is merged into the returned text, and an unexpected exit code fails with that whole
     * output as the message.
     */
    String gradle(List<String> tasks, int exitCode = 0) {
        def builder = new ProcessBuilder(['gradle', '--offline', '--no-daemon'] + tasks)
                .directory(project).redirectErrorStream(true)
        // Stubs go first so their cmd and adb win over any real ones; toString turns the GString
        // into the String the environment map holds.
        builder.environment().PATH = "$ROOT/stubs:${System.getenv('PATH')}".toString()
        builder.environment().ADB_STUB_DEVICES = devices.path
        def process = builder.start()
        // All output is read before waitFor, so a full pipe cannot block the child.
        def out = process.inputStream.text
        assert process.waitFor() == exitCode: out
        out
    }

    static Set<String> files(File dev) {
        def files = [] as Set
        // Records each file as a path relative to the device, for example
        // devices/dev1/system/x.apk becomes system/x.apk.
        dev.eachFileRecurse(groovy.io.FileType.FILES) { files << dev.toPath().relativize(it.toPath()).toString() }
        // The adb log is left out so that only installed content is compared.
        files - '.adb.log'
    }

    static String log(File dev) {
        new File(dev, '.adb.log').text
    }

    @Test
    void installsNewPackageAsSystemAppAndReboots() {
        def dev = device('dev1')
        def out = gradle(['sysInstallFreeDebug', 'tasks', '--all'])
        assert files(dev) == [APK, SO] as Set
        assert log(dev).contains('\nremount\npush ')
        assert log(dev).endsWith('\nshell reboot\n')
        assert out.contains('sysInstallPaidDebug') && !out.contains('sysInstallFreeRelease')
    }

    @Test
    void installsEachAbiIntoItsLibFolderAndNoLibrariesWithoutJniLibs() {
        def dev = device('dev1')
        // The replace silently does nothing if build.gradle lacks this exact text, and the
        // assertions below then fail.
        buildFile.text = buildFile.text.replace("abiFilters = ['armeabi-v7a']", "abiFilters = ['armeabi-v7a', 'arm64-v8a']")
        def arm64 = new File(project, 'src/main/jniLibs/arm64-v8a/libnative-arm.so')
        arm64.parentFile.mkdirs()
        arm64.text = '64-bit'
        gradle(['sysInstallFreeDebug'])
        assert files(dev) == [APK, SO, SO.replace('/arm/', '/arm64/')] as Set
        assert new File(dev, SO.replace('/arm/', '/arm64/')).text == '64-bit'
        assert new File(dev, SO).text == new File(project, 'src/main/jniLibs/armeabi-v7a/libnative-arm.so').text

        // Second half: a fresh device, no jniLibs and a clean build must yield the APK alone.
        dev.deleteDir()
        device('dev1')
        new File(project, 'src/main/jniLibs').deleteDir()
        new File(project, 'build').deleteDir()
        gradle(['sysInstallFreeDebug'])
        assert files(dev) == [APK] as Set
    }

    @Test
    void variantWithSeveralOutputsGetsOneTaskForTheFirst() {
        def dev = device('dev1')
        // Adds a second output to each variant as it is created, after the first one.
        buildFile << """
android.applicationVariants.whenObjectAdded { it.outputs << [outputFile: file('split.apk')] }
"""
        gradle(['sysInstallFreeDebug'])
        assert files(dev) == [APK, SO] as Set
    }

    @Test
    void replacesInstalledFolderAndRestartsAppWithoutReboot() {
        // An existing folder whose APK names APP_ID marks the app as already installed, under a
        // different folder name.
        def dev = device('dev1', "system/priv-app/${APP_ID}_old/old.apk")
        gradle(['sysInstallFreeDebug'])
        assert files(dev) == [APK, SO, '.disabled'] as Set
        assert log(dev).contains("shell rm -rf system/priv-app/${APP_ID}_old\n")
        assert log(dev).contains("\nshell pm disable $APP_ID\nshell pm enable $APP_ID\nshell am start $APP_ID/")
        assert !log(dev).contains('reboot')
    }

    @Test
    void failsOnUnrootedDevice() {
        def dev = device('dev1')
        new File(dev, '.unrooted').text = ''
        assert gradle(['sysInstallFreeDebug'], 1).contains('device is not rooted')
        assert files(dev) == ['.unrooted'] as Set
    }

    @Test
    void debugOnlyPrintsCommands() {
        def dev = device('dev1')
        buildFile.text = buildFile.text.replace('debug = false', 'debug = true')
        def out = gradle(['sysInstallFreeDebug'])
        assert files(dev).isEmpty()
        assert out.contains("debug: adb push $project/build/outputs/apk/example-free-debug.apk /$APK")
        assert out.contains("debug: adb shell reboot")
        assert out.contains("adb shell mkdir -p /system/priv-app/$APP_ID/lib/arm/")
        assert out.contains("lib/armeabi-v7a/libnative-arm.so /system/priv-app/$APP_ID/lib/arm/")
    }

    @Test
    void sysAndroidTestInstallsTestApkAndRunsInstrumentation() {
        def dev = device('dev1', "data/app/$APP_ID/base.apk")
        gradle(['sysAndroidTest'])
        assert files(dev).contains("data/app/${APP_ID}.test/base.apk".toString())
        assert log(dev).contains("shell am instrument -w -r ${APP_ID}.test/")

        // Swapping the flavors line for apkFolders = true moves the test APK into the
        // androidTest/debug output folder checked below.
        buildFile.text = buildFile.text.replace("productFlavors = ['free', 'paid']", 'apkFolders = true')
        gradle(['sysAndroidTest'])
        assert log(dev).contains("install -t -r $project/build/outputs/apk/androidTest/debug/example-debug-androidTest.apk")
    }

    @Test
    void sysInstallWithSerialChangesOnlyThatDevice() {
        def one = device('one')
        def two = device('two')
        buildFile << '''
task installOnOne(dependsOn: 'assembleFreeDebug') {
    doLast {
        def variant = android.applicationVariants.getByName('freeDebug')
        installer.sysInstall(project, 'one', variant.applicationId, variant.outputs[0].outputFile, variant, false)
    }
}
'''
        gradle(['installOnOne'])
        assert files(one) == [APK, SO] as Set
        assert !two.list()
    }

    @Test
    void projectWithoutAndroidGetsNoTasks() {
        // Keeps only the text before 'apply from', so the android setup that follows it never
        // loads.
        buildFile.text = buildFile.text.substring(0, buildFile.text.indexOf('apply from'))
        def out = gradle(['tasks', '--all'])
        assert out.contains('project: example is not android app project.')
        assert !out.contains('sysInstall') && !out.contains('sysAndroidTest')
    }
}

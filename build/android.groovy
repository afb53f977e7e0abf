// Runs in Maven's initialize phase (gmavenplus). Maven knows nothing of Android, so this script:
// 1. puts each AAR's classes.jar (and its libs/*.jar) on the class path and keeps its res/ and package for aapt;
// 2. compiles src/main/java without the pom's build.excluded list (a filtered copy under target/);
// 3. runs Debian's aapt: com.fenrivia.chinawisdom.R, the AARs' R classes and target/resources.ap_;
// 4. writes com/android/tools/test_config.properties, by which Robolectric finds the manifest and resources.
import java.nio.file.*
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def appPackage = 'com.fenrivia.chinawisdom'
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0]} failed:\n${out}")
}

def unzip = { File zip, File dir, Closure<Boolean> keep ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !keep(e.name)) return
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = z.getInputStream(e).bytes
        }
    }
}

// 1. AARs
def aarRes = []
def aarPackages = []
def extra = []
def artifacts = new LinkedHashSet(project.artifacts)
artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    def aar = a.file
    if (!new File(dir, '.done').exists()) {
        unzip(aar, dir) { String n -> !n.startsWith('jni/') && !n.startsWith('prefab/') }
        if (new File(dir, 'res').directory) new File(dir, 'res').eachFileRecurse { f ->
            if (f.file && f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                def t = f.getText('UTF-8')
                def r = t.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                if (r != t) f.setText(r, 'UTF-8')
            }
        }
        new File(dir, '.done').text = ''
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def libs = new File(dir, 'libs')
    if (libs.directory) {
        libs.listFiles().findAll { it.name.endsWith('.jar') }.sort().each { j ->
            def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
            lib.file = j
            extra << lib
        }
    }
    def aarResDir = new File(dir, 'res')
    if (aarResDir.directory && aarResDir.list().length > 0) {
        aarRes << aarResDir.absolutePath
        def manifest = new File(dir, 'AndroidManifest.xml')
        def pkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)
        if (pkg.find()) aarPackages << pkg.group(1)
    }
}
artifacts.addAll(extra)
project.artifacts = artifacts

// 2. Sources without the excluded list
// -Dbuild.excluded=... on the command line overrides the pom's list (to try a package in).
def excluded = (session.userProperties['build.excluded'] ?: project.properties['build.excluded'] ?: '').split(/[\s,]+/).findAll { it }
def fs = FileSystems.default
def matchers = excluded.collect { fs.getPathMatcher("glob:${it}") }
def src = new File(base, 'src/main/java').toPath()
def filtered = new File(target, 'filtered-src')
filtered.deleteDir()
Files.walk(src).filter { Files.isRegularFile(it) }.each { p ->
    def rel = src.relativize(p)
    if (matchers.any { it.matches(rel) }) return
    def out = filtered.toPath().resolve(rel.toString())
    Files.createDirectories(out.parent)
    Files.copy(p, out)
}
project.compileSourceRoots.clear()
project.addCompileSourceRoot(filtered.absolutePath)
def stubs = new File(base, 'stubs/main')
if (stubs.directory) project.addCompileSourceRoot(stubs.absolutePath)
def testStubs = new File(base, 'stubs/test')
if (testStubs.directory) project.addTestCompileSourceRoot(testStubs.absolutePath)

// npm packages' Android sources, as React Native's autolinking would compile them. npmSource(pkg, version,
// globs) fetches the package once with `npm pack` into target/npm/ and copies the files its globs name
// (relative to the package's android/src/) into target/npm-src/, by their package, a compile source root.
def npmSrc = new File(target, 'npm-src')
npmSrc.deleteDir()
project.addCompileSourceRoot(npmSrc.absolutePath)
def npmSource = { String pkg, String version, List<String> globs ->
    def dir = new File(target, "npm/${pkg.replace('/', '+')}-${version}")
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir()
        dir.mkdirs()
        run(['npm', 'pack', "${pkg}@${version}", '--pack-destination', dir.absolutePath]*.toString())
        run(['tar', 'xzf', dir.listFiles().find { it.name.endsWith('.tgz') }.absolutePath, '-C', dir.absolutePath])
        new File(dir, '.done').text = ''
    }
    def root = new File(dir, 'package/android/src').toPath()
    def want = globs.collect { fs.getPathMatcher("glob:${it}") }
    def found = Files.walk(root).filter { Files.isRegularFile(it) && want.any { m -> m.matches(root.relativize(it)) } }.toList()
    if (!found) throw new IllegalStateException("${pkg}@${version}: nothing matches ${globs}")
    found.each { f ->
        def pkgName = (f.toFile().getText("UTF-8") =~ /(?m)^package\s+([\w.]+)/)[0][1]
        def out = new File(npmSrc, "${pkgName.replace('.', '/')}/${f.fileName}")
        out.parentFile.mkdirs()
        out.bytes = f.toFile().bytes
    }
}
// react-native-share: ShareApplication (MainApplication implements it) and RNSharePackage (PackageList)
// with what they use; the old-architecture RNShare, as its Gradle build picks with newArchEnabled unset.
npmSource('react-native-share', project.properties['react-native-share.version'],
    ['main/java/cl/json/**.java', 'oldarch/cl/json/RNShare.java'])
// async-storage: AsyncStoragePackage (PackageList) and its module, old architecture, Java package (the
// library's defaults), with the BuildConfig fields its Gradle build generates (android/config.gradle's
// defaults: 6 MB, no dedicated executor).
npmSource('@react-native-async-storage/async-storage', project.properties['async-storage.version'],
    ['main/java/com/reactnativecommunity/asyncstorage/*.java', 'oldarch/java/**.java', 'javaPackage/java/**.java'])
new File(npmSrc, 'com/reactnativecommunity/asyncstorage/BuildConfig.java').text = """package com.reactnativecommunity.asyncstorage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.reactnativecommunity.asyncstorage";
  public static final String BUILD_TYPE = "release";
  public static final Long AsyncStorage_db_size = 6L;
  public static final boolean AsyncStorage_useDedicatedExecutor = false;
  public static final boolean AsyncStorage_useNextStorage = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
"""

// The JNI stand-in for the vendor's opusrecord-lib (stubs/native), built for this machine; surefire
// gives target/native as java.library.path.
def nativeSrc = new File(base, 'stubs/native/opusrecord.c')
if (nativeSrc.exists()) {
    def nativeDir = new File(target, 'native')
    nativeDir.mkdirs()
    def lib = new File(nativeDir, 'libopusrecord-lib.so')
    if (!lib.exists() || lib.lastModified() < nativeSrc.lastModified()) {
        def jdk = System.getProperty('java.home')
        run(['gcc', '-shared', '-fPIC', '-O2', "-I${jdk}/include", "-I${jdk}/include/linux",
             '-o', lib.absolutePath, nativeSrc.absolutePath, '-lm']*.toString())
    }
}


// 3. aapt. framework-res.apk is API 29: a small shim apk gives the later android attrs that AARs use.
def androidAll = artifacts.find { it.artifactId == 'android-all' }.file
def shim = new File(target, 'android-shim/shim.apk')
if (!shim.exists()) {
    def loader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    def attrs = loader.loadClass('android.R$attr').fields.findAll { (it.getInt(null) & 0xffff) > 0x0606 }
    def shimDir = new File(target, 'android-shim')
    new File(shimDir, 'res/values').mkdirs()
    new File(shimDir, 'res/values/attrs.xml').text = '<resources>\n' +
        attrs.collect { "  <attr name=\"${it.name}\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n" }.join('') +
        attrs.collect { "  <public type=\"attr\" name=\"${it.name}\" id=\"0x${Integer.toHexString(it.getInt(null))}\"/>\n" }.join('') +
        '</resources>\n'
    new File(shimDir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    run(['aapt', 'package', '-f', '-x', '-M', "${shimDir}/AndroidManifest.xml", '-S', "${shimDir}/res",
         '-F', shim.absolutePath]*.toString())
}
// The given R classes (com.syvivel.common.R, com.zalneto.qhsdr.R) hold fixed ids: each resource they name
// that res/ defines is pinned to that id by a generated public.xml, given to aapt as the base -S.
// Attrs stay unpinned: aapt1 puts attr first (type 0x01), while the given R has them at type 0x04.
def res = new File(base, 'src/main/res')
def defined = [] as Set
def typeOf = ['string-array': 'array', 'integer-array': 'array', 'declare-styleable': null]
res.eachFileRecurse { f ->
    if (!f.file) return
    def dirType = f.parentFile.name.split('-')[0]
    if (dirType != 'values') defined << "${dirType}/${f.name.replaceFirst(/\..*$/, '')}".toString()
    if (!f.name.endsWith('.xml')) return
    def text = f.getText('UTF-8')
    (text =~ /@\+id\/(\w+)/).each { defined << "id/${it[1]}".toString() }
    if (dirType != 'values') return
    def xml = new groovy.xml.XmlSlurper().parseText(text)
    xml.children().each { e ->
        def tag = e.name()
        if (tag == 'declare-styleable') { e.attr.each { defined << "attr/${it.@name}".toString() }; return }
        def type = tag == 'item' ? e.@type.text() : typeOf.getOrDefault(tag, tag)
        if (type && !type.startsWith('eat-comment')) defined << "${type}/${e.@name}".toString()
    }
}
def pinned = [:]
['com/syvivel/common/R.java', 'com/zalneto/qhsdr/R.java'].each { path ->
    def type = null
    new File(base, "src/main/java/${path}").eachLine { line ->
        def c = line =~ /static final class (\w+)/
        if (c.find()) type = c.group(1)
        def f = line =~ /public static int (\w+) = (\d+);/
        if (f.find() && type != 'styleable' && type != 'attr') pinned["${type}/${f.group(1)}".toString()] = Integer.parseInt(f.group(2))
    }
}
def publicDir = new File(target, 'res-public/values')
publicDir.mkdirs()
new File(publicDir, 'public.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    pinned.findAll { k, v -> k.startsWith('id/') }.collect { k, v -> "  <item type=\"id\" name=\"${k - 'id/'}\"/>\n" }.join('') +
    pinned.findAll { k, v -> k.startsWith('id/') || defined.contains(k) }.collect { k, v ->
        def (type, name) = k.split('/')
        "  <public type=\"${type}\" name=\"${name}\" id=\"0x${Integer.toHexString(v)}\"/>\n"
    }.join('') + '</resources>\n', 'UTF-8')

def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen.absolutePath, '-M', manifest.absolutePath,
           '-S', publicDir.parentFile.absolutePath, '-S', res.absolutePath]
aarRes.each { cmd += ['-S', it] }
if (aarPackages) cmd += ['--extra-packages', aarPackages.unique().join(':')]
def assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.absolutePath]
cmd += ['-I', frameworkRes, '-I', shim.absolutePath, '-F', apk.absolutePath]
run(cmd*.toString())
project.addCompileSourceRoot(gen.absolutePath)

// 4. Robolectric's view of the app
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
    "android_resource_apk=${apk.absolutePath}\n" +
    "android_custom_package=${appPackage}\n"

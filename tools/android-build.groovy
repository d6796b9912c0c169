// The Android part of the Maven build, run by gmavenplus in the initialize phase:
// puts each AAR's classes on the class paths, leaves the sources listed in pulse.excluded out of
// the build, packages the app's and the libraries' resources with Debian's aapt (the resource apk
// that Robolectric reads, and the libraries' R classes) and writes Robolectric's test config.
import groovy.io.FileType
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource

def base = project.basedir
def target = new File(project.build.directory)

// Writes only what changed, so that the compilers' incremental builds see unchanged files as such.
def copyTree = { File from, File to, Closure<Boolean> keep, Closure<String> edit ->
    def kept = [] as Set
    from.eachFileRecurse(FileType.FILES) { f ->
        def rel = from.toPath().relativize(f.toPath()).toString()
        if (!keep(f)) return
        kept << rel
        def out = new File(to, rel)
        out.parentFile.mkdirs()
        def text = edit(f)
        def bytes = text == null ? f.bytes : text.getBytes("UTF-8")
        if (!out.exists() || out.bytes != bytes) out.bytes = bytes
    }
    if (to.exists()) to.eachFileRecurse(FileType.FILES) { f ->
        if (!(to.toPath().relativize(f.toPath()).toString() in kept)) f.delete()
    }
}

// AARs: unpack, then add classes.jar and libs/*.jar as jar artifacts of the same scope.
def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"
def artifacts = new LinkedHashSet(project.artifacts)
def libraries = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aars/${a.groupId}/${a.artifactId}-${a.version}")
    if (!new File(dir, "AndroidManifest.xml").exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(e) }
            }
        }
    }
    libraries << dir
    def jars = [new File(dir, "classes.jar")] + (new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") } ?: [])
    jars.findAll { it.exists() }.eachWithIndex { jar, i ->
        def scope = a.scope == "test" ? "test" : "compile"
        def j = new DefaultArtifact(a.groupId, a.artifactId + (i ? "-lib$i" : ""), a.version, scope, "jar", "aar-classes", jarHandler)
        j.file = jar
        artifacts << j
    }
}
project.resolvedArtifacts = artifacts

// Sources: everything in src/main/java but the excluded files.
def names = { String key -> ((project.properties[key] ?: "") + " " + (session.userProperties[key] ?: "")).split(/\s+/).findAll { it } as Set }
def excluded = names("pulse.excluded") - names("pulse.include")
def included = new File(target, "included-src")
copyTree(new File(base, "src/main/java"), included, { !(it.name in excluded) }, { null })
def generated = new File(target, "generated-sources/r")
project.compileSourceRoots.clear()
project.addCompileSourceRoot(included.path)
project.addCompileSourceRoot(generated.path)
project.addTestCompileSourceRoot(new File(base, "src/test/kotlin").path)
project.addTestCompileSourceRoot(new File(base, "stubs/kotlin").path)
project.addTestResource(new Resource(directory: new File(base, "stubs/data").path))

// Resources: Debian's aapt reads neither <id name=".."/> nor android:lStar (API 31).
def resDirs = []
libraries.each { dir ->
    def res = new File(dir, "res")
    if (!res.exists() || !res.list()) return
    def fixed = new File(target, "aar-res/${dir.parentFile.name}/${dir.name}")
    if (!fixed.exists()) {
        copyTree(res, fixed, { true }, { f ->
            f.parentFile.name.startsWith("values") && f.name.endsWith(".xml")
                ? f.getText("UTF-8").replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/<attr name="android:lStar"\s*\/>/, "")
                : null
        })
    }
    resDirs << fixed
}
def packages = libraries.findAll { new File(it, "R.txt").with { exists() && length() > 0 } }
    .collect { (new File(it, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1] }
    .unique() - ["androidx.viewpager"]
def manifest = new File(base, "src/main/AndroidManifest.xml")
def assets = new File(base, "src/main/assets")
def apk = new File(target, "pulse-resources.apk")
generated.deleteDir()
generated.mkdirs()
def command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.path,
               "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", new File(base, "src/main/res").path] +
        resDirs.collectMany { ["-S", it.path] } +
        ["-A", assets.path, "-F", apk.path, "-J", generated.path, "--extra-packages", packages.join(":")]
def process = command.execute(null, base)
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new IllegalStateException("aapt failed")
// The first commit's own R classes stay the only ones of their packages.
new File(generated, "com/dalrilio/pulse/R.java").delete()
new File(generated, "androidx/viewpager/R.java").delete()

def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = """android_resource_apk=${apk.absolutePath}
android_merged_manifest=${manifest.absolutePath}
android_merged_assets=${assets.absolutePath}
android_custom_package=com.dalrilio.pulse
"""

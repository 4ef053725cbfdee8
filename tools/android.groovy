// Build step for the Android parts, run by gmavenplus in phase initialize:
// puts each AAR's classes.jar on the class path, makes the resource table and the R classes
// with Debian's aapt, and tells Robolectric where they are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def resDirs = []
def packages = []

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        // aapt 1 reads no <id name="x"/> and knows no android:lStar (API 31): mend the unpacked copy.
        def res = new File(dir, 'res')
        if (res.exists()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def t = f.text
                def n = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                if (n != t) f.text = n
            }
        }
    }
    def jar = new File(dir, 'classes.jar')
    if (jar.exists()) {
        def handler = new DefaultArtifactHandler('aar')
        handler.addedToClasspath = true
        handler.language = 'java'
        a.artifactHandler = handler
        a.file = jar
    }
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def targetSdk = (manifest.text =~ /targetSdkVersion="(\d+)"/)[0][1]
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen.path, '-F', apk.path, '--min-sdk-version', '24', '--target-sdk-version', targetSdk,
           '--extra-packages', packages.unique().join(':'), '-S', new File(base, 'src/main/res').path] +
        resDirs.collectMany { ['-S', it.path] }
def proc = cmd.execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new IllegalStateException('aapt failed')
// The app ships its own R.java; public.xml keeps aapt's ids equal to it.
new File(gen, 'com/lanletra/app/R.java').delete()
project.addCompileSourceRoot(gen.path)

def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_merged_assets=${new File(base, 'src/main/assets').path}
android_custom_package=com.lanletra.app
"""

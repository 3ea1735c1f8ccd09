// Runs inside Maven (gmavenplus, generate-sources). Variables from the pom: project, manifest, frameworkRes, rDir.
// 1. unpack each AAR dependency and put its classes on the class path (for Kotlin, javac and surefire)
// 2. copy-edit the libraries' res so that Debian's aapt (v1) accepts them
// 3. aapt: R.java of the app, target/resources.ap_ (with assets), R.txt
// 4. R.java for each library package, with the app's ids
// 5. Robolectric's com/android/tools/test_config.properties
// 6. Kotlin's sources: src/main/java + stubs + R, less the files left out of the build
import groovy.io.FileType
import groovy.xml.XmlSlurper
import java.util.zip.*
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aars = new File(target, 'aars'), rOut = new File(rDir), symbols = new File(target, 'r-symbols')

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) f.mkdirs() else { f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) } }
        }
    }
}
def mergeJars = { List<File> jars, File out ->
    def seen = [] as Set
    new ZipOutputStream(out.newOutputStream()).withCloseable { zo ->
        jars.each { j -> new ZipFile(j).withCloseable { z ->
            z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                zo.putNextEntry(new ZipEntry(e.name)); zo << z.getInputStream(e); zo.closeEntry()
            }
        } }
    }
}
def aapt = { List args ->
    def p = (['aapt'] + args).execute(), out = new StringBuilder()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new IllegalStateException("aapt ${args[0]} failed:\n$out")
    out.toString()
}

if (!new File(frameworkRes).isFile()) throw new IllegalStateException("$frameworkRes is missing: apt-get install aapt android-framework-res")

// 1. AARs
def libs = [:]   // groupId:artifactId -> [dir, deps]
def classpathHandler = new DefaultArtifactHandler('aar')
classpathHandler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def key = "$a.groupId:$a.artifactId".toString(), dir = new File(aars, key.replace(':', '_'))
    unzip(a.file, dir)
    def pom = new File(a.file.path.replaceAll(/\.aar$/, '.pom'))
    libs[key] = [dir: dir, deps: new XmlSlurper().parse(pom).dependencies.dependency.collect { "$it.groupId:$it.artifactId".toString() }]
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    def jar = jars[0]
    if (jars.size() > 1) mergeJars(jars, jar = new File(dir, 'all-classes.jar'))
    a.file = jar
    a.artifactHandler = classpathHandler
}

// 2. library res, edited in place in the unpacked copy
def fixRes = { File res ->
    def xmls = []
    res.eachFileRecurse(FileType.FILES) { if (it.name.endsWith('.xml')) xmls << it }
    def macros = [:]
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        (f.getText('UTF-8') =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { all, name, value -> macros[name] = value }
    }
    def expand
    expand = { String s -> s.replaceAll(/@macro\/([\w.]+)/) { all, name -> expand(macros[name]) } }
    xmls.each { f ->
        def text = f.getText('UTF-8'), old = text
        if (f.parentFile.name.startsWith('values')) {
            text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                       .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                       .replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')
                       .replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item type="dimen" name="$1" format="fraction">$2</item>')
                       .replaceAll(/<macro name="[^"]+">[^<]*<\/macro>/, '')
        } else {
            text = text.replace('"@id/', '"@+id/')
        }
        text = expand(text)
        if (text != old) f.write(text, 'UTF-8')
    }
}
def resLibs = libs.findAll { k, l -> new File(l.dir, 'res').list() }
resLibs.each { k, l -> fixRes(new File(l.dir, 'res')) }

// aapt v1 keeps the first definition of a resource: app first, then each library before those it depends on
def order = [], seen = [] as Set
def visit
visit = { key -> if (libs[key] && seen.add(key)) { libs[key].deps.each(visit); order << key } }
libs.keySet().each(visit)
def resDirs = order.reverse().findAll { resLibs[it] }.collect { new File(libs[it].dir, 'res') }

// framework symbols newer than the API 29 framework-res.apk: a small "android" package with android-all's ids
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
def known = (aapt(['dump', 'resources', frameworkRes]) =~ /spec resource 0x\w+ android:(\w+\/\w+):/).collect { it[1] } as Set
def compat = new File(target, 'android-compat')
def publicXml = new StringBuilder(), valuesXml = new StringBuilder()
new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).withCloseable { loader ->
    [attr: 0x0101, color: 0x0106].each { type, typeId ->   // (ids of staged APIs lie elsewhere: left out)
        loader.loadClass("android.R\$$type").fields.findAll { !known.contains("$type/$it.name") && it.getInt(null) >>> 16 == typeId }.each {
            publicXml << "  <public type=\"$type\" name=\"$it.name\" id=\"${String.format('0x%08x', it.getInt(null))}\"/>\n"
            valuesXml << (type == 'attr' ? "  <attr name=\"$it.name\"/>\n" : "  <color name=\"$it.name\">#000000</color>\n")
        }
    }
}
new File(compat, 'res/values').mkdirs()
new File(compat, 'res/values/public.xml').text = "<resources>\n$publicXml</resources>\n"
new File(compat, 'res/values/values.xml').text = "<resources>\n$valuesXml</resources>\n"
new File(compat, 'AndroidManifest.xml').text = '<manifest package="android"/>\n'
aapt(['package', '-f', '-x', '-M', "$compat/AndroidManifest.xml", '-S', "$compat/res", '-F', "$compat/android-compat.apk"])

// 3. the app's resources
def base = project.basedir
def appRes = new File(base, 'src/main/res'), assets = new File(base, 'src/main/assets'), apk = new File(target, 'resources.ap_')
[rOut, symbols].each { it.mkdirs() }
def args = ['package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', manifest,
            '-I', frameworkRes, '-I', "$compat/android-compat.apk", '-J', rOut, '--output-text-symbols', symbols, '-F', apk]
([appRes] + resDirs).findAll { it.isDirectory() }.each { args += ['-S', it] }
if (assets.isDirectory()) args += ['-A', assets]
log.debug("aapt ${args.join(' ')}")
aapt(args*.toString())

// 4. library R classes: the fields each library's R.txt names, with the values aapt gave the app
def appSymbols = [:]
new File(symbols, 'R.txt').eachLine { line -> def p = line.split(' ', 4); appSymbols["${p[1]} ${p[2]}"] = p }
def appPackage = new XmlSlurper().parse(new File(manifest)).@package.toString()
def fieldsByPackage = [:].withDefault { new TreeMap().withDefault { new TreeSet() } }
libs.values().each { l ->
    def rTxt = new File(l.dir, 'R.txt')
    if (!rTxt.exists() || !rTxt.length()) return
    def pkg = new XmlSlurper().parse(new File(l.dir, 'AndroidManifest.xml')).@package.toString()
    rTxt.eachLine { line ->
        def p = appSymbols[line.split(' ', 4)[1..2].join(' ')]
        if (p) fieldsByPackage[pkg][p[1]] << "    public static final ${p[0]} ${p[2]} = ${p[3]};".toString()
    }
}
fieldsByPackage.findAll { pkg, types -> pkg != appPackage }.each { pkg, types ->
    def file = new File(rOut, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = "package $pkg;\n\npublic final class R {\n" +
        types.collect { type, fields -> "  public static final class $type {\n${fields.join('\n')}\n  }\n" }.join() + "}\n"
}

// 5. Robolectric (binary resources mode) reads this from the test class path
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$apk\nandroid_custom_package=$appPackage\n"

// 6. Kotlin compiles every file under the project's source roots and has no excludes: hand it the files,
// less those left out of the build (the same as javac's <excludes> in the pom)
def javaDir = new File(base, 'src/main/java')
def leftOut = ['fenritra/testmaker/database/AppDataBase_Impl.java', 'androidx/compose/ui/graphics/', 'com/google/android/gms/internal/appinvite/']
def sources = []
[javaDir, new File(base, 'stubs'), rOut].findAll { it.isDirectory() }.each { dir ->
    dir.eachFileRecurse(FileType.FILES) { f ->
        def path = dir.toPath().relativize(f.toPath()).toString()
        if (f.name ==~ /.*\.(kt|java)/ && !(dir == javaDir && leftOut.any { path.startsWith(it) })) sources << f.path
    }
}
project.compileSourceRoots.clear()
sources.sort().each { project.addCompileSourceRoot(it) }
log.info("prepare.groovy: ${libs.size()} AARs (${resDirs.size()} with res), R classes for ${fieldsByPackage.size()} library packages, ${sources.size()} source files for Kotlin")

import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

def P = project.properties
def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')        // unpacked AARs
def resDir = new File(target, 'aar-res')    // their res/, made fit for aapt v1 + API 29
def genDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
int maxApi = P['android.framework.api'] as int
[aarDir, resDir, genDir].each { it.deleteDir(); it.mkdirs() }

def unzip = { File zip, File dest, Closure keep ->
  new ZipFile(zip).withCloseable { z ->
    z.entries().findAll { !it.directory && keep(it.name) }.each { e ->
      def f = new File(dest, e.name)
      if (!f.canonicalPath.startsWith(dest.canonicalPath + File.separator)) throw new IllegalStateException('bad entry ' + e.name)
      f.parentFile.mkdirs()
      z.getInputStream(e).withCloseable { f.bytes = it.bytes }
    }
  }
}

// --- 1. unpack every AAR; its classes go where javac and surefire look anyway ---
def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def d = new File(aarDir, a.groupId + '_' + a.artifactId)
  unzip(a.file, d) { true }
  def classesOut = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
  def jars = [new File(d, 'classes.jar')] + ((new File(d, 'libs').listFiles() ?: []) as List)
  jars.findAll { it.file && it.name.endsWith('.jar') }.each { unzip(it, classesOut) { n -> n != 'META-INF/MANIFEST.MF' } }
  def rtxt = new File(d, 'R.txt')
  def res = new File(d, 'res')
  if (a.scope != 'test' && ((rtxt.file && rtxt.length() > 0) || (res.directory && res.list().length > 0))) {
    def pkg = new groovy.xml.XmlSlurper().parse(new File(d, 'AndroidManifest.xml')).@package.text()
    libs << [pkg: pkg, res: res, rtxt: rtxt, out: new File(resDir, d.name)]
  }
}

// --- 2. copy library res/, rewriting what aapt v1 against API 29 cannot take ---
def macros = [:]   // aapt2 <macro>: collect, then inline every @macro/name
libs.findAll { it.res.directory }.each { l ->
  l.res.eachDirMatch(~/values.*/) { vd ->
    vd.eachFileMatch(~/.*\.xml/) { f ->
      (f.getText('UTF-8') =~ /<macro\s+name="([^"]+)"\s*>([^<]*)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
    }
  }
}
def AAPT = 'http://schemas.android.com/aapt'
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def save = { doc, File f -> TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f)) }
def kids = { nl -> (0..<nl.length).collect { nl.item(it) } }
// aapt2 inline resources (<aapt:attr name="android:x"><child/></aapt:attr>) -> separate file + @type/name
def extractInline = { File f, String type ->
  def doc = dbf.newDocumentBuilder().parse(f)
  int n = 0
  while (true) {
    def inl = kids(doc.getElementsByTagNameNS(AAPT, 'attr')).find { it.getElementsByTagNameNS(AAPT, 'attr').length == 0 }
    if (inl == null) break
    String name = (f.name - '.xml') + '__' + (n++)
    def sub = dbf.newDocumentBuilder().newDocument()
    def root = sub.importNode(kids(inl.childNodes).find { it instanceof Element }, true)
    sub.appendChild(root)
    kids(doc.documentElement.attributes).findAll { it.name.startsWith('xmlns:') && it.value != AAPT }.each {
      root.setAttributeNS('http://www.w3.org/2000/xmlns/', it.name, it.value)
    }
    save(sub, new File(f.parentFile, name + '.xml'))
    String attr = inl.getAttribute('name')
    String prefix = attr.contains(':') ? attr.substring(0, attr.indexOf(':')) : null
    ((Element) inl.parentNode).setAttributeNS(prefix ? inl.lookupNamespaceURI(prefix) : null, attr, '@' + type + '/' + name)
    inl.parentNode.removeChild(inl)
  }
  save(doc, f)
}
libs.findAll { it.res.directory }.each { l ->
  l.res.eachDir { td ->
    def api = (td.name =~ /-v(\d+)(?=-|$)/)
    if (api.find() && (api.group(1) as int) > maxApi) return   // only for API levels framework-res.apk lacks
    td.eachFile { f ->
      def out = new File(l.out, td.name + '/' + f.name)
      out.parentFile.mkdirs()
      if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
      String t = f.getText('UTF-8')
      t = t.replaceAll(/<macro\s+name="[^"]+"\s*>[^<]*<\/macro>/, '')
      while (t.contains('@macro/')) t = t.replaceAll(/@macro\/(\w+)/) { all, m -> macros[m] }
      // android:lStar (API 31) is unknown to API 29: keep the styleable index (core's code reads
      // R.styleable.ColorStateListItem_android_lStar) by declaring a local attr of the same field name
      t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
      // aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
      t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
      // aapt2 takes fractions in <dimen>; aapt v1 wants an <item> that allows them
      t = t.replaceAll(/<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
      // framework attrs cannot be re-declared with a format in aapt v1
      t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
      t = t.replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
      // aapt v1 resolves ids in file order: let forward references create the id
      if (!td.name.startsWith('values')) t = t.replace('"@id/', '"@+id/')
      out.setText(t, 'UTF-8')
      if (t.contains(AAPT)) extractInline(out, td.name.split('-')[0])
    }
  }
}

// --- 3. aapt v1: one resource table (resources.ap_) + the app's R.java and R.txt ---
def symDir = new File(target, 'aapt-symbols'); symDir.mkdirs()
def cmd = [P['aapt.executable'], 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
           '-I', P['android.framework.res'],
           '-S', new File(project.basedir, 'src/main/res').path,
           '-A', new File(project.basedir, 'src/main/assets').path]
libs.findAll { it.out.directory }.each { cmd += ['-S', it.out.path] }
cmd += ['-J', genDir.path, '--output-text-symbols', symDir.path, '-F', apk.path]
log.info('aapt: app + ' + libs.count { it.out.directory } + ' library res dirs')
log.debug(cmd.join(' '))
def proc = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
def output = proc.inputStream.getText('UTF-8')
if (proc.waitFor() != 0) throw new org.apache.maven.plugin.MojoExecutionException('aapt failed:\n' + output)
log.debug(output)

// --- 4. R.java for each library package: the fields its R.txt names, the ids of the app's table
//        (what AGP does; aapt's --extra-packages would copy the whole table into every package) ---
def line = ~/^(int(?:\[\])?) (\w+) (\w+) (.*)$/
def ids = [:]
new File(symDir, 'R.txt').eachLine { l -> def m = l =~ line; if (m) ids[m[0][2] + ' ' + m[0][3]] = m[0][4] }
int missing = 0
libs.findAll { it.rtxt.file && it.rtxt.length() > 0 && it.pkg != P['app.package'] }.groupBy { it.pkg }.each { pkg, ls ->
  def types = new TreeMap<String, TreeMap<String, String>>()
  ls.each { l -> l.rtxt.eachLine { l2 ->
    def m = l2 =~ line
    if (!m) return
    String jt = m[0][1], type = m[0][2], name = m[0][3]
    String v = ids[type + ' ' + name]
    if (v == null) { missing++; log.debug('no ' + type + '/' + name + ' for ' + pkg); v = jt == 'int' ? '0' : '{ }' }
    types.computeIfAbsent(type) { new TreeMap() }[name] = '    public static ' + jt + ' ' + name + ' = ' + v + ';'
  } }
  def src = new StringBuilder('package ' + pkg + ';\n\npublic final class R {\n  private R() {}\n')
  types.each { type, fields ->
    src << '  public static final class ' + type + ' {\n    private ' + type + '() {}\n' << fields.values().join('\n') << '\n  }\n'
  }
  def f = new File(genDir, pkg.replace('.', '/') + '/R.java')
  f.parentFile.mkdirs()
  f.setText(src.append('}\n').toString(), 'UTF-8')
}
if (missing) log.info(missing + ' library R.txt symbols have no resource left in the table (e.g. -v31 dynamic colors); set to 0, see -X')

/*
 * Turns one hand-written POM into a settled dependency graph, and that graph into files in the
 * local repository that plain Maven can read. main drives the run: it reads the pins, then
 * repeatedly writes a graph POM, runs Maven's tree goal and folds the output through parseTree and
 * compare into one Dep per group:artifact, until the managed versions stop changing. The settled
 * graph then feeds packaging, a second Maven run that downloads, twinJar with copyJar for each
 * AAR, and install for the two closure POMs. Every repository path is built by dir under REPO.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Puts the AARs of deps/pom.xml on plain Maven's class paths. Run before Maven:
 * {@code java tools/AarPrep.java deps/pom.xml}.
 *
 * 1. Collects the graph with dependency:tree (3.6.1 reads POMs only), takes the highest version of
 *    every group:artifact (pins in the hand-written dependencyManagement win) and collects again
 *    until nothing changes.
 * 2. Downloads every artifact, AARs typed as such, then writes each AAR's classes (classes.jar and
 *    libs/*.jar) as a jar beside it in the local repository, so POMs that name an AAR without a
 *    type resolve.
 * 3. Installs local.pmbc:deps-closure:1 and local.pmbc:deps-test-closure:1: flat POMs that list the
 *    whole graph at its final versions, each entry with every transitive dependency excluded.
 */
public class AarPrep {
    /**
     * The maven.repo.local system property of this JVM if it is set, else .m2/repository under the
     * user's home.
     */
    static final Path REPO = Paths.get(System.getProperty("maven.repo.local",
            System.getProperty("user.home") + "/.m2/repository"));
    /**
     * Finds group:artifact:type[:classifier]:version:scope anywhere in a line, so tree-drawing
     * characters and verbose notes are passed over. Group 5 is the version and group 6 the scope.
     * For example, a line ending in androidx.core:core:aar:1.9.0:compile gives androidx.core,
     * core, 1.9.0 and compile.
     */
    static final Pattern NODE = Pattern.compile(
            "([\\w.\\-]+):([\\w.\\-]+):(\\w+)(?::([\\w.\\-]+))?:([\\w.\\-]+):(compile|runtime|test|provided|system)");

    /**
     * One artifact at its chosen version; parseTree sets scope only to compile or test.
     */
    record Dep(String g, String a, String v, String scope) {}

    public static void main(String[] args) throws Exception {
        // With no argument, deps/pom.xml is used; the generated POMs and the tree output go to a
        // target folder beside it.
        Path hand = Paths.get(args.length > 0 ? args[0] : "deps/pom.xml").toAbsolutePath();
        Path work = hand.getParent().resolve("target");
        Files.createDirectories(work);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(hand.toFile());
        Map<String, String> pins = new LinkedHashMap<>();
        Element dm = (Element) doc.getElementsByTagName("dependencyManagement").item(0);
        if (dm != null) {
            NodeList list = dm.getElementsByTagName("dependency");
            for (int i = 0; i < list.getLength(); i++) {
                Element d = (Element) list.item(i);
                pins.put(text(d, "groupId") + ":" + text(d, "artifactId"), text(d, "version"));
            }
            // The block is taken out of the document so that directDependencies, which reads the
            // first dependencies element in document order, finds the project's own list and not
            // the one nested in dependencyManagement.
            dm.getParentNode().removeChild(dm);
        }
        String direct = directDependencies(doc);

        // next is seeded from the pins and filled with putIfAbsent, so a pin is never replaced by
        // a version from the tree.
        Map<String, String> managed = new TreeMap<>(pins);
        Map<String, Dep> graph = null;
        // A newly managed version can bring a POM with other dependencies, so the tree is
        // collected again until the managed map repeats. If it has not settled after six rounds,
        // the sixth round's graph is used as it is.
        for (int round = 1; round <= 6; round++) {
            Path pom = work.resolve("graph-pom.xml");
            Files.writeString(pom, pom("graph", managedXml(managed), direct));
            Path out = work.resolve("tree.txt");
            // -Dverbose keeps the nodes that were omitted as duplicates or conflicts, so parseTree
            // sees every version that was asked for, not only the one Maven picked.
            mvn(pom, "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:tree", "-Dverbose",
                    "-DoutputFile=" + out);
            graph = parseTree(Files.readAllLines(out), pins);
            Map<String, String> next = new TreeMap<>(pins);
            graph.forEach((ga, d) -> next.putIfAbsent(ga, d.v()));
            System.out.println("AarPrep: round " + round + ", " + graph.size() + " artifacts");
            if (next.equals(managed)) break;
            managed = next;
        }

        // Any chosen version without a POM in the local repository stops the run here, before
        // anything is downloaded, with every such coordinate listed.
        List<String> missing = new ArrayList<>();
        for (Dep d : graph.values()) {
            if (!Files.exists(dir(d.g(), d.a(), d.v()).resolve(d.a() + "-" + d.v() + ".pom"))) {
                missing.add(d.g() + ":" + d.a() + ":" + d.v());
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("AarPrep: POMs not served (pin a served version in "
                    + hand.getFileName() + "): " + missing);
        }

        // Download: each artifact with its own packaging, nothing transitive.
        List<String[]> entries = new ArrayList<>();
        StringBuilder resolve = new StringBuilder();
        for (Dep d : graph.values()) {
            // Artifacts with pom packaging have nothing to download. An aar type makes Maven fetch
            // the .aar file itself.
            String packaging = packaging(d);
            if (packaging.equals("pom")) continue;
            String type = packaging.equals("aar") ? "aar" : "jar";
            entries.add(new String[]{d.g(), d.a(), d.v(), type, d.scope()});
            resolve.append(dependencyXml(d.g(), d.a(), d.v(), type, null));
        }
        Path resolvePom = work.resolve("resolve-pom.xml");
        Files.writeString(resolvePom, pom("resolve", "", resolve.toString()));
        // Each entry carries the exclude-all block, so this run fetches only the listed artifacts.
        mvn(resolvePom, "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:resolve");

        int aars = 0;
        StringBuilder main = new StringBuilder(), test = new StringBuilder();
        // Each AAR gets its jar twin first. Every entry then goes into a closure as a plain jar
        // dependency, so a consumer resolves the twin and never the AAR. Test-scoped entries go to
        // the test closure, all others to the main one.
        for (String[] e : entries) {
            Path dir = dir(e[0], e[1], e[2]);
            if (e[3].equals("aar")) {
                twinJar(dir, e[1] + "-" + e[2]);
                aars++;
            }
            (e[4].equals("test") ? test : main).append(dependencyXml(e[0], e[1], e[2], "jar", null));
        }
        install("deps-closure", main.toString());
        install("deps-test-closure", test.toString());
        System.out.println("AarPrep: " + entries.size() + " artifacts, " + aars + " AARs");
    }

    /**
     * Only children of the first dependencies element are copied, with their groupId, artifactId,
     * version and scope. A dependency with any exclusion at all gets the exclude-all block in
     * place of its own exclusions.
     */
    static String directDependencies(Document doc) {
        StringBuilder sb = new StringBuilder();
        NodeList list = doc.getDocumentElement().getElementsByTagName("dependencies");
        Element deps = (Element) list.item(0);
        NodeList children = deps.getElementsByTagName("dependency");
        for (int i = 0; i < children.getLength(); i++) {
            Element d = (Element) children.item(i);
            // getElementsByTagName also finds dependency elements deeper in the tree; this check
            // keeps only the direct children.
            if (d.getParentNode() != deps) continue;
            boolean excludeAll = d.getElementsByTagName("exclusion").getLength() > 0;
            String scope = text(d, "scope");
            sb.append("<dependency><groupId>").append(text(d, "groupId")).append("</groupId><artifactId>")
                    .append(text(d, "artifactId")).append("</artifactId><version>").append(text(d, "version"))
                    .append("</version>").append(scope.isEmpty() ? "" : "<scope>" + scope + "</scope>")
                    .append(excludeAll ? EXCLUDE_ALL : "").append("</dependency>\n");
        }
        return sb.toString();
    }

    static final String EXCLUDE_ALL =
            "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>";

    /**
     * The first line of the tree is the generated project itself, so it is skipped. A pinned
     * version replaces the tree's. Otherwise the higher version by compare wins, and compile wins
     * over test. Runtime counts as compile, and provided and system nodes are dropped. For
     * example, x:y seen first as 1.2 with test scope and then as 1.10 with compile scope ends as
     * 1.10, compile.
     */
    static Map<String, Dep> parseTree(List<String> lines, Map<String, String> pins) {
        Map<String, Dep> graph = new TreeMap<>();
        for (String line : lines.subList(1, lines.size())) {
            Matcher m = NODE.matcher(line);
            if (!m.find()) continue;
            String ga = m.group(1) + ":" + m.group(2);
            String v = pins.getOrDefault(ga, m.group(5));
            String scope = m.group(6).equals("test") ? "test" : "compile";
            if (m.group(6).equals("provided") || m.group(6).equals("system")) continue;
            Dep old = graph.get(ga);
            if (old != null) {
                if (!pins.containsKey(ga) && compare(old.v(), v) > 0) v = old.v();
                if (old.scope().equals("compile")) scope = "compile";
            }
            graph.put(ga, new Dep(m.group(1), m.group(2), v, scope));
        }
        return graph;
    }

    /** Maven-like order: numbers numerically, a qualifier (alpha, beta, rc) before the release. */
    static int compare(String x, String y) {
        // Parts are split on dots and hyphens, and a missing part is compared as empty. For
        // example, 1.10 against 1.9 gives 10 over 9, so 1. 1.0-rc1 against 1.0 compares rc1 with
        // empty and gives -1. 1.0.1 against 1.0 gives 1, and so does 1.0.0 against 1.0. Between a
        // number and a word, the number is higher; two words compare alphabetically, ignoring
        // case.
        String[] a = x.split("[.\\-]"), b = y.split("[.\\-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String p = i < a.length ? a[i] : "", q = i < b.length ? b[i] : "";
            boolean pn = p.matches("\\d+"), qn = q.matches("\\d+");
            int c;
            if (pn && qn) c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            else if (p.isEmpty() || q.isEmpty()) c = p.isEmpty() ? (qn ? -1 : 1) : (pn ? 1 : -1);
            else if (pn != qn) c = pn ? 1 : -1;
            else c = p.compareToIgnoreCase(q);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Reads the first packaging element of the POM. A missing POM, a missing element, or any value
     * other than aar or pom all count as jar.
     */
    static String packaging(Dep d) throws IOException {
        Path pom = dir(d.g(), d.a(), d.v()).resolve(d.a() + "-" + d.v() + ".pom");
        if (!Files.exists(pom)) return "jar";
        Matcher m = Pattern.compile("<packaging>\\s*([\\w\\-]+)\\s*</packaging>").matcher(Files.readString(pom));
        String p = m.find() ? m.group(1) : "jar";
        return p.equals("aar") || p.equals("pom") ? p : "jar";
    }

    static void twinJar(Path dir, String base) throws IOException {
        Path aar = dir.resolve(base + ".aar"), jar = dir.resolve(base + ".jar");
        if (!Files.exists(aar)) throw new IllegalStateException("AarPrep: not downloaded: " + aar);
        // Removes the marker Maven leaves after it fails to fetch a jar in this folder, so the
        // twin can be used.
        Files.deleteIfExists(dir.resolve(base + ".jar.lastUpdated"));
        if (!Files.exists(jar) || Files.getLastModifiedTime(jar).compareTo(Files.getLastModifiedTime(aar)) < 0) {
            Set<String> seen = new HashSet<>();
            Path tmp = dir.resolve(base + ".jar.tmp");
            try (ZipFile zip = new ZipFile(aar.toFile());
                 ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        copyJar(zip.getInputStream(e), out, seen);
                    }
                }
                // ZipOutputStream throws on close if no entry was written, so an AAR without
                // classes still yields a valid jar that holds only a manifest.
                if (seen.isEmpty()) {
                    out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                    out.write("Manifest-Version: 1.0\n".getBytes());
                    out.closeEntry();
                }
            }
            Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
        }
        // Lists the jar with an empty repository id, the form Maven uses for locally installed
        // files. The line is appended only if it is absent, so reruns don't repeat it.
        Path marks = dir.resolve("_remote.repositories");
        String mark = base + ".jar>=";
        String old = Files.exists(marks) ? Files.readString(marks) : "";
        if (!old.contains(mark)) Files.writeString(marks, old + mark + "\n");
    }

    /**
     * Skips directories, the signature files under META-INF, whose digests would not match the
     * merged jar, and any name already in seen, since a zip cannot hold two entries of one name.
     */
    static void copyJar(InputStream in, ZipOutputStream out, Set<String> seen) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.matches("META-INF/.*\\.(SF|RSA|DSA)") || !seen.add(n)) continue;
            out.putNextEntry(new ZipEntry(n));
            zin.transferTo(out);
            out.closeEntry();
        }
    }

    /**
     * Writes local.pmbc:<artifact>:1 as a POM-only artifact straight into the local repository,
     * without Maven, and marks it as installed locally. It is overwritten on every run, also when
     * deps is empty.
     */
    static void install(String artifact, String deps) throws IOException {
        Path dir = dir("local.pmbc", artifact, "1");
        Files.createDirectories(dir);
        String name = artifact + "-1.pom";
        Files.writeString(dir.resolve(name), pom(artifact, "", deps));
        Files.writeString(dir.resolve("_remote.repositories"), name + ">=\n");
    }

    /**
     * Each coordinate is listed twice, as jar and as aar, because Maven's dependency management
     * matches on type as well as on group and artifact.
     */
    static String managedXml(Map<String, String> managed) {
        StringBuilder sb = new StringBuilder("<dependencyManagement><dependencies>\n");
        managed.forEach((ga, v) -> {
            String[] p = ga.split(":");
            for (String type : new String[]{"jar", "aar"}) {
                sb.append("<dependency><groupId>").append(p[0]).append("</groupId><artifactId>").append(p[1])
                        .append("</artifactId><version>").append(v).append("</version><type>").append(type)
                        .append("</type></dependency>\n");
            }
        });
        return sb.append("</dependencies></dependencyManagement>\n").toString();
    }

    /**
     * The jar type is left out because it is Maven's default, and a null scope is left out. Every
     * entry excludes all its transitive dependencies.
     */
    static String dependencyXml(String g, String a, String v, String type, String scope) {
        return "<dependency><groupId>" + g + "</groupId><artifactId>" + a + "</artifactId><version>" + v
                + "</version>" + (type.equals("jar") ? "" : "<type>" + type + "</type>")
                + (scope == null ? "" : "<scope>" + scope + "</scope>") + EXCLUDE_ALL + "</dependency>\n";
    }

    static String pom(String artifact, String management, String deps) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project xmlns=\"http://maven.apache.org/POM/4.0.0\">"
                + "<modelVersion>4.0.0</modelVersion><groupId>local.pmbc</groupId><artifactId>" + artifact
                + "</artifactId><version>1</version><packaging>pom</packaging>\n" + management
                + "<dependencies>\n" + deps + "</dependencies></project>\n";
    }

    /**
     * For example, androidx.core:core:1.9.0 maps to REPO/androidx/core/core/1.9.0.
     */
    static Path dir(String g, String a, String v) {
        return REPO.resolve(g.replace('.', '/')).resolve(a).resolve(v);
    }

    /**
     * The trimmed text of the first descendant with that tag, at any depth, or an empty string
     * when there is none.
     */
    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    /**
     * -B runs Maven in batch mode and -q keeps it quiet. The child shares this process's console,
     * and a non-zero exit throws.
     */
    static void mvn(Path pom, String... goal) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("mvn", "-B", "-q", "-f", pom.toString()));
        cmd.addAll(List.of(goal));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("AarPrep: " + String.join(" ", cmd) + " failed (a POM or artifact not served?)");
        }
    }
}

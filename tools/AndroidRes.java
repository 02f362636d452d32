/*
 * Stages the app's and the AARs' res folders, compiles them with aapt in a single run, and from
 * its output writes the R classes and the test config. main parses the arguments into the static
 * arg map, stages each res folder through stage and mendStyleables, unpacks and scans the AARs,
 * and then runs aapt. It then rewrites the app's generated R and writes one subclassing R for
 * every other package. scanSources must run before sourceHasR, because it fills the static
 * handWritten set that sourceHasR reads. The output folders under out are deleted and rebuilt on
 * every run.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Compiles the app's resources with the AARs' resources through Debian's aapt (v1) and writes R.
 * Run from Maven in generate-sources with `-classpath <path>` and key=value arguments: manifest, res (comma-separated), sources (comma-separated source roots), out (target),
 * skipRes (AAR artifact ids whose res is left out), stripAttrs (API 30+ android: attributes).
 *
 * - Each class-path jar with an .aar beside it is an AAR: its res is staged and mended for aapt v1,
 *   its assets merged, its package read from its manifest.
 * - The app package gets the full R (nested classes left open). Every AAR package, and every
 *   package of the sources that reads an R of its own, gets an R whose nested classes extend the
 *   app's, so all share one set of ids. A package whose R.java is in the sources is left alone.
 * - navigation/ folders become xml/ (aapt v1 has no navigation type); R.navigation mirrors R.xml.
 * - Robolectric reads com/android/tools/test_config.properties from the test class path.
 */
public class AndroidRes {
    /**
     * Read only by main.
     */
    static Map<String, String> arg = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // -classpath takes the next argument as its value. Every other argument is split at its
        // first '=', so a value may contain '='; an argument without '=' makes substring throw.
        for (int n = 0; n < args.length; n++) {
            if (args[n].equals("-classpath")) {
                arg.put("classpath", args[++n]);
                continue;
            }
            int i = args[n].indexOf('=');
            arg.put(args[n].substring(0, i), args[n].substring(i + 1));
        }
        Path out = Paths.get(arg.get("out")).toAbsolutePath();
        Path android = out.resolve("android"), rDir = out.resolve("generated-sources/r");
        // Both folders are cleared first so that files from an earlier run, such as a removed
        // AAR's res or a stale R, don't survive.
        deleteTree(android);
        deleteTree(rDir);
        Files.createDirectories(android.resolve("assets"));
        Files.createDirectories(android.resolve("r"));
        // stripAttrs defaults to lStar alone. An empty skipRes gives a set holding one empty
        // string, which the check below ignores.
        Set<String> strip = new HashSet<>(List.of(arg.getOrDefault("stripAttrs", "lStar").split(",")));
        Set<String> skipRes = new HashSet<>(List.of(arg.getOrDefault("skipRes", "").split(",")));

        List<String> resDirs = new ArrayList<>();
        int n = 0;
        for (String res : arg.get("res").split(",")) {
            Path staged = android.resolve("app-res/" + n++);
            stage(Paths.get(res), staged, strip, false);
            resDirs.add(staged.toString());
        }
        Set<String> packages = new TreeSet<>();
        // A class-path jar is taken as an AAR only when an .aar of the same name sits beside it,
        // which is the twin layout AarPrep writes.
        for (String entry : arg.get("classpath").split(File.pathSeparator)) {
            Path aar = Paths.get(entry.replaceAll("\\.jar$", ".aar"));
            if (!entry.endsWith(".jar") || !Files.exists(aar)) continue;
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path unpacked = android.resolve("aar/" + name);
            unzip(aar, unpacked);
            Path manifest = unpacked.resolve("AndroidManifest.xml");
            // The package is recorded even when the AAR's res is skipped, so that package still
            // gets an R.
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
            Path res = unpacked.resolve("res");
            // name is artifact-version, so an id matches by prefix plus a hyphen. For example,
            // core matches core-1.9.0 and also core-ktx-1.9.0.
            boolean skipped = skipRes.stream().anyMatch(s -> !s.isEmpty() && name.startsWith(s + "-"));
            if (Files.isDirectory(res) && !skipped) {
                Path staged = android.resolve("lib-res/" + name);
                stage(res, staged, strip, true);
                resDirs.add(staged.toString());
            }
            Path assets = unpacked.resolve("assets");
            // All assets go into one folder, and a later AAR overwrites a file of the same name.
            if (Files.isDirectory(assets)) copyTree(assets, android.resolve("assets"));
        }

        String appPackage = manifestPackage(Paths.get(arg.get("manifest")));
        Set<String> ownR = new TreeSet<>();
        for (String root : arg.get("sources").split(",")) scanSources(Paths.get(root), packages, ownR);

        // -m writes R.java into package folders under -J. --auto-add-overlay lets later -S folders
        // add resources the earlier ones lack. -I supplies the framework's android: resources, -F
        // names the output package, and -A the assets.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", Paths.get(arg.get("manifest")).toAbsolutePath().toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", android.resolve("r").toString(), "-F", android.resolve("resources.ap_").toString(),
                "-A", android.resolve("assets").toString()));
        for (String r : resDirs) cmd.addAll(List.of("-S", r));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("AndroidRes: aapt failed");

        // The app's R, nested classes open for the other packages' R, plus R.navigation.
        Path fullR = android.resolve("r/" + appPackage.replace('.', '/') + "/R.java");
        // Once the nested classes are no longer final, the other packages' R can extend them; the
        // fields themselves are left unchanged.
        String r = Files.readString(fullR).replace("public static final class ", "public static class ");
        List<String> types = new ArrayList<>();
        Matcher t = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (t.find()) types.add(t.group(1));
        Set<String> navigations = new TreeSet<>();
        // Reads the unstaged res folders. Every file in any folder whose name starts with
        // navigation counts, and the set keeps each name once across qualifiers.
        for (String res : arg.get("res").split(",")) {
            try (Stream<Path> s = Files.exists(Paths.get(res)) ? Files.list(Paths.get(res)) : Stream.empty()) {
                for (Path dir : (Iterable<Path>) s::iterator) {
                    if (!dir.getFileName().toString().startsWith("navigation")) continue;
                    try (Stream<Path> f = Files.list(dir)) {
                        f.forEach(x -> navigations.add(x.getFileName().toString().replaceAll("\\.xml$", "")));
                    }
                }
            }
        }
        if (!navigations.isEmpty()) {
            StringBuilder nav = new StringBuilder("    public static class navigation {\n");
            for (String name : navigations) {
                nav.append("        public static final int ").append(name).append(" = xml.").append(name).append(";\n");
            }
            // Inserted before R's last closing brace, so it lands inside class R. For example,
            // nav_graph.xml gives nav_graph = xml.nav_graph, which resolves because stage moved
            // the file under xml.
            r = r.substring(0, r.lastIndexOf('}')) + nav + "    }\n}\n";
            types.add("navigation");
        }
        write(rDir, appPackage, r);
        // The AAR packages plus the packages found in the sources, without the app's own.
        packages.addAll(ownR);
        packages.remove(appPackage);
        for (String pkg : packages) {
            if (sourceHasR(pkg)) continue;
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n    private R() {}\n");
            for (String type : types) {
                // Each nested class extends the app's class of the same name, so for example
                // lib.R.id.foo inherits the app's field and every package reads one id.
                sb.append("    public static final class ").append(type).append(" extends ").append(appPackage)
                        .append(".R.").append(type).append(" {}\n");
            }
            write(rDir, pkg, sb.append("}\n").toString());
        }

        Path config = out.resolve("generated-test-resources/android/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The values point at the manifest argument and at the assets folder and resource package
        // written above.
        Files.writeString(config, "android_merged_manifest=" + Paths.get(arg.get("manifest")).toAbsolutePath()
                + "\nandroid_merged_assets=" + android.resolve("assets")
                + "\nandroid_resource_apk=" + android.resolve("resources.ap_")
                + "\nandroid_custom_package=" + appPackage + "\n");
        // The count adds one for the app package and includes packages skipped for a hand-written
        // R.
        System.out.println("AndroidRes: " + resDirs.size() + " res folders, R for " + (packages.size() + 1) + " packages");
    }

    /** Packages that read R: `import x.R`, `x.R.type.name` written out, or R used in their own package. */
    static void scanSources(Path root, Set<String> libraries, Set<String> found) throws IOException {
        if (!Files.isDirectory(root)) return;
        // qualified needs a lowercase-started dotted prefix followed by a known resource type. For
        // example, com.example.lib.R.string.x yields com.example.lib; android.R is left out as the
        // framework's. bare needs R. with nothing word-like or a dot just before it.
        Pattern pkg = Pattern.compile("^package ([\\w.]+)", Pattern.MULTILINE);
        Pattern imp = Pattern.compile("^import ([\\w.]+)\\.R\\s*$", Pattern.MULTILINE);
        Pattern qualified = Pattern.compile("\\b((?:[a-z]\\w*\\.)+)R\\.(?:id|layout|string|anim|drawable|color|style|dimen|menu|xml|navigation|plurals|array|raw|font|attr|styleable|integer|bool|animator|interpolator|mipmap)\\b");
        Pattern bare = Pattern.compile("(?<![\\w.])R\\.\\w+\\.");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                if (!name.endsWith(".kt") && !name.endsWith(".java")) continue;
                String src = Files.readString(f);
                Matcher m = pkg.matcher(src);
                String own = m.find() ? m.group(1) : "";
                boolean imported = false;
                for (Matcher i = imp.matcher(src); i.find(); ) {
                    found.add(i.group(1));
                    imported = true;
                }
                for (Matcher q = qualified.matcher(src); q.find(); ) {
                    // Removes the trailing dot from the captured prefix.
                    String p = q.group(1).substring(0, q.group(1).length() - 1);
                    if (!p.equals("android")) found.add(p);
                }
                // A bare R counts for the file's own package only when the file imports no R and
                // declares a package.
                if (!imported && bare.matcher(src).find() && !own.isEmpty()) found.add(own);
                // A file named R.java marks its package as hand-written, whatever the file
                // contains.
                if (name.equals("R.java")) handWritten.add(own);
            }
        }
    }

    /**
     * Filled by scanSources and read by sourceHasR.
     */
    static Set<String> handWritten = new HashSet<>();

    static boolean sourceHasR(String pkg) {
        return handWritten.contains(pkg);
    }

    /** Copies a res folder, mending for aapt v1 what the newer build tools accept. */
    static void stage(Path from, Path to, Set<String> strip, boolean library) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> dirs = Files.list(from)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                String name = dir.getFileName().toString();
                boolean values = name.startsWith("values");
                // substring(10) keeps what follows navigation, so navigation-v21 becomes xml-v21.
                Path target = to.resolve(name.startsWith("navigation") ? "xml" + name.substring(10) : name);
                Files.createDirectories(target);
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Path dest = target.resolve(f.getFileName().toString());
                        // Files that are not XML, such as images or fonts, are copied unchanged.
                        if (!f.toString().endsWith(".xml")) {
                            Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                            continue;
                        }
                        String x = Files.readString(f, StandardCharsets.UTF_8);
                        // Removes three forms of each attribute: inside a tag, as a style item,
                        // and as a styleable declaration. For example, android:lStar="0.5"
                        // disappears from a tag.
                        for (String attr : strip) {
                            x = x.replaceAll("\\s+android:" + attr + "=\"[^\"]*\"", "")
                                    .replaceAll("<item name=\"android:" + attr + "\"[^>]*>[^<]*</item>", "")
                                    .replaceAll("<attr name=\"android:" + attr + "\"[^>]*/>", "");
                        }
                        x = x.replace("@navigation/", "@xml/");
                        if (values) {
                            // Both <id name="x"/> and <id name="x"></id> become <item type="id"
                            // name="x"/>.
                            x = x.replaceAll("<id name=\"(\\w+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("<id name=\"(\\w+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                            if (library) x = mendStyleables(x);
                        } else {
                            // Outside the values folders each @id/ reference becomes @+id/, so
                            // aapt creates the id even when nothing declares it.
                            x = x.replace("\"@id/", "\"@+id/");
                        }
                        Files.writeString(dest, x, StandardCharsets.UTF_8);
                    }
                }
            }
        }
    }

    /** In each declare-styleable: no format on android: attributes, each attribute once. */
    static String mendStyleables(String x) {
        // Each declare-styleable block is matched lazily across lines and rebuilt; text outside
        // the blocks is kept through appendTail.
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(x);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Removes format only from the opening tags of android: attributes.
            Matcher f = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(m.group());
            StringBuilder noFormat = new StringBuilder();
            while (f.find()) f.appendReplacement(noFormat, Matcher.quoteReplacement(f.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            String block = f.appendTail(noFormat).toString();
            Set<String> seen = new HashSet<>();
            // Matches an attr with its body, such as enum or flag children, and the whitespace
            // after it. A repeated name is removed with its body and the first is kept: of two
            // <attr name="fontFamily"/>, the second goes.
            Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?name=\"([\\w:]+)\"[^>]*?(/>|>.*?</attr>)\\s*").matcher(block);
            StringBuilder b = new StringBuilder();
            while (a.find()) a.appendReplacement(b, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
            a.appendTail(b);
            m.appendReplacement(sb, Matcher.quoteReplacement(b.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String manifestPackage(Path manifest) throws IOException {
        // The first package="..." in the file is used; a manifest without one throws.
        Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("AndroidRes: no package in " + manifest);
        return m.group(1);
    }

    /**
     * For example, package com.a.b is written to root/com/a/b/R.java.
     */
    static void write(Path root, String pkg, String content) throws IOException {
        Path f = root.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, content);
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                // Only res/, assets/ and AndroidManifest.xml are extracted; classes stay in the
                // twin jar.
                if (e.isDirectory() || !(e.getName().startsWith("res/") || e.getName().startsWith("assets/")
                        || e.getName().equals("AndroidManifest.xml"))) continue;
                Path f = to.resolve(e.getName()).normalize();
                Files.createDirectories(f.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                // Paths are resolved relative to from, so the tree keeps its shape under to.
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(dest);
                else Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Deleting in reverse path order removes each child before the folder that holds it.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}

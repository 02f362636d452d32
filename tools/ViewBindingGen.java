/*
 * Generates Java view binding classes from Android layout XML. main reads key=value arguments,
 * collects the layout files, and scans .kt and .java sources for x.databinding.NameBinding
 * references to pick the packages for each layout, falling back to defaultPackage. For each layout
 * not marked ignored, collect walks the XML into a field list, then write emits one class per
 * package under out. The type of each include field is worked out per target package in
 * includeTypes before write runs, because write only looks these types up.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Writes view binding classes (androidx.viewbinding.ViewBinding) for the layouts, as the Android
 * Gradle plugin would. Arguments key=value: res (comma-separated), sources (comma-separated source
 * roots), out, defaultPackage, rPackage.
 *
 * A layout's binding goes to each package the sources name it from (x.databinding.FooBinding);
 * a layout that no source names goes to defaultPackage. Views with an id become fields, an
 * include with an id becomes the included layout's binding, tools:viewBindingIgnore skips a layout.
 */
public class ViewBindingGen {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";

    /**
     * A field has exactly one of type (the view class) and include (the included layout name); id
     * is the id text after the slash and name its camel-cased form.
     */
    record Field(String name, String type, String id, String include) {}

    public static void main(String[] args) throws Exception {
        Map<String, String> arg = new HashMap<>();
        // Each argument splits at its first '=', so values may contain '='; a repeated key keeps
        // its last value, and an argument without '=' makes substring throw.
        for (String a : args) arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        Path out = Paths.get(arg.get("out"));
        String rPackage = arg.get("rPackage");

        // Keyed and sorted by layout name; a file with the same name in a later res directory
        // replaces the earlier one.
        Map<String, Path> layouts = new TreeMap<>();
        for (String res : arg.get("res").split(",")) {
            Path dir = Paths.get(res, "layout");
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(f -> f.toString().endsWith(".xml"))
                        .forEach(f -> layouts.put(f.getFileName().toString().replaceAll("\\.xml$", ""), f));
            }
        }
        Map<String, String> classToLayout = new HashMap<>();
        // Reverse lookup from class name to layout, e.g. ActivityMainBinding to activity_main;
        // layouts that camel-case to the same class name collide and the later one in sorted order
        // wins.
        for (String l : layouts.keySet()) classToLayout.put(className(l), l);

        Map<String, Set<String>> packages = new TreeMap<>();
        // Group 1 is the package before .databinding and group 2 the class, e.g.
        // com.app.databinding.ActivityMainBinding gives com.app and ActivityMainBinding.
        Pattern use = Pattern.compile("\\b([a-z][\\w.]*)\\.databinding\\.(\\w+Binding)\\b");
        for (String root : arg.get("sources").split(",")) {
            if (!Files.isDirectory(Paths.get(root))) continue;
            try (Stream<Path> s = Files.walk(Paths.get(root))) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    if (!f.toString().endsWith(".kt") && !f.toString().endsWith(".java")) continue;
                    Matcher m = use.matcher(Files.readString(f));
                    while (m.find()) {
                        String layout = classToLayout.get(m.group(2));
                        // Only class names that match a collected layout count; a layout named
                        // from several packages gets one binding in each of them.
                        if (layout != null) packages.computeIfAbsent(layout, k -> new TreeSet<>()).add(m.group(1));
                    }
                }
            }
        }
        // Only layouts with no source reference get defaultPackage, so a referenced layout is not
        // also written to the default package.
        for (String l : layouts.keySet()) packages.computeIfAbsent(l, k -> new TreeSet<>(Set.of(arg.get("defaultPackage"))));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS to find android:id and
        // tools:viewBindingIgnore by their URIs.
        dbf.setNamespaceAware(true);
        // Counts generated classes, one per layout per package.
        int count = 0;
        for (var e : layouts.entrySet()) {
            Element root = dbf.newDocumentBuilder().parse(e.getValue().toFile()).getDocumentElement();
            // Only the literal value true skips the layout, and it then skips it in every package.
            if ("true".equals(root.getAttributeNS(TOOLS, "viewBindingIgnore"))) continue;
            List<Field> fields = new ArrayList<>();
            collect(root, fields);
            for (String pkg : packages.get(e.getKey())) {
                Map<String, String> includeTypes = new HashMap<>();
                for (Field f : fields) {
                    if (f.include() == null) continue;
                    Set<String> in = packages.get(f.include());
                    if (in == null) throw new IllegalStateException(e.getKey() + " includes a missing layout " + f.include());
                    // Prefers the included binding in the same package, else the first of its
                    // sorted packages, e.g. included in {a, b} and written for c gives
                    // a.databinding.X.
                    includeTypes.put(f.name(), (in.contains(pkg) ? pkg : in.iterator().next()) + ".databinding." + className(f.include()));
                }
                write(out, pkg, e.getKey(), root, fields, includeTypes, rPackage);
                count++;
            }
        }
        System.out.println("ViewBindingGen: " + count + " bindings");
    }

    /**
     * Pre-order walk, so fields follow document order and the root element comes first; a fragment
     * with an id gets no field, but its children are still visited. An id of @+id/user_name gives
     * id user_name and field userName.
     */
    static void collect(Element el, List<Field> fields) {
        String id = el.getAttributeNS(ANDROID, "id");
        String tag = el.getTagName();
        if (!id.isEmpty() && !tag.equals("fragment")) {
            String name = id.substring(id.indexOf('/') + 1);
            String include = tag.equals("include") ? el.getAttribute("layout").replace("@layout/", "") : null;
            fields.add(new Field(fieldName(name), include == null ? viewClass(el) : null, name, include));
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) collect(child, fields);
        }
    }

    /**
     * A bare tag is treated as a framework class, e.g. TextView becomes android.widget.TextView
     * and ViewStub becomes android.view.ViewStub; a dotted tag is already fully qualified.
     */
    static String viewClass(Element el) {
        String tag = el.getTagName();
        if (tag.equals("view")) return el.getAttribute("class");
        if (tag.equals("merge")) return "android.view.View";
        if (tag.contains(".")) return tag;
        if (Set.of("View", "ViewGroup", "ViewStub", "TextureView", "SurfaceView").contains(tag)) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        return "android.widget." + tag;
    }

    static void write(Path out, String pkg, String layout, Element root, List<Field> fields,
                      Map<String, String> includeTypes, String rPackage) throws IOException {
        String cls = className(layout);
        // A merge root has no view of its own, so its binding inflates into a required parent and
        // binds against that parent.
        boolean merge = root.getTagName().equals("merge");
        String rootType = viewClass(root);
        StringBuilder sb = new StringBuilder();
        sb.append("// Generated by tools/ViewBindingGen.java from ").append(layout).append(".xml\n");
        sb.append("package ").append(pkg).append(".databinding;\n\n");
        sb.append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n\n");
        sb.append("public final class ").append(cls).append(" implements androidx.viewbinding.ViewBinding {\n");
        // The root field uses the root's own class so that getRoot returns that type.
        sb.append("  private final ").append(rootType).append(" rootView;\n");
        for (Field f : fields) sb.append("  public final ").append(type(f, includeTypes)).append(' ').append(f.name()).append(";\n");
        sb.append("\n  private ").append(cls).append('(').append(rootType).append(" rootView");
        // Constructor parameters follow the field order, which the constructor call emitted at the
        // end of bind relies on.
        for (Field f : fields) sb.append(", ").append(type(f, includeTypes)).append(' ').append(f.name());
        sb.append(") {\n    this.rootView = rootView;\n");
        for (Field f : fields) sb.append("    this.").append(f.name()).append(" = ").append(f.name()).append(";\n");
        sb.append("  }\n\n  @Override\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n");
        String r = rPackage + ".R";
        if (merge) {
            sb.append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent) {\n")
                    .append("    if (parent == null) throw new NullPointerException(\"parent\");\n")
                    .append("    inflater.inflate(").append(r).append(".layout.").append(layout).append(", parent);\n")
                    .append("    return bind(parent);\n  }\n\n");
        } else {
            // For a normal root, the one-argument inflate delegates to the three-argument form
            // with no parent, and the view is added to the parent only when attachToParent is
            // true.
            sb.append("  public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n")
                    .append("    return inflate(inflater, null, false);\n  }\n\n");
            sb.append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
                    .append("    View root = inflater.inflate(").append(r).append(".layout.").append(layout).append(", parent, false);\n")
                    .append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n");
        }
        sb.append("  public static ").append(cls).append(" bind(View rootView) {\n");
        // The root is the given view itself, whatever id an <include> gave it (as the Gradle plugin does).
        String rootId = root.getAttributeNS(ANDROID, "id").replaceAll("^.*/", "");
        for (Field f : fields) {
            String t = type(f, includeTypes);
            // A plain view whose id equals the root's id is the root itself; include fields always
            // search by id.
            String find = f.include() == null && f.id().equals(rootId) ? "rootView" : "rootView.findViewById(" + r + ".id." + f.id() + ")";
            sb.append("    View ").append(f.name()).append("View = ").append(find).append(";\n");
            // Every id is required: the generated bind throws NullPointerException naming the id
            // when it is not found.
            sb.append("    if (").append(f.name()).append("View == null) throw new NullPointerException(\"Missing required view with ID: ")
                    .append(f.id()).append("\");\n");
            if (f.include() != null) {
                // An include field is bound by calling the included layout's own bind on the found
                // view.
                sb.append("    ").append(t).append(' ').append(f.name()).append(" = ").append(t).append(".bind(").append(f.name()).append("View);\n");
            } else {
                sb.append("    ").append(t).append(' ').append(f.name()).append(" = (").append(t).append(") ").append(f.name()).append("View;\n");
            }
        }
        sb.append("    return new ").append(cls).append("((").append(rootType).append(") rootView");
        for (Field f : fields) sb.append(", ").append(f.name());
        sb.append(");\n  }\n}\n");
        // The path mirrors the package, e.g. com.app gives
        // out/com/app/databinding/ActivityMainBinding.java, and Files.writeString replaces any
        // existing file.
        Path file = out.resolve(pkg.replace('.', '/') + "/databinding/" + cls + ".java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    static String type(Field f, Map<String, String> includeTypes) {
        // Include types are looked up by field name, so two includes with the same field name
        // share one type.
        return f.include() != null ? includeTypes.get(f.name()) : f.type();
    }

    static String className(String layout) {
        return camel(layout, true) + "Binding";
    }

    static String fieldName(String id) {
        return camel(id, false);
    }

    /**
     * Underscores are dropped and the next character is uppercased; upper only affects the first
     * character. For example, item_row with upper gives ItemRow, and user_name without it gives
     * userName. Other characters are kept as they are, so Title stays Title.
     */
    static String camel(String s, boolean upper) {
        StringBuilder sb = new StringBuilder();
        boolean next = upper;
        for (char c : s.toCharArray()) {
            if (c == '_') {
                next = true;
                continue;
            }
            sb.append(next ? Character.toUpperCase(c) : c);
            next = false;
        }
        return sb.toString();
    }
}

// Build step, run by exec-maven-plugin before compiling: puts the classes of the AARs that
// maven-dependency-plugin copied to target/aars onto the class path (target/classes), rewrites
// their res for Debian's aapt v1 and its API 29 framework, and runs aapt, which writes R for the
// app and for every library package (target/generated-sources/r) and the resource table that
// Robolectric reads (target/resources.ap_).
// Usage: java build-tools/AndroidResources.java <project dir> <framework-res.apk>

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The three static collections below are filled in a fixed order. framework is filled before any
 * rewrite, and macros from every values folder before the first rewrite. idRefs is collected by
 * all rewrites before ids.xml is written.
 */
public class AndroidResources {
    static final String APP_PACKAGE = "com.apps.ips.classplanner3";
    static final Pattern ANDROID_REF = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");
    static final Pattern ID_REF = Pattern.compile("@id/([\\w.]+)");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(?:-|$)");

    /**
     * Framework resources as "type/name" strings parsed from aapt's dump, such as "attr/theme".
     * Every framework check in rewrite, cleanAttributes and known looks them up here.
     */
    static Set<String> framework = new HashSet<>();
    /**
     * Maps a macro name to its trimmed text. A later values file with the same macro name
     * overwrites the earlier entry.
     */
    static Map<String, String> macros = new HashMap<>();
    static Set<String> idRefs = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path frameworkRes = Paths.get(args[1]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path resRoot = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        // Both output trees are cleared so files from AARs no longer present cannot linger.
        // target/classes is kept and only added to.
        deleteTree(resRoot);
        deleteTree(gen);
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        // A dump line containing "android:attr/theme:" adds "attr/theme". run throws if aapt exits
        // with a non-zero status, which stops the whole build step.
        for (String line : run(List.of("aapt", "dump", "resources", frameworkRes.toString())).split("\n")) {
            Matcher m = Pattern.compile("android:(\\w+)/([\\w.]+):").matcher(line);
            if (m.find()) framework.add(m.group(1) + "/" + m.group(2));
        }

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // AARs are handled in file-name order. That order fixes the order of their -S folders
            // and decides which jar's class wins when two write the same path.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // "foo-1.0.aar" becomes the folder target/aar-res/foo-1.0.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path res = resRoot.resolve(name);
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and every jar under libs/ are unpacked into target/classes.
                    // Entries outside these jars, the manifest and res/ are ignored.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), classes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        // The first package attribute in the manifest text names the library
                        // package. aapt writes an R class for each collected package.
                        Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    } else if (n.startsWith("res/") && !newApi(n)) {
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(e), out);
                        hasRes = true;
                    }
                }
            }
            // An AAR without resources adds no -S folder.
            if (hasRes) resDirs.add(res);
        }
        // The app's R comes from the manifest given with -M, so its package is kept out of
        // --extra-packages.
        packages.remove(APP_PACKAGE);

        // Macros are read first, for every file may use them.
        for (Path res : resDirs) for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            // Only literal text between the macro tags is kept. A macro whose body holds markup
            // does not match and stays unknown.
            Matcher m = Pattern.compile("<macro name=\"([\\w.]+)\">([^<]*)</macro>").matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // Each file is rewritten in place, and this pass also fills idRefs.
        for (Path res : resDirs) for (Path f : xmlFiles(res)) rewrite(f);

        // Every @id an AAR refers to is declared, as aapt v1 resolves no forward references.
        Path ids = resRoot.resolve("_ids/values/ids.xml");
        Files.createDirectories(ids.getParent());
        StringBuilder sb = new StringBuilder("<resources>\n");
        // Writes one line per name, for example <item type="id" name="toolbar"/>.
        for (String id : idRefs) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(ids, sb.append("</resources>\n"));
        resDirs.add(ids.getParent().getParent());

        // -m puts R.java under package folders in gen, -I links against the framework apk, and -F
        // writes the resource table. --auto-add-overlay lets later -S folders add resources the
        // earlier ones lack instead of refusing them.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // The app's res comes first, then the AAR folders in file-name order, and the _ids folder
        // last.
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.add("--extra-packages");
        // Packages are joined with ':' into one argument, for example
        // "androidx.core:androidx.appcompat".
        cmd.add(String.join(":", packages));
        run(cmd);

        try (Stream<Path> s = Files.walk(gen)) {
            // Every R.java that aapt wrote is passed to addLStar, both the app's and each extra
            // package's. Files without ColorStateListItem are left as they are.
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) addLStar(r);
        }
    }

    /** Folders for API 30 and later are left out: they lean on framework resources that API 29 lacks. */
    static boolean newApi(String path) {
        // The second path part is the resource folder. For "res/values-v31/values.xml" the folder
        // is "values-v31", whose version 31 is above 29, so the file is skipped.
        // "drawable-ldrtl-v17" gives 17 and is kept, and a folder without a version is always
        // kept.
        Matcher v = VERSION.matcher(path.split("/")[1]);
        return v.find() && Integer.parseInt(v.group(1)) > 29;
    }

    /** Drops what the API 29 framework or aapt v1 can't read. */
    static void rewrite(Path f) throws Exception {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            doc = dbf.newDocumentBuilder().parse(f.toFile());
        } catch (Exception e) {
            // A file that does not parse is left untouched, and its @id references are never
            // collected.
            return;
        }
        String folder = f.getParent().getFileName().toString();
        Element root = doc.getDocumentElement();
        // Values folders hold resource declarations and are checked element by element. All other
        // folders, such as layout, drawable or color, are cleaned attribute by attribute.
        if (folder.startsWith("values")) {
            for (Element e : children(root)) {
                String tag = e.getTagName();
                // Both tags are dropped outright. Macro texts were already gathered in main and
                // are substituted after serialization.
                if (tag.equals("macro") || tag.equals("public")) {
                    root.removeChild(e);
                } else if (tag.equals("id")) {
                    // The tag <id name="x"/> becomes the equivalent <item type="id" name="x"/>,
                    // and any text it held is dropped.
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", e.getAttribute("name"));
                    root.replaceChild(item, e);
                } else if (tag.equals("dimen") && e.getTextContent().contains("%")) {
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "dimen");
                    item.setAttribute("name", e.getAttribute("name"));
                    item.setTextContent(e.getTextContent());
                    root.replaceChild(item, e);
                } else if (tag.equals("declare-styleable")) {
                    // seen holds only non-framework attr names, so a repeated name is dropped and
                    // each one appears once.
                    Set<String> seen = new HashSet<>();
                    for (Element a : children(e)) {
                        String n = a.getAttribute("name");
                        if (n.startsWith("android:")) {
                            // A framework attr keeps only its name, since its format is defined by
                            // the framework. It is removed when API 29 lacks it.
                            a.removeAttribute("format");
                            if (!framework.contains("attr/" + n.substring(8))) {
                                e.removeChild(a);
                            }
                        } else if (!seen.add(n)) {
                            e.removeChild(a);
                        }
                    }
                } else if (tag.equals("style")) {
                    String parent = e.getAttribute("parent");
                    // A parent of "android:Theme.Material" is looked up as
                    // "@android:style/Theme.Material". An empty or non-framework parent always
                    // passes. A style with a missing framework parent is removed whole, and
                    // continue skips its items.
                    if (!known(parent.startsWith("android:") ? "@android:style/" + parent.substring(8) : parent)) {
                        root.removeChild(e);
                        continue;
                    }
                    for (Element item : children(e)) {
                        String n = item.getAttribute("name");
                        // An item is removed when it sets a framework attr that API 29 lacks, or
                        // when its value refers to a missing framework resource.
                        if ((n.startsWith("android:") && !framework.contains("attr/" + n.substring(8))) || !known(item.getTextContent())) {
                            e.removeChild(item);
                        }
                    }
                } else if (!known(e.getTextContent())) {
                    // Any other value, such as a color, string or array, is removed when its text,
                    // including nested items, refers to a missing framework resource.
                    root.removeChild(e);
                }
            }
        } else {
            cleanAttributes(root);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        String text = out.toString();
        // Macro references are replaced in the serialized text, so attribute values and element
        // text are handled alike. An unknown name keeps its "@macro/name" form. quoteReplacement
        // keeps '$' or '\' in a macro value from being read as group syntax.
        Matcher m = MACRO_REF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        text = sb.toString();
        // Only plain references match. "@+id/title" declares an id rather than referring to one,
        // and "@android:id/list" has ':' before "id/", so neither is collected.
        Matcher ids = ID_REF.matcher(text);
        while (ids.find()) idRefs.add(ids.group(1));
        Files.writeString(f, text);
    }

    static void cleanAttributes(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks from the last attribute down because the map is live. Removing index i shifts only
        // attributes after it, and those were already checked.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            String n = a.getName();
            // Applies the same two checks as style items: a framework attr missing from API 29, or
            // a value such as "?android:attr/x" that names a missing framework resource.
            if ((n.startsWith("android:") && !framework.contains("attr/" + n.substring(8))) || !known(a.getValue())) {
                e.removeAttribute(n);
            }
        }
        for (Element c : children(e)) cleanAttributes(c);
    }

    /** Whether every framework resource that the text refers to is in the API 29 framework. */
    static boolean known(String text) {
        Matcher m = ANDROID_REF.matcher(text);
        while (m.find()) {
            // A reference without a type, as in "?android:colorAccent", is looked up as an attr.
            // Text with no framework reference at all counts as known.
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (!framework.contains(type + "/" + m.group(2))) return false;
        }
        return true;
    }

    /** aapt knows nothing of android:lStar (API 31); core's colour-list inflater reads it from ColorStateListItem. */
    static void addLStar(Path r) throws IOException {
        String src = Files.readString(r);
        // Captures the ids between the braces of the styleable array that aapt wrote for
        // ColorStateListItem.
        Matcher arr = Pattern.compile("int\\[\\] ColorStateListItem = \\{([^}]*)\\}").matcher(src);
        if (!arr.find()) return;
        List<String> values = new ArrayList<>();
        for (String s : arr.group(1).split(",")) if (!s.isBlank()) values.add(s.trim());
        // The array is in ascending order, so the insertion point is the count of ids below
        // 0x01010647. Long.decode reads the hex form. With ids a < b < 0x01010647 < c, at becomes
        // 2 and the new id goes between b and c.
        int at = 0;
        while (at < values.size() && Long.decode(values.get(at)) < 0x01010647L) at++;
        values.add(at, "0x01010647");
        StringBuilder sb = new StringBuilder(src.substring(0, arr.start(1)));
        sb.append("\n            ").append(String.join(", ", values)).append("\n        ");
        String rest = src.substring(arr.end(1));
        // Each existing ColorStateListItem_ index field must keep pointing at its old id. With at
        // = 2, fields holding 0 and 1 stay, and 2 becomes 3.
        Matcher idx = Pattern.compile("(int ColorStateListItem_\\w+ = )(\\d+);").matcher(rest);
        StringBuilder out = new StringBuilder();
        while (idx.find()) {
            int i = Integer.parseInt(idx.group(2));
            idx.appendReplacement(out, idx.group(1) + (i >= at ? i + 1 : i) + ";");
        }
        idx.appendTail(out);
        String fixed = sb.append(out).toString();
        int cls = fixed.indexOf("int ColorStateListItem_");
        int line = fixed.lastIndexOf('\n', cls) + 1;
        // The new lStar index field goes on its own line, directly before the first existing
        // ColorStateListItem_ field.
        fixed = fixed.substring(0, line) + "        public static final int ColorStateListItem_android_lStar = " + at + ";\n" + fixed.substring(line);
        Files.writeString(r, fixed);
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Collects into a list first, so callers can remove the returned elements from the DOM
        // while looping over them.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorted so files are handled in the same order every run, which fixes which macro
            // definition wins.
            return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF is skipped so the manifests and signature files of many jars do not
            // overwrite one another in target/classes.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Copies only the current entry's bytes. A class already written by an earlier jar is
            // replaced.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Standard error is merged into standard output. All output is read before waitFor, so the
        // process cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        if (p.waitFor() != 0) {
            System.err.println(out);
            // Only the first two words name the failure, for example "failed: aapt package". The
            // full output was printed just above.
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
        return out;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts every file before the folder that holds it, so each folder
            // is empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}

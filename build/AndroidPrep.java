// Build step run by the pom in generate-sources: puts each AAR's classes on the class path and
// makes R for the app and the libraries with Debian's aapt, plus the resource APK Robolectric reads.
// Args: <aar dir> <test aar dir> <target dir> <project dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Unpacks every AAR in the two argument directories into the class output trees, runs aapt once
 * over the app and library resources, and compiles the R sources that aapt writes into
 * target/classes. It then writes the test config and the merged manifest that Robolectric reads at
 * test time. The order of the steps matters: the R sources exist only after aapt, and patchLStar
 * must rewrite them before javac runs.
 */
public class AndroidPrep {
    /**
     * Given to aapt with -I, so the app and library resources can refer to android: attributes and
     * ids that this APK defines.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // The target and project paths are made absolute so that the paths placed in the aapt
        // command and in the test config file do not depend on the working directory.
        Path aars = Path.of(args[0]), testAars = Path.of(args[1]), target = Path.of(args[2]).toAbsolutePath(), project = Path.of(args[3]).toAbsolutePath();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path work = target.resolve("android");
        Files.createDirectories(target.resolve("tmp"));
        // Each run starts from an empty work directory. Otherwise files from an earlier run would
        // stay in this build: the resources of an AAR that was since removed, or old R sources
        // under r-src that the walk below would compile.
        deleteTree(work);
        Files.createDirectories(work);
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Main AARs go into target/classes and test AARs into target/test-classes. Both kinds feed
        // the same package and resource lists, so the single aapt run also makes R for the test
        // libraries.
        for (Path aar : list(aars)) unpack(aar, classes, work, packages, resDirs);
        for (Path aar : list(testAars)) unpack(aar, testClasses, work, packages, resDirs);
        Path gen = work.resolve("r-src"), apk = work.resolve("resources.ap_");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        // -m writes R into package folders under the -J directory. --auto-add-overlay lets a
        // resource that exists only in a later -S directory still be added.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(),
            "-F", apk.toString()));
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // aapt takes the first match across -S directories from left to right. Because the app's
        // own res comes first, its values win over a library's value of the same name.
        cmd.addAll(List.of("-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        // Only the first occurrence of the app's package is removed. The app's R comes from the
        // manifest given with -M.
        packages.remove("com.dradebex.androidui");
        // The LinkedHashSet drops duplicate packages and keeps the order in which they were first
        // seen. aapt takes the list joined by colons and writes a copy of R for each of these
        // library packages.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", new LinkedHashSet<>(packages))));
        Files.createDirectories(gen);
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's messages in the build log. A non-zero exit stops the build before
        // any stale or partial R is compiled.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        List<File> sources = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(gen)) {
            for (Path r : walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                // Every R file is patched before compiling. A file that has no ColorStateListItem
                // array comes back unchanged.
                patchLStar(r);
                sources.add(r.toFile());
            }
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            Files.createDirectories(classes);
            // The R classes are compiled into the same target/classes tree as the unpacked library
            // classes, so main and test code both see them.
            List<String> options = List.of("-d", classes.toString(), "-nowarn", "--release", "17");
            if (!javac.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("R did not compile");
        }
        // Robolectric reads this properties file from the test class path. It names the merged
        // manifest, the resource APK and the package used for R.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest path is recorded before that file is written below. Both exist once main
        // returns, which is before any test reads them.
        Files.writeString(config, "android_merged_manifest=" + work.resolve("AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + apk + "\n" + "android_custom_package=com.dradebex.androidui\n");
        String text = Files.readString(manifest);
        Path testManifest = project.resolve("src/test/AndroidManifest-activities.xml");
        // Test-only activity declarations are spliced in just before the closing application tag,
        // so Robolectric finds them in the merged manifest. replace acts on every occurrence of
        // the tag.
        if (Files.exists(testManifest))
            text = text.replace("</application>", Files.readString(testManifest) + "</application>");
        Files.writeString(work.resolve("AndroidManifest.xml"), text);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields no AARs, so the test AAR directory may be absent. Sorting by
        // name fixes the -S order and which AAR wins when class files collide.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static void unpack(Path aar, Path classes, Path work, List<String> packages, List<Path> resDirs) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        // Each AAR gets its own resource folder, named after the file without .aar, so two
        // libraries never overwrite each other's resource files.
        Path res = work.resolve("res").resolve(name);
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Both classes.jar and any jar under libs/ are extracted straight into the class
                // directory.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzip(in, classes); }
                } else if (n.equals("AndroidManifest.xml")) {
                    // The package is taken from the first package="..." attribute in the manifest
                    // text. A manifest without one adds nothing.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes()));
                    if (m.find()) packages.add(m.group(1));
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    // Strips the leading res/, so for example res/values/values.xml becomes
                    // work/res/<aar name>/values/values.xml.
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Resource XML is rewritten before it is written out: each <id name="x"/>
                    // becomes <item type="id" name="x"/>. Every android:lStar attribute and every
                    // attr declaration named android:lStar is removed, because the framework given
                    // with -I does not define it. patchLStar later restores that id in R.
                    if (n.endsWith(".xml")) {
                        String xml = new String(data, "UTF-8")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                            .replaceAll("<attr[^>]*name=\"android:lStar\"[^>]*/>", "");
                        data = xml.getBytes("UTF-8");
                    }
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        // Only AARs that carry at least one resource file add an -S directory.
        if (hasRes) resDirs.add(res);
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Directories are skipped because their parents are created per file. Each jar's
            // META-INF/MANIFEST.MF is skipped rather than copied into the class tree.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(e.getName()).normalize();
            Files.createDirectories(out.getParent());
            // When two jars hold the same entry, the last one copied wins. The order is the sorted
            // AAR name first, then the order of the entries.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** aapt's API 29 framework lacks android:lStar (0x01010647): put it back into ColorStateListItem. */
    static void patchLStar(Path r) throws IOException {
        String src = Files.readString(r);
        // Finds this R file's ColorStateListItem array. R files without one return untouched.
        Matcher arr = Pattern.compile("public static final int\\[\\] ColorStateListItem\\s*=\\s*\\{([^}]*)\\};").matcher(src);
        if (!arr.find()) return;
        List<Integer> ids = new ArrayList<>();
        // Integer.decode reads the hex ids as aapt writes them, such as 0x01010001.
        for (String s : arr.group(1).split(",")) if (!s.isBlank()) ids.add(Integer.decode(s.trim()));
        Map<Integer, String> names = new HashMap<>();
        // Maps each index field's value to its name. For example,
        // ColorStateListItem_android_color=0 gives names[0]="android_color".
        Matcher f = Pattern.compile("public static (?:final )?int ColorStateListItem_(\\w+)\\s*=\\s*(\\d+);").matcher(src);
        while (f.find()) names.put(Integer.parseInt(f.group(2)), f.group(1));
        List<Integer> sorted = new ArrayList<>(ids);
        sorted.add(0x01010647);
        // The added id is sorted into place and every index field is rebuilt from the new
        // positions. For example, ids [0x01010001, 0x7f010002] become [0x01010001, 0x01010647,
        // 0x7f010002]: the app attribute moves from index 1 to index 2, and android_lStar takes
        // index 1.
        Collections.sort(sorted);
        StringBuilder decl = new StringBuilder("public static final int[] ColorStateListItem={");
        // Writes each id as 0x plus eight lowercase hex digits.
        for (int id : sorted) decl.append(String.format("0x%08x,", id));
        decl.append("};");
        String out = src.replace(arr.group(0), decl.toString())
            .replaceAll("public static (?:final )?int ColorStateListItem_\\w+\\s*=\\s*\\d+;", "");
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            int id = sorted.get(i);
            // Each id keeps the name it had at its old position. Only the added id gets the name
            // android_lStar.
            String n = id == 0x01010647 ? "android_lStar" : names.get(ids.indexOf(id));
            fields.append("public static final int ColorStateListItem_").append(n).append("=").append(i).append(";\n");
        }
        // The rebuilt index fields are inserted directly after the new array declaration.
        int at = out.indexOf(decl.toString()) + decl.length();
        Files.writeString(r, out.substring(0, at) + "\n" + fields + out.substring(at));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order visits children before their parent directory, so each directory is
        // already empty when it is deleted. A path that does not exist is a no-op.
        try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
    }
}

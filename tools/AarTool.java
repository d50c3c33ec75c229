/*
 * Turns the AARs staged under target/aars into plain Maven build inputs, in a fixed order. Sources
 * are linked first, then main AARs are unpacked before test AARs so a test AAR with the same file
 * name is skipped. aapt runs only after every resource directory and package name has been
 * gathered: unpack fills the shared resDirs list and packages set, which runAapt turns into -S and
 * --extra-packages arguments. A hidden .merged stamp beside each AAR makes reruns skip extracting
 * classes and res/ again, while the manifest package and R.txt are still read.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by Maven at generate-sources with the JDK's source launcher
 * ({@code java tools/AarTool.java <basedir> <framework-res.apk>}).
 *
 * Maven puts no AAR on a class path, so this merges each copied AAR's classes.jar and libs/*.jar
 * into target/classes (test-only AARs into target/test-classes), extracts the AARs' res/ with the
 * two rewrites aapt v1 needs, runs aapt once over the app's and the libraries' resources (R for
 * the app and every library package), links the sources that leftout.txt does not name into
 * target/src-main, and writes Robolectric's test_config.properties.
 */
public final class AarTool {
    /**
     * Takes the first package attribute found in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a self-closing id element that has only a name, capturing the name for fixXml's
     * rewrite.
     */
    private static final Pattern BARE_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory and args[1] the framework resource APK passed to
        // aapt with -I.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path framework = Path.of(args[1]);
        Path target = base.resolve("target");
        linkSources(base, target);

        // Records main AAR file names so that the same AAR under aars/test is not merged a second
        // time into test-classes.
        Set<String> mainNames = new HashSet<>();
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            mainNames.add(aar.getFileName().toString());
            unpack(aar, target.resolve("classes"), target.resolve("aar-res"), resDirs, packages);
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            if (mainNames.contains(aar.getFileName().toString())) continue;
            // A null resource root means test AARs contribute classes only, so they add no
            // resource directory and no package (both need res != null in unpack).
            unpack(aar, target.resolve("test-classes"), null, resDirs, packages);
        }
        // The app's R already comes from the -M manifest, so only library packages stay in the
        // extra-packages list.
        packages.remove("com.solrivia.app");
        runAapt(base, target, framework, resDirs, packages);
        writeTestConfig(base, target);
    }

    /** Links every file of src/main/java into target/src-main except those leftout.txt names. */
    private static void linkSources(Path base, Path target) throws IOException {
        Set<String> left = new HashSet<>();
        Path list = base.resolve("leftout.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                // Text after # is a comment, so "src/main/java/a/B.java # note" yields the
                // base-relative path src/main/java/a/B.java.
                String path = line.replaceAll("#.*", "").trim();
                if (!path.isEmpty()) left.add(path);
            }
        }
        Path out = target.resolve("src-main");
        // Starts from an empty tree, so links for files that were deleted or newly left out do not
        // survive a rerun.
        deleteTree(out);
        Path src = base.resolve("src/main/java");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String rel = base.relativize(file).toString();
                // Removing matched names leaves only entries that matched no file, which fail the
                // build below.
                if (left.remove(rel)) continue;
                Path link = out.resolve(src.relativize(file));
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, file);
            }
        }
        if (!left.isEmpty()) throw new IllegalStateException("leftout.txt names missing files: " + left);
    }

    private static void unpack(Path aar, Path classes, Path resRoot, List<Path> resDirs, Set<String> packages)
            throws IOException {
        // For foo.aar the stamp is .foo.merged in the same directory.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path stamp = aar.resolveSibling("." + name + ".merged");
        boolean merged = Files.exists(stamp);
        Path res = resRoot == null ? null : resRoot.resolve(name);
        // hasR stays false when R.txt is missing or empty, so only libraries with a non-empty
        // R.txt get an R class generated.
        boolean hasR = false;
        String pkg = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (!merged && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
                    // readAllBytes on the ZipInputStream reads only the current entry, here the
                    // nested jar.
                    unzip(zip.readAllBytes(), classes);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    hasR = zip.readAllBytes().length > 0;
                } else if (res != null && !merged && n.startsWith("res/")) {
                    Path to = res.resolve(n);
                    Files.createDirectories(to.getParent());
                    byte[] data = zip.readAllBytes();
                    if (n.endsWith(".xml")) data = fixXml(new String(data, StandardCharsets.UTF_8));
                    Files.write(to, data);
                }
            }
        }
        // Added on stamped reruns too, because the files extracted on the first run are still
        // there.
        if (res != null && Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
        if (res != null && hasR && pkg != null) packages.add(pkg);
        // The stamp is created only after the whole AAR was read, so a failure part way through
        // leaves it unstamped.
        if (!merged) Files.createFile(stamp);
    }

    /** aapt v1 rejects bare {@code <id name=".."/>} and the API 31 attribute android:lStar. */
    private static byte[] fixXml(String xml) {
        StringBuilder out = new StringBuilder();
        // The limit -1 keeps a trailing empty piece, so each line, including the last, ends with
        // the newline appended below.
        for (String line : xml.split("\n", -1)) {
            // Drops the whole line that holds android:lStar.
            if (line.contains("android:lStar")) continue;
            // For example <id name="x"/> becomes <item type="id" name="x"/>.
            out.append(BARE_ID.matcher(line).replaceAll("<item type=\"id\" name=\"$1\"/>")).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void unzip(byte[] jar, Path into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path to = into.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target directory, such as ../a.class,
                // are skipped.
                if (!to.startsWith(into.normalize())) continue;
                Files.createDirectories(to.getParent());
                // A later jar overwrites a same-named file written by an earlier one, so the
                // sorted AAR order decides which copy wins.
                Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void runAapt(Path base, Path target, Path framework, List<Path> resDirs, Set<String> packages)
            throws IOException, InterruptedException {
        Path gen = target.resolve("generated-sources/r");
        // Cleared first, so the R class of a library that has since been removed does not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        // In aapt v1 the first -S has priority, so the app's res/ overrides library resources, and
        // --auto-add-overlay lets the later directories add new names.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // Sorting keeps the -S order, and thus the override order, the same on every run.
        resDirs.sort(Comparator.naturalOrder());
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt takes the packages joined by colons, in the TreeSet's sorted order.
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output and errors to the Maven console.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    private static void writeTestConfig(Path base, Path target) throws IOException {
        // Placed under test-classes so that Robolectric finds it on the test class path.
        Path file = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.solrivia.app\n");
    }

    private static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        // A missing directory yields an empty list instead of an error.
        if (!Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
            s.forEach(out::add);
        }
        out.sort(Comparator.naturalOrder());
        return out;
    }

    private static void deleteTree(Path dir) throws IOException {
        // NOFOLLOW_LINKS makes a dangling symbolic link at this path count as existing, so it is
        // still removed.
        if (!Files.exists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parents, for example a/b before a.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}

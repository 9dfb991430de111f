import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Run by maven-antrun-plugin as a single-file source program:
 * java UnpackAars.java AAR_DIR CLASSES_DIR SRC_MAIN R_DIR
 * 1. For every *.aar in AAR_DIR (copied there by dependency:copy-dependencies): the classes of its
 *    classes.jar and libs/*.jar go into CLASSES_DIR; res/ and AndroidManifest.xml go into AAR_DIR/<aar name>/.
 * 2. Debian's aapt links SRC_MAIN/res (first) with the AARs' res against framework-res.apk, writing R.java
 *    for the app and every AAR package into R_DIR and the linked resources to AAR_DIR/../app.ap_.
 * 3. CLASSES_DIR/com/android/tools/test_config.properties tells Robolectric where manifest, resources and assets are.
 */
public class UnpackAars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path aarDir = Paths.get(args[0]), classesDir = Paths.get(args[1]);
        Path srcMain = Paths.get(args[2]), rDir = Paths.get(args[3]);
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
        Collections.sort(aars);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path resOut = aarDir.resolve(name);
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (ZipInputStream in = new ZipInputStream(zf.getInputStream(e))) {
                            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                                if (c.isDirectory() || c.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
                                copy(in, classesDir.resolve(c.getName()));
                            }
                        }
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                        try (InputStream in = zf.getInputStream(e)) { copy(in, resOut.resolve(n)); }
                    }
                }
            }
            Path res = resOut.resolve("res");
            if (!Files.isDirectory(res)) continue;
            patchValues(res);
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(resOut.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
            resDirs.add(res.toString());
        }
        System.out.println("UnpackAars: " + aars.size() + " AARs -> " + classesDir);

        Path apk = aarDir.resolveSibling("app.ap_");
        Path manifest = srcMain.resolve("AndroidManifest.xml"), assets = srcMain.resolve("assets");
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", rDir.toString(), "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                "-S", srcMain.resolve("res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        aliasLStar(rDir);

        Path config = classesDir.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_assets=" + assets.toAbsolutePath() + "\n");
    }

    /** Two AAPT2-era forms that aapt 1 cannot read: `<id name=…/>` in values, and the API 31 attr android:lStar. */
    private static void patchValues(Path res) throws IOException {
        try (var files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml"))::iterator) {
                String s = read(p);
                String t = s.replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                if (!t.equals(s)) Files.writeString(p, t);
            }
        }
    }

    /** androidx reads R.styleable.ColorStateListItem_android_lStar, dropped above: it names the app's lStar slot. */
    private static void aliasLStar(Path rDir) throws IOException {
        try (var files = Files.walk(rDir)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith("R.java"))::iterator) {
                String s = read(p), t = s.replaceAll("(public static final int ColorStateListItem_)lStar( = \\d+;)", "$1lStar$2 $1android_lStar$2");
                if (!t.equals(s) && !s.contains("ColorStateListItem_android_lStar")) Files.writeString(p, t);
            }
        }
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}

/*
 * Stores image bytes in an images subdirectory under a name built from their SHA-256 digest plus
 * the extension, so identical bytes are stored once. storeImage checks the size and dimensions,
 * enforces a total directory quota and writes through a temp file. stageImage also creates or
 * touches a name.stage marker stamped with the injected clock, and sweep$default deletes images
 * according to those markers and their age. The sweep locks the same instance monitor as both
 * synchronized methods, so it never runs in the middle of a store or a stage.
 */
package app.lorrevel.ui2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

import monitor.TextMapper;
import kotlin.Triple;
import app.valranix.AppUtils;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class ImageCache {
    public static final Regex IMAGE_NAME_PATTERN = new Regex("[a-f0-9]{64}\\.(png|jpg)");
    public final Function0 clock;
    public final File directory;

    /**
     * The clock returns epoch milliseconds. It stamps stage markers and is the reference point for
     * the sweep's one-day window.
     */
    public ImageCache(File file, Function0 clock) {
        this.clock = clock;
        File imagesDir = new File(file, "images");
        imagesDir.mkdirs();
        this.directory = imagesDir;
    }

    public static String mimeTypeOf(String str) {
        // Any name not ending in .png, including .jpg, maps to image/jpeg.
        return str.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    // Mask bit 2 drops the name filter, mask bit 4 drops the staged-only restriction.
    public static void sweep$default(ImageCache imageCache, Set set, Set set2, int i) throws IOException {
        // set lists images that must stay on disk. set2 optionally limits the sweep to the images
        // it names.
        Set filter = (i & 2) != 0 ? null : set2;
        boolean stagedOnly = (i & 4) == 0;
        synchronized (imageCache) {
            long now = ((Number) imageCache.clock.invoke()).longValue();
            File[] files = imageCache.directory.listFiles();
            // listFiles returns null when the directory is missing or unreadable; the empty array
            // then makes every pass a no-op.
            if (files == null) {
                files = new File[0];
            }
            // Files are acted on only when their canonical parent is this directory, so entries
            // that resolve elsewhere are ignored.
            File canonicalFile = imageCache.directory.getCanonicalFile();
            LinkedHashSet staged = new LinkedHashSet();
            LinkedHashSet recentlyStaged = new LinkedHashSet();
            for (File file : files) {
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                String imageName = y1.i_2.t0(name, ".stage");
                // A file counts as a marker only when the name derived from it differs from the
                // file name, is a known image name, and resolves inside this directory.
                if (!imageName.equals(file.getName()) && LorreVelHelper.isKnownImage(imageName) && Intrinsics.areEqual(file.getCanonicalFile().getParentFile(), canonicalFile)) {
                    staged.add(imageName);
                    // Markers touched within the last day keep their image alive.
                    if (file.isFile() && file.lastModified() > now - 86400000) {
                        recentlyStaged.add(imageName);
                    }
                }
            }
            for (File file2 : files) {
                String name2 = file2.getName();
                Intrinsics.checkNotNull(name2);
                // An image is deleted only if it is a known name with no marker from the last day,
                // is marked when stagedOnly is set, passes the name filter, and resolves inside
                // this directory. With the default mask, an image whose marker is two days old is
                // deleted, while an unmarked image is kept.
                if (LorreVelHelper.isKnownImage(name2) && !recentlyStaged.contains(name2) && ((!stagedOnly || staged.contains(name2)) && (filter == null || filter.contains(name2)) && Intrinsics.areEqual(file2.getCanonicalFile().getParentFile(), canonicalFile))) {
                    File marker = new File(imageCache.directory, name2.concat(".stage"));
                    // A kept image or a successful delete also removes the marker. If the delete
                    // fails, the marker stays and the image is considered again by a later sweep.
                    if (set.contains(name2) || file2.delete()) {
                        marker.delete();
                    }
                }
            }
            for (String str : (Set<String>) d1.b0_2.a0(staged, recentlyStaged)) {
                // For each name the helper yields from the two staged sets, a marker whose image
                // file no longer exists is removed.
                if (!imageCache.fileFor(str).exists()) {
                    new File(imageCache.directory, str.concat(".stage")).delete();
                }
            }
        }
    }

    public final boolean hasImage(String str) {
        Intrinsics.checkNotNullParameter(str, "id");
        // The name is checked first, so an unknown name returns false instead of the exception
        // that fileFor would throw.
        return LorreVelHelper.isKnownImage(str) && fileFor(str).isFile();
    }

    public final File fileFor(String str) {
        Intrinsics.checkNotNullParameter(str, "id");
        if (LorreVelHelper.isKnownImage(str)) {
            return new File(this.directory, str);
        }
        throw new IllegalArgumentException("图片标识无效");
    }

    public final synchronized String storeImage(byte[] bArr) {
        try {
            Intrinsics.checkNotNullParameter(bArr, "bytes");
            // Accepts 24 to 2,097,152 bytes inclusive, which is up to 2 MiB. Anything outside that
            // range is rejected before the image header is read.
            if (24 > bArr.length || bArr.length >= 2097153) {
                throw new IllegalArgumentException("图片须小于 2 MB");
            }
            Triple<String, Integer, Integer> dimensions = LorreVelHelper.readImageSize(bArr);
            String extension = dimensions.getFirst();
            int width = dimensions.getSecond().intValue();
            int height = dimensions.getThird().intValue();
            // Each side must be 1 to 4096 pixels and the area at most 12,000,000. 4000x3000 gives
            // exactly 12,000,000 and passes; 4096x4096 gives 16,777,216 and fails. Within these
            // bounds the int product cannot overflow.
            if (1 <= width && width < 4097 && 1 <= height && height < 4097) {
                if (width * height <= 12000000) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bArr);
                    Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                    String hash = d1.j_2.h0(digest, new TextMapper(25));
                    String fileName = hash + "." + extension;
                    File file = fileFor(fileName);
                    // The same bytes give the same name, so an existing file is returned without
                    // writing anything or checking the quota.
                    if (file.exists()) {
                        return fileName;
                    }
                    File[] files = this.directory.listFiles();
                    if (files == null) {
                        files = new File[0];
                    }
                    long total = 0;
                    // The quota counts every file in the directory, including markers and leftover
                    // temp files.
                    for (File existing : files) {
                        total += existing.length();
                    }
                    // Refuses the write when the directory would then exceed 52,428,800 bytes,
                    // which is 50 MiB.
                    if (total + bArr.length > 52428800) {
                        throw new IllegalArgumentException("本地图片空间已满，请先精简题库");
                    }
                    File tempFile = new File(this.directory, hash + ".tmp");
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        try {
                            fileOutputStream.write(bArr);
                            // Syncing before the move makes the contents durable before the final
                            // name appears.
                            fileOutputStream.getFD().sync();
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                AppUtils.closeFinally(fileOutputStream, th);
                                throw th2;
                            }
                        }
                        fileOutputStream.close();
                        // REPLACE_EXISTING covers a file with the final name that appeared after
                        // the exists check.
                        Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Throwable th3) {
                        tempFile.delete();
                        throw th3;
                    }
                    // After a successful move the temp path no longer exists, so this delete
                    // normally finds nothing.
                    tempFile.delete();
                    return fileName;
                }
            }
            throw new IllegalArgumentException("图片尺寸过大，请压缩后上传");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final synchronized String stageImage(byte[] bArr) throws IOException {
        String imageName;
        imageName = storeImage(bArr);
        // The marker sits next to the image as name.stage. An existing marker is kept and only its
        // timestamp is updated.
        File file = new File(this.directory, imageName.concat(".stage"));
        if (!file.exists()) {
            Files.createFile(file.toPath());
        }
        // Stamping with the injected clock, not the file system's time, keeps the sweep's one-day
        // comparison on the same time base.
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(((Number) this.clock.invoke()).longValue()));
        return imageName;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package com.pelvevik.autorunmarket.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ZipFileUtils packs a game (APK, readme and its data folder) with a comment and progress, lists
 * the archive, unpacks the APK package and extracts matching entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipFileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void zipsWithCommentAndProgressThenUnzipsTheApkPackage() throws Exception {
        File src = tmp.newFolder("src");
        // 1.5 MiB (1,572,864 bytes) of random bytes seeded with 7, so the run repeats and a byte
        // compare catches any damaged chunk.
        byte[] apk = new byte[3 * 1024 * 1024 / 2];
        new Random(7).nextBytes(apk);
        File apkFile = write(new File(src, "game.apk"), apk);
        File readme = write(new File(src, "readme.txt"), "说明".getBytes(StandardCharsets.UTF_8));
        File data = new File(src, "Android");
        write(new File(data, "a.dat"), "a".getBytes());
        write(new File(data, "b.dat"), "b".getBytes());
        write(new File(data, "obb/main.obb"), "obb".getBytes());

        File zip = new File(tmp.getRoot(), "game.zip");
        final List<Integer> progress = new ArrayList<Integer>();
        // Two plain files and a folder. The folder's files are stored under its name, e.g.
        // "Android/a.dat".
        ZipFileUtils.zipFilesWithComment(Arrays.asList(apkFile, readme, data), zip, "版本 1.32",
                new ZipFileUtils.ProgressListener() {
                    @Override
                    public void onProgress(int p) {
                        progress.add(p);
                    }
                });

        ZipFile archive = new ZipFile(zip);
        assertEquals("版本 1.32", archive.getComment());
        archive.close();
        // Android has three children: 25 for itself, then 50, 75, 100 (obb reports 50, 100 on its own)
        assertEquals(Integer.valueOf(25), progress.get(0));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // containsAll rather than an exact list, because the nested obb folder adds reports of its
        // own.
        assertTrue(progress.containsAll(Arrays.asList(25, 50, 75, 100)));
        // Compared as sets: entry order is not part of the rule, and folders get no entries of
        // their own.
        assertEquals(new HashSet<String>(Arrays.asList("game.apk", "readme.txt", "Android/a.dat", "Android/b.dat",
                "Android/obb/main.obb")), new HashSet<String>(ZipFileUtils.getZipEntryNames(zip)));

        // flat entries land in the target folder, nested ones (the data folder) under external storage
        File target = new File(tmp.getRoot(), "out");
        String apkPath = ZipFileUtils.unZipApk(zip, target.getAbsolutePath());
        assertEquals(new File(target, "game.apk").getAbsolutePath(), apkPath);
        assertArrayEquals(apk, Files.readAllBytes(new File(apkPath).toPath()));
        assertEquals("说明", new String(Files.readAllBytes(new File(target, "readme.txt").toPath()), StandardCharsets.UTF_8));
        File sdcard = Environment.getExternalStorageDirectory();
        assertEquals("obb", new String(Files.readAllBytes(new File(sdcard, "Android/obb/main.obb").toPath())));
        assertFalse(new File(target, "Android").exists());

        // a file already there with the entry's size is kept, one of another size is rewritten
        write(new File(target, "readme.txt"), "改过".getBytes(StandardCharsets.UTF_8));
        // "改过" and "说明" are both 6 bytes in UTF-8, so readme is kept. "longer" is 6 bytes against
        // the entry's 1, so a.dat is rewritten.
        write(new File(sdcard, "Android/a.dat"), "longer".getBytes());
        assertEquals(apkPath, ZipFileUtils.unZipApk(zip, target.getAbsolutePath()));
        assertEquals("改过", new String(Files.readAllBytes(new File(target, "readme.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("a", new String(Files.readAllBytes(new File(sdcard, "Android/a.dat").toPath())));
        // External storage is not under the TemporaryFolder and would otherwise carry over to
        // other tests.
        ZipFileUtils.deleteFileOrDir(new File(sdcard, "Android"));
    }

    @Test
    public void extractsMatchingEntriesAndSkipsPathsOutsideTheTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "libs.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The "../" names must be refused, and "assets/lib.txt" contains "lib" without starting
        // with "lib/".
        for (String name : new String[] {"lib/arm64-v8a/libgame.so", "assets/lib.txt", "../lib/escape.so",
                "lib/x86/libgame.so", "game.apk", "../evil.apk"}) {
            out.putNextEntry(new ZipEntry(name));
            // Each entry's content is its own name, so a file shows which entry it came from.
            out.write(name.getBytes());
            out.closeEntry();
        }
        out.close();
        File work = tmp.newFolder("work");
        File dest = new File(work, "dest");

        List<File> files = ZipFileUtils.extractMatchingEntries(zip, dest.getAbsolutePath(), "lib/");
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            // Compares paths relative to dest rather than absolute ones.
            names.add(dest.toURI().relativize(f.toURI()).getPath());
            assertTrue(f.isFile());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("lib/arm64-v8a/libgame.so", "lib/x86/libgame.so"), names);
        assertEquals("lib/x86/libgame.so", new String(Files.readAllBytes(new File(dest, "lib/x86/libgame.so").toPath())));
        assertFalse(new File(work, "lib/escape.so").exists());
        // no match gives an empty list, an unreadable archive null
        assertTrue(ZipFileUtils.extractMatchingEntries(zip, dest.getAbsolutePath(), "none/").isEmpty());
        File notZip = write(new File(work, "bad.zip"), "not a zip".getBytes());
        assertNull(ZipFileUtils.extractMatchingEntries(notZip, dest.getAbsolutePath(), "lib/"));
        assertNull(ZipFileUtils.getZipEntryNames(notZip));
        assertNull(ZipFileUtils.unZipApk(notZip, dest.getAbsolutePath()));

        // unZipApk also refuses an entry that climbs out of its folder
        File target = new File(work, "apk");
        // The "../evil.apk" entry does not stop the real APK from being found.
        assertEquals(new File(target, "game.apk").getAbsolutePath(), ZipFileUtils.unZipApk(zip, target.getAbsolutePath()));
        // A "../" entry resolved against external storage would land in its parent folder.
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "evil.apk").exists());
    }
}

/*
 * Round-trips data through a .bdb backup. The tests open the backup screen from the main menu, tap
 * backup or restore, and confirm the dialog. They answer the document picker with a local file and
 * check the result dialog's text. The main test stores a folder and two records, writes and
 * inspects the zip, deletes everything, restores, then restores again to see duplicates skipped.
 * The other test feeds a plain text file and an unwritable path.
 */
package jp.zallalix.android.birthday;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import jp.zallalix.android.birthday.backup.BackupRestoreActivity;

/** A .bdb backup written to a chosen document and restored from it. */
public class BackupTest extends AppTest {
    ActivityController<BackupRestoreActivity> screen;

    BackupRestoreActivity openScreen() {
        // The backup menu item starts BackupRestoreActivity, and its intent is replayed into a
        // controller kept in screen.
        menu(R.id.action_backup);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        screen = Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup();
        return screen.get();
    }

    /** Taps a button, confirms, and answers the document picker with the given file. */
    String run(int button, File document) {
        BackupRestoreActivity backup = screen.get();
        backup.findViewById(button).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(backup).getNextStartedActivity();
        // The picker is answered with RESULT_OK and a file URI for the document.
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        idle();
        return message(dialog());
    }

    @Test
    public void backupAndRestore() throws Exception {
        // Kind 1 creates a folder, and its folder key becomes Carol's parent.
        new MySecondDBAccess(org.robolectric.RuntimeEnvironment.getApplication()).addNewBirthday(birthday("Family", 0, 0, 0), 1, "");
        String family = stored("Family").getMykeyfolder();
        MySecondBirthdayData carol = birthday("Carol", 1992, 3, 15);
        carol.setMemo("likes tea");
        carol.setNotiftype(3);
        carol.setNotiftime_h(8);
        Bitmap face = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.BLUE);
        carol.setImagedata(DbBitmapUtility.getBytes(face));
        store(carol, family);
        MySecondBirthdayData dave = birthday("Dave", 1980, 6, 15);
        dave.setIconfile("icon_man1");
        dave.setNoyear(1);
        dave.setFixedage(1);
        // The newline matters: after restore only the first line, "forty", comes back.
        dave.setFixedtext("forty\nsomething");
        store(dave, "");
        launch();
        openScreen();

        File document = new File(activity.getCacheDir(), "Backup.bdb");
        assertEquals(activity.getString(R.string.doneBackup), run(R.id.btnBackup, document));
        try (ZipFile zip = new ZipFile(document)) {
            List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).sorted().collect(java.util.stream.Collectors.toList());
            // Only Carol has a memo and an image, which matches the single note1.txt and
            // thumb1.jpg beside three birthdays files.
            assertEquals(Arrays.asList("birthdays0.txt", "birthdays1.txt", "birthdays2.txt", "kind.txt", "note1.txt", "thumb1.jpg"), names);
        }

        // Every row, the folder included, is removed so the restore starts from an empty table.
        for (MySecondBirthdayData data : new MySecondDBAccess(activity).createBackupArray()) {
            new MySecondDBAccess(activity).removeBirthday(data.getId());
        }
        String done = run(R.id.btnRestore, document);
        assertTrue(done, done.contains("Folders: 1\n"));
        assertTrue(done, done.contains("Birthdays: 2\n"));
        MySecondBirthdayData restored = stored("Carol");
        assertEquals(family, restored.getMykeyparent());
        // 315 is March 15 written as month * 100 + day.
        assertEquals(315, restored.getBirthnum());
        assertEquals("likes tea", restored.getMemo().trim());
        assertEquals(3, restored.getNotiftype());
        assertEquals(8, restored.getNotiftime_h());
        assertEquals(20, DbBitmapUtility.getImage(restored.getImagedata()).getWidth());
        assertEquals("icon_man1", stored("Dave").getIconfile());
        assertEquals(1, stored("Dave").getNoyear());
        assertEquals("forty", stored("Dave").getFixedtext());

        done = run(R.id.btnRestore, document);
        // A second restore of the same file adds nothing: both birthdays are skipped and the row
        // count stays 3.
        assertTrue(done, done.endsWith("Skipped: 2"));
        assertEquals(3, new MySecondDBAccess(activity).createBackupArray().size());

        screen.pause().stop().destroy();
        // After resuming, the top level shows only the folder and Dave, since Carol sits inside
        // Family.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("Family", "Dave"), titles());
    }

    @Test
    public void wrongFileIsRefused() throws Exception {
        launch();
        openScreen();
        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
        // A file that is not a backup is refused, and nothing is stored.
        assertEquals(activity.getString(R.string.restoreErrorFile), run(R.id.btnRestore, text));
        assertTrue(new MySecondDBAccess(activity).createBackupArray().isEmpty());

        File missingFolder = new File(activity.getCacheDir(), "gone/Backup.bdb");
        // A document in a folder that does not exist cannot be written, which gives the backup
        // error.
        assertEquals(activity.getString(R.string.errorBackup), run(R.id.btnBackup, missingFolder));
    }
}

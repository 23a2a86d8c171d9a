package com.zalnoro.lawyer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.GridView;
import com.zalnoro.lawyer.host.Page;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {
  static final String U = "content://media/external/images/media/";
  static File dir;
  @Rule public TemporaryFolder media = new TemporaryFolder();
  Page page;

  /** The device's MediaStore: the images in dir, named by id. */
  public static class Media extends ContentProvider {
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] {"_id"});
      for (String n : new TreeSet<>(Arrays.asList(dir.list()))) c.addRow(new Object[] {n});
      return c;
    }
    public String getType(Uri u) { return "image/png"; }
    public ParcelFileDescriptor openFile(Uri u, String m) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(new File(dir, u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void images() throws Exception {
    dir = media.getRoot();
    Files.write(new File(dir, "1").toPath(), new byte[] {1, 2, 3});
    Files.write(new File(dir, "2").toPath(), new byte[] {4, 5, 6});
    Files.write(new File(dir, "3").toPath(), new byte[5 * 1024 * 1024 + 1]);
    Robolectric.setupContentProvider(Media.class, "media");
    page = Page.open();
  }

  /** The picker as the person uses it: taps these grid cells, then done (back if none). */
  static ShadowActivity picker(Intent intent, int... cells) {
    ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
    GridView grid = picker.findViewById(R.id.image_picker_grid);
    for (int cell : cells) grid.performItemClick(null, cell, cell);
    if (cells.length > 0) picker.findViewById(R.id.image_picker_done).performClick();
    else picker.onBackPressed();
    return shadowOf(picker);
  }

  /** pickFromGallery, a permission request answered if one is made; the galleryPick events after. */
  List<String> pick(Integer answer, String preselected, int... cells) throws Exception {
    page.call("pickFromGallery", "9", preselected);
    ShadowActivity main = shadowOf(page.activity);
    if (answer != null) {
      main.getNextStartedActivityForResult(); // the permission dialog
      ShadowActivity.PermissionsRequest asked = main.getLastRequestedPermission();
      page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
    }
    ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
    if (started != null) {
      ShadowActivity picker = picker(started.intent, cells);
      main.receiveResult(started.intent, picker.getResultCode(), picker.getResultIntent());
    }
    List<String> events = new ArrayList<>();
    for (int t = 0; t < 250 && !String.valueOf(events).contains("complete\":true"); t++) {
      Thread.sleep(20);
      for (String e : page.events()) if (e.contains("galleryPick")) events.add(e);
    }
    return events;
  }

  @Test
  public void pickedImagesReachThePage() throws Exception {
    List<String> events = pick(0, "[\"" + U + "1\"]", 1);
    assertEquals(3, events.size());
    assertEquals("javascript:window.dispatchEvent(new CustomEvent('galleryPick',{detail:{reset:true}}))", events.get(0));
    String image = "javascript:window.dispatchEvent(new CustomEvent('galleryPick',{detail:{\"cancelled\":false,\"index\":%d,\"total\":2,\"complete\":%b,\"base64\":\"%s\",\"mimeType\":\"image\\/png\",\"contentUri\":\"content:\\/\\/media\\/external\\/images\\/media\\/%d\"}}))";
    assertEquals(String.format(image, 0, false, "AQID", 1), events.get(1));
    assertEquals(String.format(image, 1, true, "BAUG", 2), events.get(2));
  }

  @Test
  public void deniedOversizedAndBackReachThePage() throws Exception {
    String event = "javascript:window.dispatchEvent(new CustomEvent('galleryPick',{detail:{\"cancelled\":%b,\"index\":0,\"total\":%d,\"complete\":true%s}}))";
    assertEquals(List.of(String.format(event, true, 0, ",\"error\":\"需要相册访问权限\"")), pick(-1, "[]"));
    shadowOf(page.activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
    assertEquals(String.format(event, false, 1, ",\"error\":\"图片不能超过5MB\""), pick(null, "[]", 2).get(1));
    assertEquals(List.of(String.format(event, true, 0, "")), pick(null, "[]"));
  }

  @Test
  public void pickerKeepsPreselectedAndPickOrderUpToMax() {
    Intent intent = new Intent(page.activity, ImagePickerActivity.class)
        .putExtra("zalnoro_max_image_count", 2)
        .putStringArrayListExtra("zalnoro_preselected_image_uris", new ArrayList<>(List.of(U + 3)));
    ClipData picked = picker(intent, 1, 0, 2, 0).getResultIntent().getClipData();
    assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
    assertEquals(2, picked.getItemCount());
    assertEquals(Uri.parse(U + 2), picked.getItemAt(0).getUri());
    assertEquals(Uri.parse(U + 1), picked.getItemAt(1).getUri());
  }
}

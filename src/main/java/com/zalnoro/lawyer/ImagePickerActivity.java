/*
 * Builds the picker in onCreate. Preselected uris seed the picked list, loadImages fills the
 * grid's list from MediaStore newest first, and the adapter draws each cell from both lists. Taps
 * go through toggle, which edits picked and refreshes the grid and the done button, and the done
 * button calls finishWithPicked. The number on a cell is its position in picked, so removing one
 * renumbers the rest.
 */
package com.zalnoro.lawyer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the device's images from MediaStore and lets the person pick up to
 * zalnoro_max_image_count of them, starting from zalnoro_preselected_image_uris. Returns
 * RESULT_OK with the picked content uris in the order picked: the data uri for one, a ClipData
 * for several. Back (or nothing picked) gives RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity {
  /**
   * Target size for thumbnails: loadThumbnail halves the decode only while both halved sides stay
   * at or above it.
   */
  private static final int THUMB_SIZE = 256;

  private final ArrayList<Uri> images = new ArrayList<>();
  /**
   * Order matters here: a uri's index is the number shown on its cell and its place in the result.
   * The list may hold preselected uris that are not in images.
   */
  private final ArrayList<Uri> picked = new ArrayList<>();
  private int maxCount;
  private BaseAdapter adapter;
  private Button done;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_picker);
    // With no extra the limit is 9.
    maxCount = getIntent().getIntExtra("zalnoro_max_image_count", 9);
    ArrayList<String> preselected = getIntent().getStringArrayListExtra("zalnoro_preselected_image_uris");
    if (preselected != null) {
      for (String value : preselected) {
        Uri uri = Uri.parse(value);
        // Duplicates and any uris past maxCount are dropped, so 12 distinct uris with the default
        // limit keep the first 9.
        if (picked.size() < maxCount && !picked.contains(uri)) picked.add(uri);
      }
    }
    loadImages();

    adapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return images.size();
      }

      @Override
      public Object getItem(int position) {
        return images.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null
          ? convertView
          : getLayoutInflater().inflate(R.layout.image_picker_item, parent, false);
        Uri uri = images.get(position);
        ImageView thumb = cell.findViewById(R.id.image_picker_thumb);
        // A recycled cell that already shows this uri keeps its bitmap; only a different uri is
        // decoded again.
        if (!uri.equals(thumb.getTag())) {
          thumb.setTag(uri);
          thumb.setImageBitmap(loadThumbnail(uri));
        }
        TextView order = cell.findViewById(R.id.image_picker_order);
        int index = picked.indexOf(uri);
        order.setText(index < 0 ? "" : String.valueOf(index + 1));
        order.setVisibility(index < 0 ? View.INVISIBLE : View.VISIBLE);
        return cell;
      }
    };
    GridView grid = findViewById(R.id.image_picker_grid);
    grid.setAdapter(adapter);
    grid.setOnItemClickListener((parent, view, position, id) -> toggle(images.get(position)));

    done = findViewById(R.id.image_picker_done);
    done.setOnClickListener(view -> finishWithPicked());
    updateDone();
  }

  private void loadImages() {
    try (
      Cursor cursor = getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Images.Media._ID},
        null,
        null,
        MediaStore.Images.Media.DATE_ADDED + " DESC"
      )
    ) {
      // A null cursor leaves images empty and the grid blank.
      if (cursor == null) return;
      int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
      while (cursor.moveToNext()) {
        images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)));
      }
    }
  }

  private void toggle(Uri uri) {
    // remove returns true when the uri was picked, which deselects it. Otherwise the uri is added
    // only below the limit; at the limit a toast shows maxCount and nothing changes.
    if (!picked.remove(uri)) {
      if (picked.size() >= maxCount) {
        Toast.makeText(this, getString(R.string.image_picker_limit, maxCount), Toast.LENGTH_SHORT).show();
        return;
      }
      picked.add(uri);
    }
    // Redraws every cell, since one removal shifts the numbers of all uris picked after it.
    adapter.notifyDataSetChanged();
    updateDone();
  }

  private void updateDone() {
    done.setText(getString(R.string.image_picker_done, picked.size(), maxCount));
    // Enabled only when something is picked; finishWithPicked checks again anyway.
    done.setEnabled(!picked.isEmpty());
  }

  private void finishWithPicked() {
    if (picked.isEmpty()) return;
    Intent result = new Intent();
    if (picked.size() == 1) {
      result.setData(picked.get(0));
    } else {
      // The first uri goes into the ClipData when it is created and the rest are appended, which
      // keeps the pick order.
      ClipData clip = ClipData.newRawUri("images", picked.get(0));
      for (int index = 1; index < picked.size(); index += 1) {
        clip.addItem(new ClipData.Item(picked.get(index)));
      }
      result.setClipData(clip);
    }
    // Lets the receiving activity read the returned content uris.
    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    setResult(RESULT_OK, result);
    finish();
  }

  private Bitmap loadThumbnail(Uri uri) {
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(input, null, options);
      }
      int sample = 1;
      // A 4000 x 3000 image goes through samples 1, 2, 4 and 8, then stops because 4000/16 is 250,
      // below 256, so it decodes at about 500 x 375. An image under 512 on either side keeps
      // sample 1.
      while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
        sample *= 2;
      }
      // The first pass read only the size; this pass decodes pixels, so the stream is opened a
      // second time.
      options.inJustDecodeBounds = false;
      options.inSampleSize = sample;
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        return BitmapFactory.decodeStream(input, null, options);
      }
    } catch (Exception e) {
      return null;
    }
  }
}

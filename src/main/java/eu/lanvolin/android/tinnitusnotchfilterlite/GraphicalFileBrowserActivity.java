package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists a folder: an entry to go up, its folders (to enter) and its MP3 files; with extra
 * "notched_music_only" true only files ending "_notched.mp3". Choosing a file finishes with
 * RESULT_OK and its full path as extra "file_name". The folder to start in is extra "path".
 */
public class GraphicalFileBrowserActivity extends ListActivity {

	private static final String UP = "..";

	private File current_directory;
	private boolean notched_music_only;
	private ArrayList<String> entries = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notched_music_only = getIntent().getBooleanExtra("notched_music_only", false);
		String path = getIntent().getStringExtra("path");
		showDirectory(new File(path == null ? "/" : path));
	}

	private void showDirectory(File directory) {
		current_directory = directory;
		setTitle(directory.getPath());
		entries.clear();
		if (directory.getParentFile() != null) entries.add(UP);
		File[] files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				if (file.isDirectory()) {
					entries.add(name + "/");
				} else if (name.toLowerCase().endsWith(notched_music_only ? "_notched.mp3" : ".mp3")) {
					entries.add(name);
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String entry = entries.get(position);
		if (entry.equals(UP)) {
			showDirectory(current_directory.getParentFile());
		} else if (entry.endsWith("/")) {
			showDirectory(new File(current_directory, entry));
		} else {
			Intent result = new Intent();
			result.putExtra("file_name", new File(current_directory, entry).getPath());
			setResult(RESULT_OK, result);
			finish();
		}
	}

}

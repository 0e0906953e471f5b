/*
 * Lets the user pick the background music of one album, passed in as the "album" extra. The list
 * shows four built-in rows, followed by every audio file that the internal or the external
 * MediaStore lists. initData builds a parallel name list and value list for each source, finds the
 * row that matches the album's saved music, and copies one source into names and data, which the
 * adapter shows. The source button swaps which copy is shown, a tap on a row plays it, and the
 * complete button writes the highlighted row's value back to the database.
 */
package cn.bridera.private_album.activity;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.MusicAdapter;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.domian.Album;

import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends BaseActivity {
    /**
     * Row names on screen, index-aligned with data; both lists are cleared and refilled in place
     * when the source changes.
     */
    private List<String> names;
    /**
     * Playable value for each row on screen: an empty string for the none row, an android.resource
     * URI for a built-in sound, or a MediaStore file path.
     */
    private List<String> data;
    /**
     * Per-source copies built once in initData. Each starts with the same four built-in rows, so
     * MediaStore entries begin at index 4.
     */
    private List<String> inData;
    private List<String> exData;
    private List<String> inNames;
    private List<String> exNames;
    private ListView mListView;
    private MusicAdapter mMusicAdapter;
    private MediaPlayer mediaPlayer;
    private Button button_source;
    private AlbumDatabase mAlbumDatabase;
    private Album album;

    /**
     * Highlighted row in the list on screen; -1 means no row is highlighted.
     */
    private int select = 0;
    /**
     * Remembered highlight for each source, restored when the source button switches to it.
     */
    private int inSelect = -1;
    private int exSelect = -1;

    private String music_none;
    private String music_bird;
    private String music_simplelove;
    private String music_morningfog;
    private String music_internal;
    private String music_external;

    /**
     * Its parity chooses the source on screen: even shows internal, odd shows external. initData
     * sets it from where the saved music was found, and each press of the source button adds one.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        button_source = (Button) findViewById(R.id.button_source);
        mListView = (ListView) findViewById(R.id.music_listview);

        album = (Album) getIntent().getSerializableExtra("album");

        mAlbumDatabase = new AlbumDatabase(MusicActivity.this);

        // Must run before the adapter is built, because it fills names and sets select.
        initData();
        mMusicAdapter = new MusicAdapter(MusicActivity.this, names,
                select);
        mListView.setAdapter(mMusicAdapter);
        // Scrolls so the highlighted row sits about five rows below the top. A select of 12
        // scrolls to row 7, and a select of -1 up to 5 scrolls to the top.
        int temp = select - 5;
        mListView.setSelection(temp <= 0 ? 0 : temp);
        button_source.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An even count means internal is on screen now, so this branch switches to
                // external; the count++ at the end flips the parity to match.
                if (count % 2 == 0) {
                    // 外部存储
                    button_source.setText(music_external);
                    data.clear();
                    data.addAll(exData);
                    names.clear();
                    names.addAll(exNames);
                    select = exSelect;
                } else {
                    // 内部存储
                    button_source.setText(music_internal);
                    data.clear();
                    data.addAll(inData);
                    names.clear();
                    names.addAll(inNames);
                    select = inSelect;
                }
                mMusicAdapter.setSelect(select);
                mMusicAdapter.notifyDataSetChanged();
                int temp = select - 5;
                mListView.setSelection(temp <= 0 ? 0 : temp);
                count++;

            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                select = position;
                // Records the tap against the source on screen, so the highlight survives a switch
                // and comes back later.
                if (count % 2 == 0) {
                    inSelect = position;
                } else {
                    exSelect = position;
                }
                mMusicAdapter.setSelect(position);
                mMusicAdapter.notifyDataSetChanged();

                // One player is created lazily and reused; reset returns it to the idle state so
                // that a new data source can be set.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(MusicActivity.this,
                            Uri.parse(data.get(position)));
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    /**
     * Handler for the layout's onClick buttons; only the complete button is acted on.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.button_complete:
                // Stores the URI or path of the highlighted row. The "none" row stores an empty
                // string. With no row highlighted (select -1) the saved music stays.
                if (select >= 0)
                    mAlbumDatabase.updateAlbumMusic(album.getId(), data.get(select));
                finish();
                break;
        }
    }

    private void initData() {
        music_none = getResources().getString(R.string.music_none);
        music_bird = getResources().getString(R.string.music_bird);
        music_simplelove = getResources().getString(R.string.music_simplelove);
        music_morningfog = getResources().getString(R.string.music_morningfog);
        music_internal = getResources().getString(R.string.music_internal);
        music_external = getResources().getString(R.string.music_external);

        // Built-in sounds are addressed as android.resource URIs made from the package name and
        // the raw resource id, which is the form compared against the saved music below.
        String bird = "android.resource://" + getPackageName() + "/"
                + R.raw.bird;
        String simplelove = "android.resource://" + getPackageName() + "/"
                + R.raw.simplelove;
        String morningfog = "android.resource://" + getPackageName() + "/"
                + R.raw.morningfog;

        // The album's saved music, compared against every row to pick the starting source and
        // highlight.
        String music = album.getMusic();

        data = new ArrayList<String>();
        names = new ArrayList<String>();
        inData = new ArrayList<String>();
        exData = new ArrayList<String>();
        inNames = new ArrayList<String>();
        exNames = new ArrayList<String>();
        inData.add("");
        inData.add(bird);
        inData.add(simplelove);
        inData.add(morningfog);
        inNames.add(music_none);
        inNames.add(music_bird);
        inNames.add(music_simplelove);
        inNames.add(music_morningfog);
        exData.add("");
        exData.add(bird);
        exData.add(simplelove);
        exData.add(morningfog);
        exNames.add(music_none);
        exNames.add(music_bird);
        exNames.add(music_simplelove);
        exNames.add(music_morningfog);
        // Only the DATA column, the file path, is requested from each MediaStore volume.
        Cursor cursorInternal = getContentResolver().query(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        Cursor cursorExternal = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);

        if (cursorInternal != null) {
            int size = 0;
            while (cursorInternal.moveToNext()) {
                String str = cursorInternal.getString(cursorInternal
                        .getColumnIndex(MediaStore.Audio.Media.DATA));

                // The four built-in entries come first, so shift the index past them
                if (str.equals(music)) {
                    // A match here makes internal the starting source.
                    count = 0;
                    inSelect = size;
                    inSelect += 4;
                }
                inData.add(str);
                // The display name is the file name without its extension, so
                // "/sdcard/Music/song.mp3" gives "song"; a name with no dot is shown whole.
                String name = str.substring(str.lastIndexOf(File.separator) + 1);
                inNames.add(name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name);
                size++;

            }
            cursorInternal.close();
        }
        if (cursorExternal != null) {
            int size = 0;
            while (cursorExternal.moveToNext()) {
                String str = cursorExternal.getString(cursorExternal
                        .getColumnIndex(MediaStore.Audio.Media.DATA));

                // External paths are matched with endsWith rather than equals. This scan runs
                // after the internal one, so a match here leaves count at 1 and external wins over
                // an internal match.
                if (str.endsWith(music)) {
                    count = 1;
                    exSelect = size;
                    exSelect += 4;
                }

                exData.add(str);
                String name = str.substring(str.lastIndexOf(File.separator) + 1);
                exNames.add(name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name);
                size++;

            }
            cursorExternal.close();
        } else {
            button_source.setVisibility(View.GONE);
        }

        // These checks run after both scans, so an empty value or a built-in URI ends up on
        // internal, with the same highlight in both sources, overriding whatever the scans set. A
        // value found nowhere leaves both selects at -1 and count at 0.
        if (TextUtils.isEmpty(music)) {
            count = 0;
            exSelect = 0;
            inSelect = 0;
        } else if (bird.equals(music)) {
            count = 0;
            exSelect = 1;
            inSelect = 1;
        } else if (simplelove.equals(music)) {
            count = 0;
            exSelect = 2;
            inSelect = 2;
        } else if (morningfog.equals(music)) {
            count = 0;
            exSelect = 3;
            inSelect = 3;
        }
        // Copies the chosen source into the lists on screen and labels the button with that
        // source's name.
        if (count % 2 == 0) {
            data.addAll(inData);
            names.addAll(inNames);
            select = inSelect;
            button_source.setText(music_internal);
        } else {
            data.addAll(exData);
            names.addAll(exNames);
            select = exSelect;
            button_source.setText(music_external);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only if a row was tapped, since it is created on the first tap.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

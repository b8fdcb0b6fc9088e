package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list rows: one per item with title and status, tap and long press with the position. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    private static Playlist playlist(Activity activity, String... titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.id = "test";
        expander.folder = "Podcast25766/podcast_playlist_0";
        expander.items = new ArrayList<>();
        for (String title : titles) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.url = "https://podcast.example.com/" + title + ".mp3";
            builder.title = title;
            builder.description = "";
            builder.type = AudioItem.Type.URL;
            expander.items.add(builder.build());
        }
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.status = Playlist.PlaylistExpander.Status.LOADED;
        return expander.build();
    }

    private RecyclerView show(Activity activity, Playlist playlist, CacheController cache) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, clicks::add,
                (menu, position) -> {
                    menus.add(position);
                    menu.add("Play");
                }, playlist, cache));
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String text(RecyclerView recycler, int position, int id) {
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTitleAndStatusAndPassTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = playlist(activity, "First", "Second", "Third");
        CacheController cache = new CacheController() {
            @Override
            public int getProgress(String url) {
                return -1;
            }

            @Override
            public CacheItem.Status getStatus(String url) {
                return url.endsWith("Third.mp3") ? CacheItem.Status.DOWNLOADED
                        : CacheItem.Status.NONE;
            }
        };
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.State.Playing;
        RecyclerView recycler = show(activity, playlist, cache);

        assertEquals(3, recycler.getChildCount());
        assertEquals("First", text(recycler, 0, R.id.row_title));
        assertEquals("Third", text(recycler, 2, R.id.row_title));
        assertEquals("", text(recycler, 0, R.id.row_status));
        assertEquals(CacheItem.Status.PLAYING.getLabel(activity), text(recycler, 1, R.id.row_status));
        assertEquals(CacheItem.Status.DOWNLOADED.getLabel(activity),
                text(recycler, 2, R.id.row_status));

        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(List.of(2), clicks);

        assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick());
        assertEquals(List.of(1), menus);
    }

    @Test
    public void pausedCurrentItemAndNoCacheController() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = playlist(activity, "Only");
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.State.Paused;
        RecyclerView recycler = show(activity, playlist, null);
        assertEquals(CacheItem.Status.PAUSED.getLabel(activity), text(recycler, 0, R.id.row_status));

        playlist.playerState = AudioService.State.Stopped;
        recycler.getAdapter().notifyDataSetChanged();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals("", text(recycler, 0, R.id.row_status));
    }
}

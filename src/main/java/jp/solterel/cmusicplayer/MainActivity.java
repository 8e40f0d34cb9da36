/*
 * Plays 30 bundled audio tracks by hopping among them at random, while tracking how long each
 * track has been heard. onCreate reads the track list from musicdata.xml in the assets, binds each
 * entry to its progress bar and restores saved listening times. The single button drives
 * audioPlay, which starts, pauses or resumes playback. Each hop runs changeMusic, which starts a
 * random track muted at a random position. 300 ms later setChangeMusic2 makes it audible and
 * schedules the next hop through setChangeMusic, while a 100 ms timer credits listening time to
 * the current track and updates a status bar notification. Timer tasks post their work to the
 * handler, so players, indexes and views change only on the main thread.
 */
package jp.solterel.cmusicplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MainActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    private ImageButton btnStart, btnStop;
    private SimpleDateFormat date = new SimpleDateFormat("mm:ss");
    private TextView txtTitle, txtGenre;
    private Timer timerChange = new Timer();
    private Timer timerProgress = new Timer();
    private Handler handler = new Handler();
    /**
     * Indexed by the XML ID minus one, so IDs must run from 1 to 30; the loops in onCreate and
     * changeMusic dereference all 30 slots.
     */
    private MusicData[] musics = new MusicData[30];
    /**
     * Index of the audible track: its cell and bar are highlighted and the progress timer credits
     * time to it.
     */
    private int songNo = 0;
    /**
     * Index of the track playing muted in mediaPlayer during the 300 ms switch window; -1 when no
     * switch is pending.
     */
    private int tempNo = -1;
    /**
     * Player of the outgoing track during a switch; changeMusic moves the audible player here and
     * setChangeMusic2 releases it.
     */
    private MediaPlayer tempMp = null;
    /**
     * Listening time in milliseconds after which a track counts as fully heard: its bar takes the
     * full style and it stops gaining time.
     */
    private final long MAXPLAYTIME = 15 * 1000;
    /**
     * Set by the first notification so that the back-key exit can clear it; null until then.
     */
    private NotificationManager mNotifyMgr = null;
    private int maxW = 0;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnStop = findViewById(R.id.btnStop);
        txtTitle = findViewById(R.id.txtTitle);
        txtGenre = findViewById(R.id.txtGenre);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The button's icon shows stop_1 while playing and stop_2 while paused.
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPlay();
            }
        });
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An exception anywhere in this block, such as a missing attribute, asset or view, is
        // caught below and ignored, so loading simply stops at that point.
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder      documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(getAssets().open("musicdata.xml"));
            Node musicListNode = document.getDocumentElement();
            Node musicNode = musicListNode.getFirstChild();
            while(musicNode != null) {
                // Whitespace between elements arrives as text nodes, which are skipped, as are
                // nodes without an attribute map.
                if (musicNode.getNodeType() != Node.TEXT_NODE) {
                    NamedNodeMap attributes = musicNode.getAttributes();
                    if (attributes != null) {
                        String id       = attributes.getNamedItem("ID").getNodeValue();
                        String title    = attributes.getNamedItem("TITLE").getNodeValue();
                        String genre    = attributes.getNamedItem("GENRE").getNodeValue();
                        String filePath = attributes.getNamedItem("FILEPATH").getNodeValue();
                        // Bars are found by resource name, so ID "7" fills musics[6] and binds the
                        // view named progressBar7.
                        int   progressId = getResources().getIdentifier("progressBar" + id, "id", getPackageName());
                        ProgressBar prog = findViewById(progressId);
                        musics[Integer.parseInt(id) - 1] = new MusicData(title, genre, filePath, prog);
                    }
                }
                musicNode = musicNode.getNextSibling();
            }

            // Saved times are keyed by array index as a string, "0" to "29", the same keys
            // setChangeMusic2 writes; a missing key starts at 0.
            SharedPreferences pref = getSharedPreferences( "playtime", Activity.MODE_PRIVATE );

            for (int i = 0; i < 30; i++) {
                musics[i].setPlayTime(pref.getLong(String.valueOf(i), 0));
                // e.g. a saved 6000 ms keeps the normal style, and setProgress then fills
                // 100*6000/15000 = 40 percent.
                if (musics[i].getPlayTime() < MAXPLAYTIME) {
                    musics[i].getProgressBar().setProgressDrawable(getResources().getDrawable(R.drawable.progress_custom));
                } else {
                    musics[i].getProgressBar().setProgressDrawable(getResources().getDrawable(R.drawable.progress_custom_full));
                }

                musics[i].setProgress();

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adView!=null) adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView!=null) adView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adView!=null) adView.destroy();
        // Cancelling both timers and clearing the handler queue stops a pending hop or tick from
        // touching the players released below.
        timerChange.cancel();
        timerProgress.cancel();
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) mediaPlayer.release();
        if (tempMp != null) tempMp.release();
        // Each constructed entry holds an asset descriptor opened in its constructor, so they are
        // closed here; null slots are skipped.
        for (MusicData music : musics) {
            try {
                if (music != null) music.getAfd().close();
            } catch (Exception e) {
            }
        }
    }

    private void statusBarNotify(String genre, String title, long playTime) {

        // Converts listening time to a percentage of MAXPLAYTIME, e.g. 7500 ms gives 50.
        int progress = (int)(100 * playTime / MAXPLAYTIME);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(genre)
                .setContentText(title)
                .setProgress(100, progress, false);

        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        // One fixed ID makes each call replace the previous notification, so the 100 ms ticks
        // animate a single progress bar.
        int mNotificationId = 1;
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Picks its action from the player state: no player means first start, a playing player means
     * pause, otherwise resume.
     */
    private void audioPlay() {
        if (mediaPlayer == null) {
            // This unprepared player is only a placeholder: changeMusic moves it into tempMp and
            // setChangeMusic2 releases it, so the first audible track is a random one.
            mediaPlayer = new MediaPlayer();

            changeMusic();

            setProgressMusic();

            // On first start this shows songNo's entry, index 0, because songNo changes only when
            // setChangeMusic2 runs 300 ms later.
            statusBarNotify(musics[songNo].getGenre(), musics[songNo].getTitle(), musics[songNo].getPlayTime());

            btnStop.setImageDrawable(getResources().getDrawable(R.drawable.stop_1));

        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            // During a pending switch (tempNo set) the outgoing player is the one still audible,
            // so it is paused and kept as the current player, and the muted candidate is released.
            if (tempNo != -1) {
                tempMp.pause();
                mediaPlayer.release();
                mediaPlayer = tempMp;
                tempNo = -1;
            }
            // Cancelling drops a pending hop, and a cancelled Timer takes no new tasks, so the
            // resume branch below creates fresh timers.
            timerChange.cancel();
            timerProgress.cancel();

            btnStop.setImageDrawable(getResources().getDrawable(R.drawable.stop_2));

        } else {
            mediaPlayer.start();

            timerChange = new Timer();
            setChangeMusic();

            timerProgress = new Timer();
            setProgressMusic();

            btnStop.setImageDrawable(getResources().getDrawable(R.drawable.stop_1));

        }
    }

    /**
     * Starts a switch: the audible player becomes tempMp and a new player plays a random track
     * muted until setChangeMusic2 unmutes it.
     */
    private void changeMusic() {
        tempMp = mediaPlayer;
        mediaPlayer = new MediaPlayer();

        // The last song is only picked once all the others have been played through
        int songCount = 30;
        // e.g. if any of indexes 0 to 28 is under MAXPLAYTIME, songCount is 29 and
        // floor(random*29) gives 0 to 28; index 29 becomes possible only when those 29 are all
        // full.
        for (int i = 0; i < 29; i++) {
            if (musics[i].getPlayTime() < MAXPLAYTIME) {
                songCount = 29;
                break;
            }
            songCount = 30;
        }
        double ran = Math.random() * songCount;
        tempNo = (int) Math.floor(ran);
        try{
            // Offset and length select this track's bytes within the asset that the descriptor
            // points into.
            AssetFileDescriptor afdescriptor = musics[tempNo].getAfd();
            Log.i("再生", tempNo + "の" + musics[tempNo].getGenre() );
            mediaPlayer.setDataSource(
                    afdescriptor.getFileDescriptor(),
                    afdescriptor.getStartOffset(),
                    afdescriptor.getLength());

            Log.d("次曲予約", "mediaPlayer データロード");
            mediaPlayer.prepare();
            Log.d("次曲予約", "mediaPlayer prepare");
            // A random start, e.g. 0.25 of a 200000 ms track seeks to 50000 ms, joins the track
            // mid-way; looping keeps it playing if it ends before the next hop.
            mediaPlayer.seekTo((int)Math.floor(Math.random() * mediaPlayer.getDuration()));
            Log.d("次曲予約", "mediaPlayer seek");
            mediaPlayer.setLooping(true);
            Log.d("次曲予約", "mediaPlayer looping");
            // At zero volume both players run during the 300 ms overlap but only the outgoing one
            // is heard.
            mediaPlayer.setVolume(0, 0);
            Log.d("次曲予約", "mediaPlayer volume");
            mediaPlayer.start();
            Log.d("次曲予約", "mediaPlayer start");
            // Reached only if loading succeeded; after an exception no swap or further hop is
            // scheduled from here.
            setChangeMusic2();

        } catch (Exception e){
        }
    }

    /**
     * The delay is floor(random*7000+700), from 700 to 7699 ms; e.g. random 0.5 gives 4200 ms.
     */
    private void setChangeMusic() {

        timerChange.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeMusic();
                    }
                });
            }
        }, (long)Math.floor(Math.random()*7000+700));
    }

    /**
     * Completes the switch begun by changeMusic, 300 ms later on the main thread.
     */
    private void setChangeMusic2() {
        timerChange.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try{
                            SharedPreferences pref = getSharedPreferences( "playtime", Activity.MODE_PRIVATE );
                            SharedPreferences.Editor e = pref.edit();  //Editor の取得
                            // Saves the outgoing track's time under its index key before songNo
                            // moves on.
                            e.putLong(String.valueOf(songNo), musics[songNo].getPlayTime());
                            e.commit();

                            // Releasing the old player and then raising the new one to full volume
                            // makes the hop a straight cut.
                            tempMp.release();
                            Log.d("今曲停止", "tempMp pause");

                            mediaPlayer.setVolume(1.0f, 1.0f);
                            Log.d("次曲開始", "mediaPlayer 1.0f 1.0f");

                            // If an earlier step throws, the rest of the try is skipped, but the
                            // view updates below still run.
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }

                        // The outgoing track's bar leaves the highlighted style for the normal or
                        // full one, depending on its time.
                        if (musics[songNo].getPlayTime() < MAXPLAYTIME) {
                            musics[songNo].getProgressBar().setProgressDrawable(getResources().getDrawable(R.drawable.progress_custom));
                        } else {
                            musics[songNo].getProgressBar().setProgressDrawable(getResources().getDrawable(R.drawable.progress_custom_full));
                        }

                        // Cells are named one above the array index, e.g. songNo 4 maps to
                        // imageCell5.
                        int cellId = getResources().getIdentifier("imageCell" + (songNo + 1), "id", getPackageName());
                        ImageView cell = findViewById(cellId);
                        cell.setImageDrawable(getResources().getDrawable(R.drawable.cell));

                        // Only here does the candidate become current; clearing tempNo tells the
                        // pause paths that no switch is pending.
                        songNo = tempNo;
                        tempNo = -1;
                        txtTitle.setText(musics[songNo].getTitle());
                        txtGenre.setText(musics[songNo].getGenre());
                        musics[songNo].getProgressBar().setProgressDrawable(getResources().getDrawable(R.drawable.progress_custom_self));
                        cellId = getResources().getIdentifier("imageCell" + (songNo + 1), "id", getPackageName());
                        cell = findViewById(cellId);
                        cell.setImageDrawable(getResources().getDrawable(R.drawable.cell_red));

                        // Chains the next hop, so switches recur until a pause cancels
                        // timerChange.
                        setChangeMusic();
                    }
                });
            }
        }, 300);
    }

    /**
     * First run after 100 ms, then every 100 ms, each tick posted to the main thread.
     */
    private void setProgressMusic(){
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bar is drawn before the 100 ms are added, so it shows the previous
                        // tick's value.
                        musics[songNo].setProgress();

                        musics[songNo].addPlayTime(100);

                        statusBarNotify(musics[songNo].getGenre(), musics[songNo].getTitle(), musics[songNo].getPlayTime());

                    }
                });
            }
        }, 100, 100);
    }

    /**
     * One track's metadata, its open asset descriptor, its listening time in milliseconds and the
     * bar that shows it.
     */
    private class MusicData{
        private String title;
        private String genre;
        private String filePath;
        private String imgPath;
        private AssetFileDescriptor afd;
        private long playTime = 0;
        private ProgressBar progressBar;

        MusicData(String title, String genre, String filePath, ProgressBar progressBar) throws Exception {
            this.title     = title;
            this.genre     = genre;
            this.filePath  = filePath;
            this.progressBar = progressBar;

            // A missing asset throws out of the constructor; the descriptor stays open until
            // onDestroy.
            afd = getAssets().openFd("sound/" + this.filePath);
        }

        public void addPlayTime(long d) {

            // Time stops growing once it reaches MAXPLAYTIME; from 0 in steps of 100 it stops at
            // exactly 15000.
            if (playTime < MAXPLAYTIME){
                playTime += d;
            }
            Log.i("再生時間", genre + " : " + playTime/1000);
        }

        public void setProgress() {
            // Switches a track that crosses the cap while playing to the full style; playTime
            // 15000 gives p = 100.
            if (playTime >= MAXPLAYTIME) {
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_custom_full));
            }
            int p = (int)(100 * playTime / MAXPLAYTIME);
            progressBar.setProgress(p);

        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getGenre() {
            return genre;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getImgPath() {
            return imgPath;
        }

        public void setImgPath(String imgPath) {
            this.imgPath = imgPath;
        }

        public AssetFileDescriptor getAfd() {
            return afd;
        }

        public void setAfd(AssetFileDescriptor afd) {
            this.afd = afd;
        }

        public long getPlayTime() {
            return playTime;
        }

        public void setPlayTime(long playTime) {
            this.playTime = playTime;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public void setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }
    }

    /**
     * Back asks for confirmation; Yes pauses as audioPlay does, clears the notification and sends
     * the task to the background without finishing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setTitle("アプリケーションの終了")
                    .setMessage("アプリケーションを終了してよろしいですか？")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();

                                // As in audioPlay, a pending switch keeps the audible outgoing
                                // player and releases the muted candidate.
                                if (tempNo != -1) {
                                    tempMp.pause();
                                    mediaPlayer.release();
                                    mediaPlayer = tempMp;
                                    tempNo = -1;
                                }
                                timerChange.cancel();
                                timerProgress.cancel();
                            }
                            if (mNotifyMgr != null) {
                                mNotifyMgr.cancelAll();
                            }
                            // The activity stays alive, so the button can later resume from this
                            // paused state.
                            moveTaskToBack(true);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            // Returning true consumes the key, so the default back handling does not also run.
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            //Home keyeが押された時の処理
            res = true;
        }
        return res;
    }
}

/*
 * Lists the recorded audio files from an AudioModel list, showing each file's name with a play or
 * pause icon, and plays one file at a time through a single shared MediaPlayer. A tap on a row's
 * icon runs the ViewHolder click listener, which stops whatever is playing. If the same row was
 * tapped it leaves playback stopped; otherwise initMediaPlay builds a player for the tapped row.
 * prePosition holds the index of the row marked as playing, or -1, and getView reads each entry's
 * isPlay flag to pick the icon, so each state change ends with notifyDataSetChanged.
 */
package yc.bluetooth.blealarm.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.ui.AudioFileShowActivity;

public class AudioFileAdapter extends BaseAdapter {

    private List<AudioFileShowActivity.AudioModel> audioPathList;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Index of the row currently marked as playing; -1 when no row is.
     */
    private int prePosition = -1;
    private String filePath;

    public AudioFileAdapter(List<AudioFileShowActivity.AudioModel> audioPathList, Context context) {
        this.audioPathList = audioPathList;
        this.context = context;
        // Built once here; a row's file path is this prefix plus its audioName, for example the
        // cache dir, then "/audio/", then "a.mp3".
        filePath = context.getExternalCacheDir() + "/audio/";
    }

    @Override
    public int getCount() {
        return audioPathList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // A view is inflated only when none is recycled, and its holder is kept as the tag so
            // later binds reuse it.
            convertView = View.inflate(context, R.layout.adapter_audio_list_view, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Refreshed on every bind because a recycled holder's click listener reads this field at
        // click time to find its row.
        viewHolder.position = position;
        viewHolder.tvName.setText(audioPathList.get(position).audioName);

        if (audioPathList.get(position).isPlay) {
            viewHolder.ivOption.setImageResource(R.drawable.ic_pause);
        } else
            viewHolder.ivOption.setImageResource(R.drawable.ic_play);

        return convertView;
    }

    /**
     * Throws for any index outside 0..size-1, stops playback if it is running, deletes the file
     * from the audio folder, then drops the entry so later rows shift down by one.
     */
    public void remoeObjByposition(int position) throws Exception {
        if(position < 0|| position > audioPathList.size()-1)
            throw new Exception("传入position不合法！！！！");

        // The player is only stopped here, not released; a later tap then sees it as not playing
        // and goes through initMediaPlay, which releases it.
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            if (prePosition < audioPathList.size()) {
                audioPathList.get(prePosition).isPlay = false;
            }
            prePosition = -1;
        }

        File file = new File(filePath+audioPathList.get(position).audioName);
        file.delete();

        audioPathList.remove(position);
        notifyDataSetChanged();
    }

    class ViewHolder {
        View view;
        TextView tvName;
        ImageView ivOption;
        int position;

        public ViewHolder(View v) {
            view = v;
            tvName = (TextView) v.findViewById(R.id.tv_adapter_audio_name);
            ivOption = (ImageView) v.findViewById(R.id.iv_adapter_audio_option);

            // The listener is attached once per inflated view, not per bind, and works out its row
            // from the holder's position field.
            ivOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // The running player is stopped, released and nulled before either
                        // outcome, so at most one player exists at a time.
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        // Tapping the playing row again acts as a toggle: the row goes back to the
                        // play icon and no row is marked.
                        if (prePosition == position) {
                            audioPathList.get(position).isPlay = false;
                            prePosition = -1;
                        } else {
                            // Example: row 2 is playing and row 5 is tapped, so row 2's flag is
                            // cleared, row 5 is set and prePosition becomes 5. If the file fails
                            // to prepare, row 5 shows play and prePosition is -1.
                            boolean played = initMediaPlay(filePath + audioPathList.get(position).audioName);
                            if (played) mediaPlayer.start();
                            if (prePosition != -1)
                                audioPathList.get(prePosition).isPlay = false;
                            audioPathList.get(position).isPlay = played;
                            prePosition = played ? position : -1;
                        }
                        notifyDataSetChanged();
                    } else {
                        // Nothing is playing here: the player is null, has finished or has been
                        // stopped, so the tapped row is simply started.
                        boolean played = initMediaPlay(filePath + audioPathList.get(position).audioName);
                        if (played) mediaPlayer.start();

                        // The previous row's flag is cleared only while its index still lies
                        // inside the list.
                        if (prePosition != -1&prePosition<=audioPathList.size()-1) {
                            audioPathList.get(prePosition).isPlay = false;
                        }

                        audioPathList.get(position).isPlay = played;
                        notifyDataSetChanged();
                        prePosition = played ? position : -1;
                    }
                }
            });
        }

        /**
         * Releases and replaces the shared player. On completion, the row recorded in prePosition at
         * that moment is cleared. After an error from setDataSource or prepare the new player is
         * released as well and false is returned.
         */
        public boolean initMediaPlay(String path) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (prePosition != -1) {
                        audioPathList.get(prePosition).isPlay = false;
                    }
                    notifyDataSetChanged();
                }
            });
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                // On success the player is prepared but not started; callers call start() only
                // after checking this result.
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        }
    }
}

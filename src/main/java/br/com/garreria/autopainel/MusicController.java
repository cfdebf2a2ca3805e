/*
 * Reads the title, artist and play state of the phone's media sessions and sends play, pause and
 * skip commands to them. Each public method calls current() anew, which picks the first session
 * reporting STATE_PLAYING, else the first listed, else null. Listing sessions needs the
 * MediaListener component and notification access, which hasAccess checks. Any failure in
 * current() gives null, so callers then get empty strings, false or no action.
 */
package br.com.garreria.autopainel;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

import java.util.List;

/**
 * Lê e controla o player de música via MediaSessionManager (qualquer app: Spotify,
 * YouTube Music, som do Bluetooth...). Exige a permissão de "Acesso a notificações"
 * concedida em Configurações do celular -> Acesso a notificações (1x só).
 */
public class MusicController {
    private final Context ctx;
    private final ComponentName cn;
    public MusicController(Context c){ ctx=c.getApplicationContext(); cn=new ComponentName(ctx, MediaListener.class); }

    public boolean hasAccess(){
        String enabled=Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
        // This is a plain substring test on the setting's text, so finding the package name
        // anywhere in it counts as access.
        return enabled!=null && enabled.contains(ctx.getPackageName());
    }
    private MediaController current(){
        try{
            MediaSessionManager msm=(MediaSessionManager)ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> list=msm.getActiveSessions(cn);
            if(list==null || list.isEmpty()) return null;
            for(MediaController m: list){ PlaybackState s=m.getPlaybackState();
                if(s!=null && s.getState()==PlaybackState.STATE_PLAYING) return m; }
            // No session is playing, so the first one is used; this lets playPause resume a paused
            // player.
            return list.get(0);
        }catch(Exception e){ return null; }
    }
    public String title(){ MediaController m=current(); if(m==null) return ""; MediaMetadata md=m.getMetadata();
        if(md==null) return ""; CharSequence t=md.getText(MediaMetadata.METADATA_KEY_TITLE); return t==null?"":t.toString(); }
    public String artist(){ MediaController m=current(); if(m==null) return ""; MediaMetadata md=m.getMetadata();
        if(md==null) return ""; CharSequence t=md.getText(MediaMetadata.METADATA_KEY_ARTIST); return t==null?"":t.toString(); }
    public boolean playing(){ MediaController m=current(); PlaybackState s=m==null?null:m.getPlaybackState();
        return s!=null && s.getState()==PlaybackState.STATE_PLAYING; }
    public boolean hasSession(){ return current()!=null; }
    public void playPause(){ MediaController m=current(); if(m==null) return;
        // playing() repeats the session lookup instead of reading m's state, and any state other
        // than STATE_PLAYING sends play.
        if(playing()) m.getTransportControls().pause(); else m.getTransportControls().play(); }
    public void next(){ MediaController m=current(); if(m!=null) m.getTransportControls().skipToNext(); }
    public void prev(){ MediaController m=current(); if(m!=null) m.getTransportControls().skipToPrevious(); }
}

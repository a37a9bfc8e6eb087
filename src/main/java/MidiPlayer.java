/*
 * Plays a MIDI tune held in memory through the MMAPI Manager and marks the playing tune in the
 * screen's shared midi field. play first releases whatever tune that field holds, while restart,
 * stop and release act on this instance only.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{
  private Player player;
  private BaseScreen app;
  /**
   * The whole tune, read once and replayed from memory for every new player.
   */
  private ByteReader midiData;
  private int loopCount;

  protected MidiPlayer(BaseScreen source, String src)
  {
    this.app = source;

    this.midiData = this.app.openReader(src);
  }

  public final void play(int loopCount)
  {
    try
    {
      this.loopCount = loopCount;

      if (this.app.midi != null)
      {
        this.app.midi.release();
      }

      // The loop count is set before start, since a started Player rejects it; any failure is
      // silently ignored.
      this.player = Manager.createPlayer(new ByteArrayInputStream(this.midiData.data, 0, this.midiData.length), "audio/midi");
      this.player.realize();
      this.player.setLoopCount(this.loopCount);
      this.player.prefetch();
      this.player.start();

      this.app.midi = this;
    }
    catch (Exception e)
    {
    }
  }

  public final void restart()
  {
    try
    {
      // Builds a fresh player with the last loop count without releasing the current tune.
      this.player = Manager.createPlayer(new ByteArrayInputStream(this.midiData.data, 0, this.midiData.length), "audio/midi");
      this.player.realize();
      this.player.setLoopCount(this.loopCount);
      this.player.prefetch();
      this.player.start();

      this.app.midi = this;
    }
    catch (Exception e)
    {
    }
  }

  public final void stop()
  {
    try
    {
      this.player.stop();
      // app.midi still points here, so restart can resume this tune.
      this.player.close();

      this.player = null;
    }
    catch (MediaException e)
    {
    }
  }

  public final void release()
  {
    try
    {
      // a tune that stop() ended has no player left to close
      if (this.player != null)
      {
        this.player.stop();
        this.player.close();
      }
      this.app.midi = null;

      this.player = null;
    } catch (MediaException e) {
    }
  }
}
